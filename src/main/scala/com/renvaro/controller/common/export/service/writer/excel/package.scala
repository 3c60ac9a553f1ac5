/*
 * Declares a String alias for letter-based spreadsheet column references.
 */
package com.renvaro.controller.common.export.service.writer

package object excel {
  type ColumnReference = String
}
