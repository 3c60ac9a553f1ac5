/*
 * Exposes a pH sensor's calibration data as a tree of child values. Each value is bound to one
 * field by Monocle lenses composed from PHSensor and carries metadata for its unit, range and
 * digits. The case class builds the node for the current calibration: it gives the base class a
 * lens to the current universal calibration factors, adds pH command, state, sample and
 * temperature values, and nests a LastCalibration child. That child is a
 * LastCalibrationInjectableDomain built on the same PHSensor, which targets the last calibration
 * factors and adds its own in-process reference and temperature values. Each childrenV2 list sets
 * which children a node has and in what order.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DateTimeValueType, DoubleValueType}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits.PHUnit
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.CalibrationFactorsInjectableDomain
import com.valsavel.bpc.sensor.api.access.phsensor.PHSensorCalibrationFactorsDomain._
import com.valsavel.bpc.sensor.api.data.PHSensor.{CalibrationFactors, Calibration}
import com.valsavel.bpc.sensor.api.data.{PHSensor, UniversalSensor}
import com.valsavel.bpc.symbollists.{PHCalibration, CalError}
import monocle.Lens
import monocle.macros.GenLens

/**
 * Holds the domain for the last calibration and the reference-point metadata used by both domains,
 * which the class reaches through the wildcard import.
 */
object PHSensorCalibrationFactorsDomain {
  /**
   * The base lens goes to the last factors inside the universal calibration, while this node's own
   * two children read the last factors kept on the pH-level Calibration; these are separate
   * fields, so changing one lens does not move the other.
   */
  case class LastCalibrationInjectableDomain[Root, ParentData0](lensFromRootToParent: Lens[Root, ParentData0],
                                                                lensFromParentToChild: Lens[ParentData0, PHSensor],
                                                                ownPath: CanonicalPath)
    extends CalibrationFactorsInjectableDomain[Root, ParentData0, PHSensor](
      "Last Calibration",
      GenLens[PHSensor](_.phSensorCalibration) composeLens
      GenLens[Calibration](_.universalSensorCalibration) composeLens
      GenLens[UniversalSensor.Calibration](_.lastCalibrationFactors),
      referencePointMetadata) {

    /**
     * Exposed under the name "InProcessReferencePoint", because the ChildReference string names
     * the child, not the val; renaming the val therefore keeps the same child name.
     */
    val InProcessReferenceValue = new ChildValue(
      ChildReference("InProcessReferencePoint"),
      GenLens[PHSensor](_.phSensorCalibration) composeLens
      GenLens[Calibration](_.lastCalibrationFactors) composeLens
      GenLens[CalibrationFactors](_.inProcessReferenceValue),
      VariableMetaDataDefaults
        .writeable[Double](
          description = "Stored true PH value during in process calibration.",
          historyKind = WithoutHistory,
          immediatePersistence = false)(DoubleValueType)
        .withParams(eu = PHUnit, fractionalDigits = Some(2), constraint = RangeConstant.PHRange)
    )

    /**
     * Same field as the current node's CalTPV2, but read through lastCalibrationFactors; only a
     * temperature unit is set, with no range and no fractional digits.
     */
    val CalTPV2 = new ChildValue(
      ChildReference("CalTPV2"),
      GenLens[PHSensor](_.phSensorCalibration) composeLens
      GenLens[Calibration](_.lastCalibrationFactors) composeLens
      GenLens[CalibrationFactors](_.calTPV2),
      VariableMetaDataDefaults
        .copyFromIIM[Double]("Stored temperature compensation value during calculation of the in process calibration factor.", WithoutHistory, false)(DoubleValueType)
        .withParams(eu = EngineeringUnits.TemperatureUnit)
    )

    /**
     * Offset, Slope, their EU variants, both reference points, CalTPV0 and CalTPV1 come from
     * CalibrationFactorsInjectableDomain, and this list places them alongside the two values
     * defined here.
     */
    override val childrenV2 = Children(
      Offset, OffsetEU,
      Slope, SlopeEU,
      FirstReferencePoint, SecondReferencePoint,
      InProcessReferenceValue,
      CalTPV0, CalTPV1, CalTPV2
    )

  }
  /**
   * pH metadata handed to both base constructors for the reference points: pH unit,
   * RangeConstant.PHRange as constraint and two fractional digits.
   */
  private val referencePointMetadata: VariableMetadata[Double] =
    VariableMetadata[Double](eu = PHUnit, constraint = RangeConstant.PHRange, fractionalDigits = Some(2))(DoubleValueType)
}

/**
 * Node for the current calibration; the base receives "Calibration extension" and a lens to
 * currentCalibrationFactors of the universal calibration.
 */
case class PHSensorCalibrationFactorsDomain[Root, ParentData0](lensFromRootToParent: Lens[Root, ParentData0],
                                                               lensFromParentToChild: Lens[ParentData0, PHSensor],
                                                               ownPath: CanonicalPath)
  extends CalibrationFactorsInjectableDomain[Root, ParentData0, PHSensor](
    "Calibration extension",
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.universalSensorCalibration) composeLens
    GenLens[UniversalSensor.Calibration](_.currentCalibrationFactors),
    referencePointMetadata) {

  /**
   * Lens.id passes the nested domain the same PHSensor unchanged, so its lenses start from
   * PHSensor just as this node's do; the factory forwards its three arguments to
   * LastCalibrationInjectableDomain, typed with ParentData rather than ParentData0.
   */
  case object LastCalibration extends InjectedChildDomain[PHSensor, LastCalibrationInjectableDomain[Root, ParentData]](
    ChildReference("LastCalibration"),
    Lens.id[PHSensor],
    LastCalibrationInjectableDomain[Root, ParentData](_, _, _))

  /**
   * The command uses the PHCalibration.Cmd symbol list and is declared through writeable, unlike
   * the state values below, which use copyFromIIM.
   */
  val CalCmd = new ChildValue(
    ChildReference("CalCmd"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.calCmd),
    VariableMetaDataDefaults
      .writeable[PHCalibration.Cmd.Symbol](
        description = "Calibration commando.",
        historyKind = WithoutHistory,
        immediatePersistence = false)(PHCalibration.Cmd.ValueType)
  )

  /**
   * The state is read from the pH-level Calibration, whereas CalSubState and CalErrorReason below
   * are read from the universal calibration nested in it.
   */
  val CalState = new ChildValue(
    ChildReference("CalState"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.calState),
    VariableMetaDataDefaults
      .copyFromIIM[PHCalibration.State.Symbol]("Calibration state.", WithoutHistory, false)(PHCalibration.State.ValueType)
  )

  // The symbol list is referenced fully qualified, the member CalSubState shadows it here.
  val CalSubState = new ChildValue(
    ChildReference("CalSubState"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.universalSensorCalibration) composeLens
    GenLens[UniversalSensor.Calibration](_.calSubState),
    VariableMetaDataDefaults
      .copyFromIIM[com.valsavel.bpc.symbollists.CalSubState.Symbol]("Sub-state during a calibration step.", WithoutHistory, false)(
        com.valsavel.bpc.symbollists.CalSubState.ValueType)
  )

  /**
   * The error reason uses CalError symbols and follows the same path as CalSubState.
   */
  val CalErrorReason = new ChildValue(
    ChildReference("CalErrorReason"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.universalSensorCalibration) composeLens
    GenLens[UniversalSensor.Calibration](_.calErrorReason),
    VariableMetaDataDefaults
      .copyFromIIM[CalError.Symbol]("Explanation for calibration error.", WithoutHistory, false)(CalError.ValueType)
  )

  /**
   * Read from the control function, not from the calibration data; the range runs from -20.0 to
   * 100.0 and is extended by withNaN, so 25.0 lies inside and 120.0 lies outside.
   */
  val TemperaturePV = new ChildValue(
    ChildReference("TemperaturePV"),
    GenLens[PHSensor](_.controlFunction) composeLens
    GenLens[UniversalSensor.ControlFunction](_.temperatureCompensationPV),
    VariableMetaDataDefaults
      .copyFromIIM[Double]("Actual temperature process value.", WithoutHistory, false)(DoubleValueType)
      .withParams(
        eu = EngineeringUnits.TemperatureUnit,
        fractionalDigits = Some(1),
        constraint = ValueRange(-20.0, 100.0).withNaN)
  )

  /**
   * Same child name and field as the last calibration's value, but reached through
   * currentCalibrationFactors, so the two nodes hold separate values.
   */
  val InProcessReferenceValue = new ChildValue(
    ChildReference("InProcessReferencePoint"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.currentCalibrationFactors) composeLens
    GenLens[CalibrationFactors](_.inProcessReferenceValue),
    VariableMetaDataDefaults
      .writeable[Double](
        description = "True PH value during in process calibration.",
        historyKind = WithoutHistory,
        immediatePersistence = false)(DoubleValueType)
      .withParams(eu = PHUnit, fractionalDigits = Some(2), constraint = RangeConstant.PHRange)
  )

  /**
   * Exposed as "SampleTaken"; a Joda DateTime stored directly on Calibration, outside the factors.
   */
  val SampleTakenTimeStamp = new ChildValue(
    ChildReference("SampleTaken"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.sampleTakenTimestamp),
    VariableMetaDataDefaults
      .copyFromIIM[org.joda.time.DateTime]("Timestamp of setting sensor into reference buffer during in process calibration.", WithoutHistory, false)(DateTimeValueType)
  )

  /**
   * Exposed as "SamplePV" although the field is samplePH; it shares the pH unit, range and two
   * digits of the reference values.
   */
  val SamplePH = new ChildValue(
    ChildReference("SamplePV"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.samplePH),
    VariableMetaDataDefaults
      .writeable[Double](
        description = "PH value of the taken sample for the in process calibration.",
        historyKind = WithoutHistory,
        immediatePersistence = false)(DoubleValueType)
      .withParams(eu = PHUnit, fractionalDigits = Some(2), constraint = RangeConstant.PHRange)
  )

  /**
   * Current-factor counterpart of the last calibration's CalTPV2, with the same temperature unit
   * and no range.
   */
  val CalTPV2 = new ChildValue(
    ChildReference("CalTPV2"),
    GenLens[PHSensor](_.phSensorCalibration) composeLens
    GenLens[Calibration](_.currentCalibrationFactors) composeLens
    GenLens[CalibrationFactors](_.calTPV2),
    VariableMetaDataDefaults
      .copyFromIIM[Double]("Temperature compensation value during calculation of the in process calibration factor.", WithoutHistory, false)(DoubleValueType)
      .withParams(eu = EngineeringUnits.TemperatureUnit)
  )

  /**
   * Command and state values come first, inherited factor children sit between them and the sample
   * group, and LastCalibration comes last so the nested node follows every value.
   */
  override val childrenV2 = Children(
    CalCmd, CalState, CalSubState, CalErrorReason,
    Offset, OffsetEU,
    Slope, SlopeEU,
    TemperaturePV,
    FirstReferencePoint, SecondReferencePoint,
    InProcessReferenceValue, SampleTakenTimeStamp, SamplePH,
    CalTPV0, CalTPV1, CalTPV2,
    LastCalibration
  )

}
