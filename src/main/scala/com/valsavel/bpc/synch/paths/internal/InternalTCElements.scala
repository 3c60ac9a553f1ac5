/*
 * Wraps two fixed strings in ChildReference values, for appending to a Path when addressing these
 * device values.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Specific path elements for internally connected devices
  */
object InternalTCElements {

  val CmdOverTempShutDownResetElement = ChildReference("CmdOverTempShutDownReset")
  val OverTempShutDownActiveElement = ChildReference("OverTempShutDownActive")

}
