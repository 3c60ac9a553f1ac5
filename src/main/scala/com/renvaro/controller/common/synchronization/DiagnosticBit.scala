package com.renvaro.controller.common.synchronization

import com.renvaro.controller.common.informationmodel.symbollists.Quality

object DiagnosticBit {
  /**
   * Maps the non-OK quality symbols of the information model to the corresponding bit
   * in the discrete input table.
   *
   * @param quality  a quality symbol
   * @return  the corresponding diagnostic bit in the discrete inputs table
   */
  def forQuality(quality: Quality.Symbol): Byte = quality match {
    case Quality.BadOutOfService  => BadOutOfService
    case Quality.BadSensorFailure => BadSensorFailure
    case Quality.BadCommFailure   => BadCommFailure
    // Any other quality, OK included, yields 0, so callers should read 0 as no diagnostic bit set.
    case _                        => 0
  }

  val BadOutOfService: Byte  = 0x1c
  val BadSensorFailure: Byte = 0x10
  val BadCommFailure: Byte   = 0x18
}
