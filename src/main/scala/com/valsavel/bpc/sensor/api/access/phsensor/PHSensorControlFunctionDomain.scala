/*
 * Describes a pH sensor's control function as an information-model domain that any root type can
 * reach through two lenses, one from root to parent and one from parent to the PHSensor. The base
 * class gets a lens onto the sensor's controlFunction field and the process-value metadata. This
 * class adds an Extensions node that holds the injected Sensor and Calibration child domains.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.ControlFunctionInjectableDomain
import com.valsavel.bpc.sensor.api.data.PHSensor
import monocle.Lens
import monocle.macros.GenLens

/**
 * The process value is in pH units, must lie within the pH range or be NaN, shows two fractional
 * digits, keeps no history and is not persisted immediately.
 */
case class PHSensorControlFunctionDomain[Root, ParentData0](
                                                          override val lensFromRootToParent: Lens[Root, ParentData0],
                                                          override val lensFromParentToChild: Lens[ParentData0, PHSensor],
                                                          override val ownPath: CanonicalPath)
  extends ControlFunctionInjectableDomain[Root, ParentData0, PHSensor](
    domainDescription = "Control function Extension.",
    uscfLens = GenLens[PHSensor](_.controlFunction),
    pvMetadata = VariableMetaDataDefaults.copyFromIIM[Double](description = "Actual process value.", historyKind = WithoutHistory, immediatePersistence = false).withParams(
      eu = BpcEngineeringUnits.PHUnit,
      constraint = RangeConstant.PHRange.withNaN,
      fractionalDigits = Some(2))
  ) {

  /**
   * Lens.id adds a path level under the extensions element without narrowing the data, so both
   * children work on the same ParentData as this domain.
   */
  case object Extensions extends ChildDomain(FunctionSubElements.ExtensionsElement, Lens.id[ParentData], "Extensions", ExtensionCollection) {

    case object Sensor extends InjectedChildDomain(ChildReference("Sensor"), Lens.id[ParentData], new PHSensorControlFunctionExtensionDomain(_, _, _))

    case object Calibration extends InjectedChildDomain(ChildReference("Calibration"), Lens.id[ParentData], new PHSensorCalibrationFactorsDomain(_, _, _))

    override val childrenV2 = Children(Sensor, Calibration)
  }

  override val childrenV2: Children = Children(PV, Extensions)
}
