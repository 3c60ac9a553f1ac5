/*
 * Holds a field-name constant shared by this package's JSON formats.
 */
package com.renvaro.controller.servicebinding.spray

package object json {

  private[json] val NameName = "name"

}
