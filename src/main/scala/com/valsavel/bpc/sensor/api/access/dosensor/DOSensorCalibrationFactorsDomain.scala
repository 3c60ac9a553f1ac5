/*
 * Publishes a DO sensor's calibration data as child variables of an information-model node,
 * reading and writing fields of a root structure through Monocle lenses. Each domain composes a
 * lens from the root to its parent with one from the parent to its own data, and each child adds a
 * GenLens into a field below that. The main domain has command, state, process-value and factor
 * children, and a nested LastCalibration child that reuses the same base domain on the sensor's
 * stored last factors. Each childrenV2 sets which children a domain publishes and in what order.
 */
package com.valsavel.bpc.sensor.api.access.dosensor

import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, WithoutHistory}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.CalibrationFactorsInjectableDomain
import com.valsavel.bpc.sensor.api.data.{DOSensor, UniversalSensor}
import com.valsavel.bpc.symbollists.{CalError, DOCalibration}
import monocle.Lens
import monocle.macros.GenLens

/**
 * The base domain gets a display name, a lens from DOSensor to the current calibration factors and
 * the shared reference-point metadata, so the factor children it provides work on
 * currentCalibrationFactors.
 */
case class DOSensorCalibrationFactorsDomain[Root, ParentData0](
                                                                override val lensFromRootToParent: Lens[Root, ParentData0],
                                                                override val lensFromParentToChild: Lens[ParentData0, DOSensor],
                                                                override val ownPath: CanonicalPath)
    extends CalibrationFactorsInjectableDomain[Root, ParentData0, DOSensor]("Calibration extension", GenLens[DOSensor](_.calibration.universalSensorCalibration.currentCalibrationFactors), DOSensorCalibrationFactorsDomain.referencePointMetadata) {

    import DOSensorCalibrationFactorsDomain._

    /**
     * CalCmd is the only child here built with writeable metadata; every other ChildValue in this
     * domain uses copyFromIIM.
     */
    val CalCmd = new ChildValue(
        ChildReference("CalCmd"),
        GenLens[DOSensor](_.calibration.calCmd),
        VariableMetaDataDefaults.writeable("Calibration commando.", historyKind = WithoutHistory, immediatePersistence = false)(DOCalibration.Cmd.ValueType))

    /**
     * CalState sits directly under calibration, while CalSubState and CalErrorReason come from the
     * nested universalSensorCalibration.
     */
    val CalState = new ChildValue(
        ChildReference("CalState"),
        GenLens[DOSensor](_.calibration.calState),
        VariableMetaDataDefaults.copyFromIIM("Calibration state.", WithoutHistory, false)(DOCalibration.State.ValueType))

    val CalSubState = new ChildValue(
        ChildReference("CalSubState"),
        GenLens[DOSensor](_.calibration.universalSensorCalibration.calSubState),
        VariableMetaDataDefaults.copyFromIIM("Sub-state during a calibration step.", WithoutHistory, false)(com.valsavel.bpc.symbollists.CalSubState.ValueType))

    val CalErrorReason = new ChildValue(
        ChildReference("CalErrorReason"),
        GenLens[DOSensor](_.calibration.universalSensorCalibration.calErrorReason),
        VariableMetaDataDefaults.copyFromIIM("Explanation for calibration error.", WithoutHistory, false)(CalError.ValueType))

    /**
     * Unlike the other process values, the temperature comes from
     * controlFunction.temperatureCompensationPV, not from calibration; its range is -20 to 100,
     * extended with withNaN.
     */
    val TemperaturePV = new ChildValue(
        ChildReference("TemperaturePV"),
        GenLens[DOSensor](_.controlFunction.temperatureCompensationPV),
        VariableMetaDataDefaults.copyFromIIM(
            "Actual temperature process value.",
            WithoutHistory,
            false)(
            DoubleValueType)
            .withParams(
                eu = EngineeringUnits.TemperatureUnit,
                fractionalDigits = Some(1),
                constraint = ValueRange(-20.0d, 100.0d).withNaN))

    /**
     * The agitation constraint reuses the shared RangeConstant.AgitationSpeed range instead of a
     * local ValueRange.
     */
    val AgitationPV = new ChildValue(
        ChildReference("AgitationPV"),
        GenLens[DOSensor](_.calibration.agitationPV),
        VariableMetaDataDefaults.copyFromIIM(
            "Actual agitation process value.",
            WithoutHistory,
            false)(
            DoubleValueType)
            .withParams(
                eu = EngineeringUnits.RotationalSpeedUnit,
                fractionalDigits = Some(0),
                constraint = RangeConstant.AgitationSpeed.withNaN))

    val XO2PV = new ChildValue(
        ChildReference("XO2PV"),
        GenLens[DOSensor](_.calibration.xO2PV),
        VariableMetaDataDefaults.copyFromIIM(
            "Actual percentage of oxygen in the mixer.",
            WithoutHistory,
            false)(
            DoubleValueType)
            .withParams(
                eu = BpcEngineeringUnits.PercentOxygen,
                fractionalDigits = Some(0),
                constraint = ValueRange(0.0d, 100d).withNaN))

    /**
     * Mixer flow is limited to 0 to 2500 and shown with no decimals.
     */
    val MixerFlowRatePV = new ChildValue(
        ChildReference("MixerFlowRatePV"),
        GenLens[DOSensor](_.calibration.mixerFlowRate),
        VariableMetaDataDefaults.copyFromIIM(
            "Actual flow rate of mixer.",
            WithoutHistory,
            false)(
            DoubleValueType)
            .withParams(
                eu = BpcEngineeringUnits.FlowUnit,
                fractionalDigits = Some(0),
                constraint = ValueRange(0d, 2500d).withNaN))

    /**
     * LastCalibration is a sub-node focused on universalSensorCalibration; the factory
     * LastCalibrationInjectableDomain(_, _, _) builds the nested domain from the root lens, the
     * parent lens and the child path.
     */
    case object LastCalibration extends InjectedChildDomain[UniversalSensor.Calibration, LastCalibrationInjectableDomain[Root, ParentData]](
        ChildReference("LastCalibration"),
        GenLens[DOSensor](_.calibration.universalSensorCalibration),
        LastCalibrationInjectableDomain(_, _, _))

    /**
     * The order given here is the order the children are listed; the factor and reference-point
     * entries, from Offset to CalTPV1, come from the base domain.
     */
    override val childrenV2 = Children(
        CalCmd,
        CalState,
        CalSubState,
        CalErrorReason,
        Offset,
        OffsetEU,
        Slope,
        SlopeEU,
        FirstReferencePoint,
        SecondReferencePoint,
        CalTPV0,
        CalTPV1,
        TemperaturePV,
        AgitationPV,
        XO2PV,
        MixerFlowRatePV,
        LastCalibration)
}

object DOSensorCalibrationFactorsDomain {

    /**
     * Both domains share this metadata for reference points: a percentage from 0 to 200 with one
     * decimal, with no withNaN, unlike the process values above.
     */
    private val referencePointMetadata: VariableMetadata[Double] = VariableMetadata[Double](
        eu = BpcEngineeringUnits.Percent,
        constraint = ValueRange(0d, 200d),
        fractionalDigits = Some(1))(
        DoubleValueType)

    /**
     * The same base domain, here given a lens to lastCalibrationFactors, so its factor children
     * show the stored last calibration instead of the current one.
     */
    case class LastCalibrationInjectableDomain[Root, ParentData0](
            lensFromRootToParent: Lens[Root, ParentData0],
            lensFromParentToChild: Lens[ParentData0, UniversalSensor.Calibration],
            override val ownPath: CanonicalPath)
        extends CalibrationFactorsInjectableDomain[Root, ParentData0, UniversalSensor.Calibration]("Last Calibration", GenLens[UniversalSensor.Calibration](_.lastCalibrationFactors), referencePointMetadata) {
        /**
         * Only the eight factor children are listed, with no command, state or process-value
         * children.
         */
        override val childrenV2 = Children(Offset, OffsetEU, Slope, SlopeEU, FirstReferencePoint, SecondReferencePoint, CalTPV0, CalTPV1)
    }
}
