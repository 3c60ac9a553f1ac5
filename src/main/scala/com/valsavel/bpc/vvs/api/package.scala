/*
 * Aliases order numbers to plain strings for the whole api package.
 */
package com.valsavel.bpc.vvs

package object api {
  type OrderNumber = String
}
