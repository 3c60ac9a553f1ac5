package com.valsavel.bpc.pump.api.access

import com.renvaro.controller.common.informationmodel.constants.BaseElements.numberedElement
import com.renvaro.controller.common.informationmodel.structure._
import com.valsavel.bpc.hardware.constants.PumpSize
import com.valsavel.bpc.realm.Position

case class PumpIMAccess(internalLinkPath: Path, initialPumpSize: PumpSize) {

}

object PumpIMAccess {

  def forMSP(position: Position, drawerIndex: Int, pumpIndex: Int) = {
    // Drawer elements are numbered three above drawerIndex, so drawer 1, pump 2 maps to
    // numberedElement(4) / Pump2.
    val InternalLinkPath = position.bayPath / numberedElement(drawerIndex + 3) / ChildReference("Pump" + pumpIndex)
    // Only drawer 1 gets big pumps.
    val pumpSize = if (drawerIndex == 1) PumpSize.Big else PumpSize.Small
    PumpIMAccess(InternalLinkPath, pumpSize)
  }

  /**
   * An empty path keeps derived paths relative.
   */
  def forRelativePathGeneration() = PumpIMAccess(Path.empty, PumpSize.Big)
}
