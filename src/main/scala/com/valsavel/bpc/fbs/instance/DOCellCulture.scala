/*
 * Defines the DOCellCulture control piece as a DOGeneric that is wired to the two-actuator
 * Cascade2. Settings hold a setpoint plus PID and cascade settings. Settings can be turned into
 * Params and rebuilt from a State. InitialState builds a starting State from Settings and the
 * sensor and mixer paths. Output.fromCascadeOutput copies cascade results onto the mixer's O2 and
 * flow.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, VariableValue}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api.PuzzlePieceSettings
import com.valsavel.bpc.fbs.instance
import com.valsavel.bpc.fbs.utils.{Eq, Initial}
import com.valsavel.bpc.hardware.constants.RangeConstant.{DefaultMfcChannelRange, PercentageRange}
import com.valsavel.bpc.realm.BpcDeviceRealm.DO.DOElement
import com.valsavel.bpc.symbollists.DOCalibration.State.Idle

object DOCellCulture extends DOGeneric {
  override type CascadeType = Cascade2.type

  /**
   * Settings.cascade and fromCascadeOutput use this object's path-dependent Settings and Output
   * types, so they are tied to Cascade2.
   */
  override val cascadeInstance: CascadeType = instance.Cascade2

  case class Params(override val sp: VariableValue[Double]) extends GenericParams

  case class Settings(
                       sp: Double,
                       pid: PID.Settings[Double],
                       cascade: cascadeInstance.Settings[Double]
                     ) extends PuzzlePieceSettings {
    /**
     * Only the setpoint goes into Params; the PID and cascade settings stay outside it.
     */
    def params: Params = Params(VariableValue(sp))
  }

  case class Output(
                     mixer: Mixer
                   ) extends OutputGeneric {
    // The cascade's first actuator value drives the O2 share, the second the flow
    def fromCascadeOutput(cascade: cascadeInstance.Output[Double]): Output = {
      // copy keeps the mixer's other fields, such as the hardware path and actuator name.
      copy(mixer = mixer.copy(o2 = cascade.actuatorValue1, flow = cascade.actuatorValue2))
    }

    override def withMixer(newMixer: Mixer): Output = copy(mixer = newMixer)
  }

  object Settings {

    /**
     * The setpoint is read from state.params, not from the control function.
     */
    def fromState[V](state: State): Settings = {
      Settings(
        state.params.sp.value,
        pid = PID.Settings.fromState(state.pid),
        cascade = Cascade2.Settings.fromState(state.cascade)
      )
    }
  }

  object InitialState {

    import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit

    def apply(initialSettings: Settings,
              doSensorPath: VariableValue[Path],
              mixerPath: VariableValue[Path]
             )(implicit valueType: SimpleValueType[Double],
               init: Initial[VariableValue[Double]],
               fractional: Fractional[VariableValue[Double]],
               eq: Eq[VariableValue[Double]]
             ): DOCellCulture.State = {
      val controlFunction = ControlFunctionWithoutSP.initial(initialSettings.sp)
      val pid = PID.State.initial(initialSettings.pid.params)
      // The cascade is limited to PercentageRange and DefaultMfcChannelRange. The mixer below
      // takes its starting o2 and flow from this cascade's initial output, so the two match from
      // the first state.
      val cascade = Cascade2.InitialState(initialSettings.cascade.params(PercentageRange, DefaultMfcChannelRange))
      val output = DOCellCulture.Output(
        mixer = Mixer(
          hardware = mixerPath,
          actuatorItemName = VariableValue("Mixer"),
          o2 = cascade.output.actuatorValue1,
          flow = cascade.output.actuatorValue2
        )
      )
      DOCellCulture.State(
        functionNode = FunctionNode(DOElement.nameAsString),
        controlFunction = controlFunction,
        sensor = Sensor(doSensorPath, init.initial, VariableValue(Idle)),
        sensors = VariableValue(Seq.empty),
        params = initialSettings.params,
        pid = pid,
        cascade = cascade,
        output = output
      )

    }
  }

}
