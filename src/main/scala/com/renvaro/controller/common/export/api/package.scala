/*
 * Declares the export api package object, which has no members.
 */
package com.renvaro.controller.common.export

package object api {
}
