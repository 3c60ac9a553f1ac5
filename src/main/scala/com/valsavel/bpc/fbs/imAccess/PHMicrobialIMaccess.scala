/*
 * Exposes the microbial pH controller's acid pump in the information model by giving the shared
 * PHIMAccess logic an acid-pump child. That child maps the output's acidPump field to an "Acid
 * Pump" domain of hardware, item name, setpoint and calibration/priming state.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess._
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.utils.constraint.Anything
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.instance.PHMicrobial
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.{HardwareElement, PumpCalibrationAndPrimingStateElement}
import com.valsavel.bpc.realm.BpcDeviceRealm.PH.AcidPumpElement
import monocle.macros.GenLens

object PHMicrobialIMaccess extends PHIMAccess[PHMicrobial.type] {
  /**
   * Passes the PHMicrobial instance to the inherited apply.
   */
  def apply: IMaccess[PHMicrobial.State] = apply(PHMicrobial)

  protected override def generateSpecificAcidChild(ph: PHMicrobial.type): Child[ph.Output, _] = {
    import ph._

    // Unit, fractional digits and constraint all come from metaAcidityData, so the setpoint shows
    // two decimals and accepts any value.
    val acidPump = Value[Double](meta("Acid", metaAcidityData.eu)(DoubleValueType).withParams(fractionalDigits = metaAcidityData.fractionalDigitsOpt, constraint = metaAcidityData.constraint))

    // Each GenLens focuses one Pump field inside output.acidPump.
    Child(AcidPumpElement, GenLens[Output](_.acidPump),
      CommonDomains.genericDomain("Acid Pump",
        Child(HardwareElement, GenLens[Pump](_.hardware), CommonValues.hardware),
        Child(BaseElements.ItemNameElement, GenLens[Pump](_.actuatorItemName), CommonValues.itemName),
        Child(FunctionSubElements.SPElement, GenLens[Pump](_.fsp), acidPump),
        Child(PumpCalibrationAndPrimingStateElement, GenLens[Pump](_.pumpCalibrationAndPrimingState), CommonValues.pumpCalibrationAndPrimingState)))
  }

  /**
   * Feeds the acid setpoint built above, so these values set its unit, precision and validation.
   */
  override protected val metaAcidityData: PartialMetadata[Double] = PartialMetadata(pumpEngUnit, constraint = Anything, fractionalDigitsOpt = Some(2))

}
