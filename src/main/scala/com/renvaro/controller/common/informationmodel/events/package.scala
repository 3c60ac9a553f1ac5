/*
 * Formats an engineering unit for display after a value: an empty unit yields "", otherwise "kg"
 * becomes a non-breaking space plus "kg".
 */
package com.renvaro.controller.common.informationmodel

package object events {

  def euWithBlank(eu:String):String = eu.toString.isEmpty match {
    case true => ""
    case false => "\u00a0"+eu
  }

  def euWithBlank(eu: EngineeringUnit)(implicit erasureDistinctor: DummyImplicit): String = euWithBlank(eu.eu)

}
