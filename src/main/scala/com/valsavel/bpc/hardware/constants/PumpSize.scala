/*
 * Defines the two pump sizes as objects, each pairing a flow range with a pump type symbol and a
 * tube inner diameter list.
 */
package com.valsavel.bpc.hardware.constants

import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.symbollists.{BigTubeID, PumpType, TubeID, SmallTubeID}
import com.valsavel.bpc.symbollists.PumpType._

// CHECK THE INNER DIAMETERS
sealed abstract class PumpSize(val flowRange: ValueRange[Double]) {
  /**
   * Each size fixes this type, so Small yields SmallTubeID and Big yields BigTubeID rather than
   * just TubeID.
   */
  type TID <: TubeID
  val pumpType: Symbol
  val tubeInnerDiameterSymbolList: TID
}
object PumpSize {

  object Small extends PumpSize(ValueRange(0.0, 800.0)) {
    type TID = SmallTubeID.type
    val pumpType = PumpType.SmallPump
    val tubeInnerDiameterSymbolList = SmallTubeID
  }

  object Big   extends PumpSize(ValueRange(0.0, 6000.0)) {
    type TID = BigTubeID.type
    val pumpType = PumpType.BigPump
    val tubeInnerDiameterSymbolList = BigTubeID
  }

}
