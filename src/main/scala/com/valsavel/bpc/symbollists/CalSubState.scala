/*
 * Enumerates the sub states of calibration procedures with several steps, each symbol named like
 * its val. Nothing means no calibration is active and Error marks a run that went wrong.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object CalSubState extends SymbolList ("Sub state for complicated calibration procedures.") {
  val Nothing = Symbol("Nothing","No calibration active.")
  val Error = Symbol("Error","Something went wrong during calibration.")
  val ReadData = Symbol("ReadData","Necessary sensor data is being read.")
  val WriteData = Symbol("WriteData","Calibration data is being written.")
  val CheckData = Symbol("CheckData","Written data is rechecked.")
  /**
   * This state applies to digital sensors, whose calibration data is read from the sensor itself.
   */
  val Plugin = Symbol("Plugin","Digital sensor is plugged in. Read calibration data from sensor")
  val NotStable = Symbol("NotStable","Currently measured process value is not stable enough for calibration.")
}
