/*
 * Defines the beep commands as named symbols, each with a description. Each symbol's name string
 * matches its val.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object Beep extends SymbolList ("Command to control internal audio signals.") {
  /**
   * Unlike the other entries, this one triggers no beep and only acknowledges the command.
   */
  val Nothing 	  = Symbol("Nothing","Cmd Ack.")
  val Short 	    = Symbol("Short","Trigger a short beep.")
  val Long 	      = Symbol("Long","Trigger a long beep.")
  val ThreeShort 	= Symbol("ThreeShort","Trigger three short beeps.")
  val ThreeLong 	= Symbol("ThreeLong","Trigger three long beeps.")
}
