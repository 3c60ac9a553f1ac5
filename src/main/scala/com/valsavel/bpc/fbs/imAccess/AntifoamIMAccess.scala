/*
 * Builds the information-model access tree for the antifoam function by pairing named model
 * elements with Monocle lenses into `Antifoam.State` and with value metadata. Generic function
 * elements (enabled, item name, alarm state, PV, command, state) sit at the top. An extensions
 * branch holds the function block, which exposes memory, a derived calibrating flag, sensor and
 * pump inputs, writable parameters and pump outputs. `Lens.id` is used where a branch only groups
 * children without narrowing the state. Metadata for the antifoam-specific values lives in the
 * local `values` object, while shared ones come from `CommonValues` and `CommonDomains`.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.constants.BaseElements.ItemNameElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Value
import com.renvaro.controller.common.informationmodel.variables.{RejectionPolicy, SimpleValueType, VariableMetadata, WithHistoryAvailable, WithoutHistory}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, DateTimeValueType, DoubleValueType}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses.ReadOnlyLens
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.FunctionNode
import com.valsavel.bpc.fbs.imAccess.CommonDomains._
import com.valsavel.bpc.fbs.imAccess.CommonValues._
import com.valsavel.bpc.fbs.instance.Antifoam
import com.valsavel.bpc.fbs.instance.Antifoam.{Inputs, Memory, Outputs, Params}
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.realm.BpcDeviceRealm.Antifoam._
import com.valsavel.bpc.realm.BpcDeviceRealm.Bay.{FlowSPElement, VolumeSPElement}
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._
import com.valsavel.bpc.realm.BpcDeviceRealm.LVL.Sensor1Element
import com.valsavel.bpc.realm.BpcDeviceRealm.Pump.PumpElement
import com.valsavel.bpc.symbollists.{AntifoamState, PumpState}
import com.valsavel.bpc.symbollists.PumpSymbollists.State
import monocle.Lens
import monocle.macros.GenLens
import org.joda.time.DateTime

object AntifoamIMAccess {
  /**
   * Each call builds a new tree and returns the `IMaccess` produced by `controlFunction`.
   */
  def apply[V: SimpleValueType](): IMaccess[Antifoam.State] = {

    // Local to `apply`, so the metadata below is built inside each tree rather than shared between
    // calls.
    object values {
      /**
       * A `val` rather than a `def` because `pvWithoutHistory` derives its metadata from this
       * instance.
       */
      val pv: Value[Boolean] = Value(
        VariableMetadata[Boolean](description = "PV of Antifoam Sensor. True if foam is detected, false otherwise.",
          historyKind = WithHistoryAvailable)(BooleanValueType))
      /**
       * Exposed under the function block's memory and read from `memory.antifoamState`, with
       * history kept.
       */
      def antifoamState: Value[AntifoamState.Symbol] = Value(
        VariableMetadata[AntifoamState.Symbol](description = "Function process value.", historyKind = WithHistoryAvailable)(AntifoamState.ValueType))
      /**
       * Bound to `memory.lastActed`. No history kind is passed here, unlike `pv` and
       * `antifoamState`.
       */
      def lastActed: Value[DateTime] = Value(
        VariableMetadata[DateTime](description = "Timestamp of last antifoam formula addition. Updated as long as the pump is pumping.")(DateTimeValueType))
      def pumpState: Value[PumpState.Symbol] = Value(
        VariableMetadata[PumpState.Symbol](description = "The current state of the pump.")(PumpState.ValueType))
      /**
       * Copies the sensor PV metadata but switches it to `WithoutHistory`. Both PV elements read
       * the same `inputs.sensor1.pv` field, so history is only offered on the top-level PV and not
       * again under Inputs.
       */
      def pvWithoutHistory: Value[Boolean] = pv.withVariableMetadata(pv.variableMetadata.withParams(historyKind = WithoutHistory))

      /**
       * Writable and validated with `RejectionPolicy` against the range 0.0 to 20000.0 in
       * flow-rate units.
       */
      def fsp: Value[Double] = Value(
        VariableMetadata[Double](description = "Flow setpoint value", eu = BpcEngineeringUnits.FlowRate, constraint = ValueRange(0.0, 20000.0), writeable = true, validation = RejectionPolicy)(DoubleValueType))
      /**
       * Lower bound is 0.1 rather than 0, so a zero volume setpoint falls outside the range. It is
       * shown with one fractional digit.
       */
      def vsp: Value[Double] = Value(
        VariableMetadata[Double](description = "Volume setpoint value", eu = BpcEngineeringUnits.MilliLiter, constraint = ValueRange(0.1, 20.0), fractionalDigits = Some(1), writeable = true, validation = RejectionPolicy)(DoubleValueType))
      /**
       * Upper bound 24.0 * 60.0 = 1440 minutes, so the longest pause allowed is one day.
       */
      def refractoryPeriod: Value[Double] = Value(
        VariableMetadata[Double](description = "Duration in minutes to pause after an antifoam addition before adding more antifoam formula.", eu = BpcEngineeringUnits.Minute, constraint = ValueRange(0.0, 24.0*60.0), fractionalDigits = Some(1), writeable = true, validation = RejectionPolicy)(DoubleValueType))
      /**
       * Whole seconds from 0 to 30, with no fractional digits shown.
       */
      def delay: Value[Double] = Value(
        VariableMetadata[Double](description = "Time delay parameter in seconds. Describes the time needed, before PV is set to true. The threshold must be exceeded for at least this duration to change the PV.", eu = BpcEngineeringUnits.Second, constraint = ValueRange(0.0, 30.0), fractionalDigits = Some(0), writeable = true, validation = RejectionPolicy)(DoubleValueType))
      /**
       * The unit is built inline as `EngineeringUnit("uS")` instead of coming from
       * `BpcEngineeringUnits`. The range runs from 10 to 10000.
       */
      def threshold: Value[Double] = Value(
        VariableMetadata[Double](description = "Conductivity threshold parameter. If this threshold is reached and stays for the duration given by delay, an event will occur and PV will change to true.", eu = EngineeringUnit("uS"), constraint = ValueRange(10.0, 10000.0), fractionalDigits = Some(0), writeable = true, validation = RejectionPolicy)(DoubleValueType))
    }

    // The same pump appears twice: under Inputs it is read through `inputs.pump1`, and under
    // Outputs it is written through `outputs.pump1` with its own hardware, actuator item name and
    // command. `IsCalibrating` has no stored field. Its `ReadOnlyLens` maps the pump's
    // calibration-and-priming state to `true` whenever that state is not `Idle`. For example, a
    // priming state yields `true`, while `Idle` yields `false`. Because the lens is read-only,
    // this element can only be read. Parameter elements bind to `Params`, reusing the Bay flow and
    // volume setpoint element names.
    controlFunction("Antifoam control",
      Child(EnabledElement, GenLens[Antifoam.State](_.functionNode) composeLens GenLens[FunctionNode](_.enabled), enabled),
      Child(ItemNameElement, GenLens[Antifoam.State](_.functionNode) composeLens GenLens[FunctionNode](_.itemName), itemName),
      Child(AggregateAlarmStateElement, GenLens[Antifoam.State](_.functionNode) composeLens GenLens[FunctionNode](_.aggregateAlarmState), aggregateAlarmState),
      Child(PVElement, GenLens[Antifoam.State](_.inputs) composeLens GenLens[Inputs](_.sensor1) composeLens GenLens[Inputs.Sensor1](_.pv), values.pv),
      Child(CmdElement, GenLens[Antifoam.State](_.cmd), cmd),
      Child(StateElement, GenLens[Antifoam.State](_.state), state),
      Child(ExtensionsElement, Lens.id[Antifoam.State],
        functionExtension(
          Child(FunctionBlockElement, Lens.id[Antifoam.State],
            functionBlock(
              Child(MemoryElement, GenLens[Antifoam.State](_.memory), memoryAccess(
                Child(AntifoamStateElement, GenLens[Memory](_.antifoamState), values.antifoamState),
                Child(LastActedElement, GenLens[Memory](_.lastActed), values.lastActed)
              )),
              // the pump counts as calibrating whenever its calibration/priming state is not idle
              Child(IsCalibratingElement,
                ReadOnlyLens((x: Antifoam.State) => x.inputs.pump1.pumpCalibrationAndPrimingState.map(_ != State.Idle)(BooleanValueType, SystemSubjectId.defaultImplicit)), isCalibrating),
              Child(InputsElement, GenLens[Antifoam.State](_.inputs), inputAccess(
                Child(Sensor1Element, GenLens[Inputs](_.sensor1), genericDomain("Antifoam Level Sensor",
                  Child(HardwareElement, GenLens[Inputs.Sensor1](_.hardware), hardware),
                  Child(PVElement, GenLens[Inputs.Sensor1](_.pv), values.pvWithoutHistory))
                ),
                Child(PumpElement, GenLens[Inputs](_.pump1), genericDomain("Antifoam Pump",
                  Child(HardwareElement, GenLens[Inputs.Pump1](_.hardware), hardware),
                  Child(StateElement, GenLens[Inputs.Pump1](_.state), values.pumpState),
                  Child(PumpCalibrationAndPrimingStateElement, GenLens[Inputs.Pump1](_.pumpCalibrationAndPrimingState), pumpCalibrationAndPrimingState)))

              )),
              Child(ParamsElement, GenLens[Antifoam.State](_.params),
                parameterAccess(
                  Child(FlowSPElement, GenLens[Params](_.fsp), values.fsp),
                  Child(VolumeSPElement, GenLens[Params](_.vsp), values.vsp),
                  Child(RefractoryPeriodElement, GenLens[Params](_.refractoryPeriod), values.refractoryPeriod),
                  Child(DelayElement, GenLens[Params](_.delay), values.delay),
                  Child(ThresholdElement, GenLens[Params](_.threshold), values.threshold)
                )
              ),
              Child(OutputsElement, GenLens[Antifoam.State](_.outputs),
                outputAccess(
                  Child(PumpElement, GenLens[Outputs](_.pump1), genericDomain("Antifoam Pump",
                    Child(HardwareElement, GenLens[Outputs.Pump1](_.hardware), hardware),
                    Child(ItemNameElement, GenLens[Outputs.Pump1](_.actuatorItemName), itemName),
                    Child(CmdElement, GenLens[Outputs.Pump1](_.cmd), cmd)))
                ))
            ))))
    )
  }
}
