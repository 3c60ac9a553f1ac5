/*
 * Gives information-model access for the cell-culture pH variant, whose acid-side actuator is
 * modelled as CO2. It inherits the shared pH access from PHIMAccess and supplies two pieces: the
 * CO2 child domain and the acidity metadata that the CO2 setpoint uses. Each child node is bound
 * to one field of its parent state through a Monocle GenLens.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.BaseElements.ItemNameElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.SPElement
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Domain, Value}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.imAccess.CommonDomains.genericDomain
import com.valsavel.bpc.fbs.imAccess.CommonValues._
import com.valsavel.bpc.fbs.instance.PHCellculture
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.HardwareElement
import com.valsavel.bpc.realm.BpcDeviceRealm.PH.CO2Element
import monocle.macros.GenLens

object PHCellcultureIMaccess extends PHIMAccess[PHCellculture.type] {

  /**
   * Parameterless entry point that hands the PHCellculture singleton to the inherited apply,
   * giving access over PHCellculture.State.
   */
  def apply: IMaccess[PHCellculture.State] = apply(PHCellculture)

  /**
   * Hook that PHIMAccess calls for the acid-side child; the existential child type keeps the CO2
   * type out of the parent's signature.
   */
  override protected def generateSpecificAcidChild(ph: PHCellculture.type): Domain.Child[ph.Output, _] =
    // Mounts a generic domain labelled "CO2" under CO2Element with three leaves: the hardware
    // path, the actuator item name and a Double setpoint. The setpoint's metadata takes its unit
    // and constraint from metaAcidityData, so changing that field changes the setpoint's limits
    // here.
    Domain.Child[ph.Output, PHCellculture.CO2](
      childReference        = CO2Element,
      lensFromParentToChild = GenLens[PHCellculture.Output](_.co2),
      access = genericDomain(
        "CO2",
        Domain.Child[PHCellculture.CO2, VariableValue[Path]](
          childReference        = HardwareElement,
          lensFromParentToChild = GenLens[PHCellculture.CO2](_.hardware),
          access = hardware
        ),
        Domain.Child[PHCellculture.CO2, VariableValue[String]](
          childReference        = ItemNameElement,
          lensFromParentToChild = GenLens[PHCellculture.CO2](_.actuatorItemName),
          access = itemName
        ),
        Domain.Child[PHCellculture.CO2, VariableValue[Double]](
          childReference        = SPElement,
          lensFromParentToChild = GenLens[PHCellculture.CO2](_.sp),
          access = Value[Double](meta[Double]("CO2 concentration actuator setpoint", metaAcidityData.eu).withParams(constraint = metaAcidityData.constraint))
        )
      )
    )

  /**
   * Uses co2EngUnit as the unit, limits from RangeConstant.PercentageRange and zero fractional
   * digits; the CO2 setpoint above reads its eu and constraint.
   */
  override protected val metaAcidityData = PartialMetadata[Double](
    co2EngUnit,
    RangeConstant.PercentageRange,
    Some(0)
  )
}
