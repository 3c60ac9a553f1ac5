/*
 * Holds the variables of an exhaust gas condenser component as eleven typed VariableValue fields
 * on a LeafComponent. The companion object builds its start-up values. Readiness, mode, command
 * and state fields use symbol-list types, while the other fields hold Boolean, Double or Duration
 * values.
 */
package com.valsavel.bpc.hal.components.sns

import com.renvaro.controller.common.informationmodel.imaccess.{LeafComponent, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, State, Cmd, Mode}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.symbollists.EGCState

import org.joda.time.Duration

/**
 * Case class parameters are vals, so changing any one variable means building a new instance, for
 * example through copy.
 */
case class ExhaustGasCondenser(
                          operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                          connected:            VariableValue[Boolean],
                          mode:                 VariableValue[Mode.Symbol],
                          cmd:                  VariableValue[Cmd.Symbol],
                          cmdDeice:             VariableValue[Cmd.Symbol],
                          state:                VariableValue[State.Symbol],
                          subState:             VariableValue[EGCState.Symbol],
                          sp:                   VariableValue[Double],
                          pv:                   VariableValue[Double],
                          spDeice:              VariableValue[Double],
                          duration:             VariableValue[Duration]
) extends LeafComponent {

}

object ExhaustGasCondenser {

  /**
   * A def, so each call returns a new instance: readiness Good, not connected, Manual mode,
   * Nothing for cmd and cmdDeice, state and subState Off, sp 15.0, spDeice -15.0, pv 0.0 and
   * duration 120 seconds. Each InitialVariableValue gets its value type in a second argument list.
   * The arguments are named, so passing pv last still matches the constructor.
   */
  def initial = ExhaustGasCondenser(
    operationalReadiness  = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
    connected             = InitialVariableValue(false)(ValueType.BooleanValueType),
    mode                  = InitialVariableValue(Mode.Manual)(Mode.ValueType),
    cmd                   = InitialVariableValue(Cmd.Nothing)(Cmd.ValueType),
    cmdDeice              = InitialVariableValue(Cmd.Nothing)(Cmd.ValueType),
    state                 = InitialVariableValue(State.Off)(State.ValueType),
    subState              = InitialVariableValue(EGCState.Off)(EGCState.ValueType),
    sp                    = InitialVariableValue(15.0)(ValueType.DoubleValueType),
    spDeice               = InitialVariableValue(-15.0)(ValueType.DoubleValueType),
    duration              = InitialVariableValue(Duration.standardSeconds(120))(ValueType.DurationValueType),
    pv                    = InitialVariableValue(0.0)(ValueType.DoubleValueType))
}
