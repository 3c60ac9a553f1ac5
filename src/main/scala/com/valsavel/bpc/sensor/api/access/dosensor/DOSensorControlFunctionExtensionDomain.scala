package com.valsavel.bpc.sensor.api.access.dosensor

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.ControlFunctionExtensionInjectableDomain
import com.valsavel.bpc.sensor.api.data.DOSensor
import monocle._
import monocle.macros.GenLens

/**
 * =Overview=
 *
 * Extends de default UniversalSensor access with the following child elements accessable via the physical model
 * over the IM access.
 *
 * {{{
 * - ControlFunction
 *   - LowPassFilterDuration, Duration
 *   - TemperatureCompensationCoefficient, Double
 *   - TemperatureCompensationPV, Double
 *   - PVRaw, Double
 *   - PVRawEU, String
 * }}}
 *
 * @constructor  Create the extension.
 * @param lensFromRootToParent A Lens from the root to the parent data.
 * @param lensFromParentToChild A Lens from the parent data to the DO sensor.
 * @param ownPath	The canonical path of the specific domain.
 *
 * @tparam Root		Type of the root data
 * @tparam ParentData0 Type of the parent data
 */
case class DOSensorControlFunctionExtensionDomain[Root, ParentData0](lensFromRootToParent: Lens[Root,ParentData0],
                                                                     lensFromParentToChild: Lens[ParentData0, DOSensor],
                                                                     ownPath: CanonicalPath)
  extends ControlFunctionExtensionInjectableDomain[Root, ParentData0, DOSensor](
    "Control function extension.",
    // LENS
    GenLens[DOSensor](_.controlFunction),
    {
      import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults._
      // Metadata for the raw process value: values from -10.0 to 500.0 pass, and NaN is also
      // accepted. Two fractional digits are used and no engineering unit is set here.
      copyFromIIM("Actual raw process value.", WithoutHistory, immediatePersistence = false)(DoubleValueType)
        .withParams(
          eu = EngineeringUnit.empty,
          constraint =  ValueRange(-10.0, 500.0).withNaN,
          fractionalDigits = Some(2))
    }
  )
{

  /**
   * The child is exposed as "TemperatureCompensationCoefficient", not under this val's shorter
   * name, and reads and writes the DOSensor field through the lens.
   */
  val TemperatureCompensationCoeff: ChildValue[Double] = new ChildValue[Double](
    ChildReference("TemperatureCompensationCoefficient"),
    // LENS
    GenLens[DOSensor](_.temperatureCompensationCoefficient),
    // DYN META
    {
      import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults._
      // There is no withParams here, so no value range or digit count is added to the copied
      // metadata.
      copyFromIIM(
        "Actual temperature compensation value.", WithoutHistory, immediatePersistence = false)(DoubleValueType)
    }
  )

  /**
   * Overrides the base list so the coefficient defined in this class sits alongside the inherited
   * children.
   */
  override val childrenV2 = Children(
    LowPassFilterDuration,
    TemperatureCompensationCoeff,
    TemperatureCompensationPV,
    PVRaw,
    PVRawEU
  )
}
