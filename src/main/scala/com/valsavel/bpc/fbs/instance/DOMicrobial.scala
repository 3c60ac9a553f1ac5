/*
 * Builds and snapshots a controller state whose Cascade3 block drives three actuators: stirrer
 * agitation, mixer O2 and mixer flow. Settings holds plain values, and params wraps them into
 * variable values; Settings.fromState reads a running State back into plain Settings. InitialState
 * assembles a fresh State from Settings and hardware paths, seeding the control function, PID and
 * cascade. Output.fromCascadeOutput is how cascade results reach the actuators.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue ⇒ VariableValueBase}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api.PuzzlePieceSettings
import com.valsavel.bpc.fbs.utils.Eq
import com.valsavel.bpc.fbs.utils.Eq.Implicits.VariableValue.valueOnlyEq
import com.valsavel.bpc.fbs.utils.Initial._
import com.valsavel.bpc.fbs.utils.VariableValueFractional._
import com.valsavel.bpc.hardware.constants.RangeConstant._
import com.valsavel.bpc.realm.BpcDeviceRealm.DO._
import com.valsavel.bpc.symbollists.DOCalibration.{State ⇒ CalibrationState}
import com.valsavel.bpc.symbollists.MotorType

object DOMicrobial extends DOGeneric{

  /**
   * Fixing the cascade to Cascade3 lets Settings and Output refer to its member types through
   * cascadeInstance.
   */
  type CascadeType = Cascade3.type
  val cascadeInstance = Cascade3

  case class Params(
                     sp: VariableValueBase[Double],
                     selectedMotorType:VariableValueBase[MotorType.Symbol]
                   ) extends GenericParams

  case class Settings(
                       sp: Double,
                       selectedMotorType:MotorType.Symbol,
                       pid: PID.Settings[Double],
                       cascade: cascadeInstance.Settings[Double]
                     )extends PuzzlePieceSettings{

    /**
     * MotorType needs its value type passed explicitly, while the Double setpoint finds one
     * implicitly.
     */
    def params  = Params(sp = VariableValueBase(sp), selectedMotorType = VariableValueBase(selectedMotorType)(MotorType.ValueType))
  }

  object Settings {
    /**
     * Reverses params: unwraps setpoint and motor type, and delegates PID and cascade to their own
     * fromState.
     */
    def fromState[V](state: State) = Settings(
      sp = state.params.sp.value,
      selectedMotorType = state.params.selectedMotorType.value,
      pid= PID.Settings.fromState(state.pid),
      cascade   = Cascade3.Settings.fromState(state.cascade)
    )

  }

  case class Stirrer(
                      hardware: VariableValueBase[Path],
                      actuatorItemName: VariableValueBase[String],
                      agitation: VariableValueBase[Double]
                    )
  case class Output(
                     stirrer: Stirrer,
                     mixer: Mixer
                   ) extends OutputGeneric {

    /**
     * Fixed mapping: actuatorValue1 goes to agitation, actuatorValue2 to o2 and actuatorValue3 to
     * flow; hardware paths and item names are kept.
     */
    def fromCascadeOutput(cascade: cascadeInstance.Output[Double]) =
      this.copy(
        stirrer = stirrer.copy(agitation = cascade.actuatorValue1),
        mixer = mixer.copy(
          o2 = cascade.actuatorValue2,
          flow = cascade.actuatorValue3
        ))

    def withMixer(newMixer: Mixer) = copy(mixer = newMixer)

  }



  object InitialState {
    def apply(
               initialSettings: DOMicrobial.Settings,
               agitationRange: ValueRange[Double],
               doSensorPath: VariableValueBase[Path],
               stirrerPath: VariableValueBase[Path],
               mixerPath: VariableValueBase[Path]
             ) = {
      // The control function starts at the settings' setpoint.
      val controlFunction = ControlFunctionWithoutSP.initial(initialSettings.params.sp.value)
      val pid             = PID.State.initial(initialSettings.pid.params)

      // y1 is bounded by the caller's agitationRange, and y2 and y3 by DefaultMfcChannelRange, in
      // the same order fromCascadeOutput uses. The Double implicits are passed explicitly, and
      // equality compares values only.
      val cascade = Cascade3.InitialState(
        initialSettings.cascade.params(
          y1Range = agitationRange,
          y2Range = DefaultMfcChannelRange,
          y3Range = DefaultMfcChannelRange
        )(ValueType.DoubleValueType, Numeric.DoubleIsFractional, Eq.DoubleEq)
      )(implicitly, implicitly, valueOnlyEq(ValueType.DoubleValueType, Eq.DoubleEq))

      // The actuators take the cascade's initial outputs, so Output and cascade agree before the
      // first cycle.
      val stirrer = Stirrer(
        hardware = stirrerPath,
        actuatorItemName = VariableValueBase("Stirrer"),
        agitation = cascade.output.actuatorValue1

      )
      val mixer = Mixer(
        hardware = mixerPath,
        actuatorItemName = VariableValueBase("Mixer"),
        o2 = cascade.output.actuatorValue2,
        flow = cascade.output.actuatorValue3
      )
      val output = Output(stirrer = stirrer, mixer = mixer)

      val node    = FunctionNode(DOElement.nameAsString)
      // The sensor starts at a reading of 0.0 with calibration Idle.
      val sensor  = Sensor(doSensorPath, VariableValueBase(0.0), VariableValueBase(CalibrationState.Idle)(CalibrationState.ValueType))

      State(
        functionNode = node,
        controlFunction = controlFunction,
        sensor = sensor,
        sensors = VariableValueBase(Seq.empty[Path]),
        params = initialSettings.params,
        pid = pid,
        cascade = cascade,
        output = output
      )
    }
  }
}
