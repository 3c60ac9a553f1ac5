/*
 * Builds the information-model tree for a DO sensor's control function. The lenses passed in
 * locate the DOSensor inside a Root. The superclass receives a lens from the DOSensor down to its
 * ControlFunction, plus the metadata for the process value. Below the control function sit the
 * process value and an Extensions element, which injects the sensor-extension and
 * calibration-factor domains from the same parent data.
 */
package com.valsavel.bpc.sensor.api.access.dosensor

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren
import com.valsavel.bpc.sensor.api.data.UniversalSensor.ControlFunction
import com.valsavel.bpc.sensor.api.data.DOSensor
import monocle.Lens

/**
 * The process value is a Double without history, in DO concentration units, with one fractional
 * digit, and its range is -1 to 500 or NaN, so a reading of 500.1 falls outside it.
 */
case class DOSensorControlFunctionDomain[Root,ParentData0](lensFromRootToParent: Lens[Root, ParentData0],
                                                           lensFromParentToChild:Lens[ParentData0, DOSensor],
                                                           lensFromChildToUniversalSensor: Lens[DOSensor, ControlFunction],
                                                           ownPath: CanonicalPath
                                                          )
  extends UniversalSensorInjectableChildren
    .ControlFunctionInjectableDomain[Root, ParentData0, DOSensor]("Sensor control function.",
    lensFromChildToUniversalSensor,
    VariableMetaDataDefaults.copyFromIIM[Double]("Actual process value.", WithoutHistory, false)(ValueType.DoubleValueType).withParams(eu = BpcEngineeringUnits.DOConcentration, constraint = ValueRange(-1d, 500d).withNaN, fractionalDigits = Some(1))) {

  // Groups the sensor extension and calibration sub-domains below the "Extensions" element.
  case object Extensions extends ChildDomain[ParentData](
    FunctionSubElements.ExtensionsElement,
    Lens.id[ParentData],
    "Extensions",
    ExtensionCollection
  ) {
    /**
     * Lens.id passes the parent data through unchanged, so the extension domain reads the same
     * DOSensor as this domain.
     */
    case object Sensor extends InjectedChildDomain[DOSensor, DOSensorControlFunctionExtensionDomain[Root, ParentData]](
      ChildReference("Sensor"),
      Lens.id[ParentData],
      new DOSensorControlFunctionExtensionDomain(_, _, _)
    )
    /**
     * Calibration factors are reached the same way, under the child reference Calibration.
     */
    case object Calibration extends InjectedChildDomain[DOSensor, DOSensorCalibrationFactorsDomain[Root, ParentData]](
      ChildReference("Calibration"),
      Lens.id[ParentData],
      new DOSensorCalibrationFactorsDomain(_, _, _)
    )
    /**
     * Both injected domains appear under Extensions through this list rather than directly under
     * the control function.
     */
    override val childrenV2: Children = Children(Sensor, Calibration)
  }
  /**
   * At the top level the control function holds only the process value and the Extensions group,
   * so Sensor and Calibration sit one level deeper.
   */
  override val childrenV2: Children = Children(PV, Extensions)
}
