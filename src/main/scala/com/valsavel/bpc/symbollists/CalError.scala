/*
 * Lists the reasons a calibration can report for an error, as named symbols with descriptions.
 * Nothing means no error and Unspecified means a failure with no reason given.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object CalError extends SymbolList ("Explanations for calibration error.") {
  val Nothing             = Symbol("Nothing","No error occured.")
  val Unspecified         = Symbol("Unspecified","Reason not specified.")
  val DeltaToSmall    	  = Symbol("DeltaToSmall","Difference between both Reference values too small.")
  val NoMatchingBSS   	  = Symbol("NoMatchingBSS","No matching buffer solution standard found.")
  /**
   * TempLow, TempHigh and TempUnstable separate the three ways the temperature reading can make a
   * calibration fail.
   */
  val TempLow        		  = Symbol("TempLow","Temperature reading too low.")
  val TempHigh       		  = Symbol("TempHigh","Temperature reading too high.")
  val TempUnstable   		  = Symbol("TempUnstable","Temperature value not stable.")
  val OffsetOrSlopeLow    = Symbol("OffsetOrSlopeLow","Offset or Slope too low.")
  val OffsetOrSlopeHigh   = Symbol("OffsetOrSlopeHigh","Offset or Slope too high.")
  val PVRawNotStable      = Symbol("PVRawNotStable","pvRaw value not stable.")
  /**
   * Unlike the other causes, this one names the sensor link rather than a measured value.
   */
  val CommError      	    = Symbol("CommError","Communication error with sensor during calibration.")
}
