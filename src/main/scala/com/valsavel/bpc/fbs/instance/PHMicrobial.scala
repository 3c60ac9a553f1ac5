/*
 * Wires the pH controller to an acid pump and a base pump, each fed by one output of a
 * two-actuator cascade. The initial state is built from the settings and the sensor and pump
 * paths, and settings can be read back out of a running state. Each cascade output is copied into
 * the two pumps' flow setpoints, leaving their hardware and state fields as they were.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction._
import com.valsavel.bpc.fbs.instance.Cascade2.InitialState
import com.valsavel.bpc.fbs.utils.Eq.Implicits.VariableValue._
import com.valsavel.bpc.fbs.utils.VariableValueFractional._
import com.valsavel.bpc.hardware.constants.PumpSize
import com.valsavel.bpc.symbollists.PumpSymbollists

object PHMicrobial extends PHGeneric {
  case class Settings(
                       sp: Double,
                       pid: PID.Settings[Double],
                       cascade: Cascade2.Settings[Double]
                     ) extends GenericSettings

  object Settings {
    /**
     * Rebuilds the settings from a live state, taking the setpoint from the state's parameters and
     * delegating the PID and cascade parts to their own fromState methods.
     */
    def fromState(state: State): Settings = Settings(
      sp = state.params.sp.value,
      pid = PID.Settings.fromState(state.pid),
      cascade = Cascade2.Settings.fromState(state.cascade)
    )
  }

  def initialState(settings: Settings,
                   controlFunction: ControlFunctionWithoutSP[Double],
                   sensorPath: Path,
                   acidPumpPath: Path,
                   basePumpPath: Path): State =

    StateGeneric.initial(
      cascade = InitialState(settings.cascade.params(PumpSize.Small.flowRange, PumpSize.Small.flowRange)),
      initialOutput = Output(
        acidPump = Pump(
          hardware = VariableValue(acidPumpPath),
          actuatorItemName = VariableValue("Pump 2a"),
          fsp = VariableValue(0.0),
          pumpCalibrationAndPrimingState = InitialVariableValue(PumpSymbollists.State.Idle)
        ),
        basePump = Pump(
          hardware = VariableValue(basePumpPath),
          actuatorItemName = VariableValue("Pump 2b"),
          fsp = VariableValue(0.0),
          pumpCalibrationAndPrimingState = InitialVariableValue(PumpSymbollists.State.Idle)
        )
      )
    )(
      settings = settings,
      controlFunction = controlFunction,
      sensorPath = sensorPath
    )

  case class Output(
                     acidPump: Pump,
                     basePump: Pump
                   ) extends OutputGeneric {
    def withNewBasePump(p: Pump): Output = copy(basePump = p)

    /**
     * Cascade actuator 1 feeds the acid pump and actuator 2 the base pump; swapping them would
     * dose the wrong liquid.
     */
    def fromCascadeOutput(cascade: Cascade2.Output[Double]): Output =
      copy(
        acidPump = acidPump.copy(fsp = cascade.actuatorValue1),
        basePump = basePump.copy(fsp = cascade.actuatorValue2)
      )

    /**
     * True when either pump's state is anything other than Idle.
     */
    def isCalibratingOrPriming =
      basePump.pumpCalibrationAndPrimingState.value != PumpSymbollists.State.Idle ||
        acidPump.pumpCalibrationAndPrimingState.value != PumpSymbollists.State.Idle
  }

}
