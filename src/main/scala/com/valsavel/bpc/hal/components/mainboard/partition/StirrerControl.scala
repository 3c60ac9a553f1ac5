/*
 * Holds a stirrer's controller variables as one immutable snapshot of typed values, each with a
 * quality. Updates never change the object in place: withMotorType sets the motor type and
 * re-derives the quality of state, pv, dirPV and readiness, and withPV stores a process value,
 * marking it not connected while the motor type is Unknown. initial provides the starting
 * snapshot.
 */
package com.valsavel.bpc.hal.components.mainboard.partition

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, OperationalReadiness, Quality, State}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.symbollists.{Direction, MotorType}

/**
 * Each update method returns a new instance through copy, so the caller must keep the returned
 * object.
 */
case class StirrerControl(override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                          motorType: VariableValue[MotorType.Symbol],
                          cmd: VariableValue[Cmd.Symbol],
                          state: VariableValue[ State.Symbol],
                          sp: VariableValue[Double],
                          pv: VariableValue[Double],
                          dirSP: VariableValue[Direction.Symbol],
                          dirPV: VariableValue[Direction.Symbol],
                          nMin: VariableValue[Double],
                          nMax: VariableValue[Double],
                          ppv:VariableValue[Double],
                          torque: VariableValue[Double]) extends LeafComponent {


  // An unknown motor type means no motor is connected: readings are marked as not connected.
  def withMotorType(newMotorType: VariableValue[MotorType.Symbol]): StirrerControl = {
    // Only the symbol is compared; the quality carried by newMotorType is stored unchanged.
    if (newMotorType.value == MotorType.Unknown) {
      // State is forced to Off, while pv and dirPV keep their last values but are flagged
      // BadNotConnected; the other fields are untouched.
      copy(motorType = newMotorType,
        state = VariableValue(State.Off, quality = Quality.BadNotConnected)(State.ValueType),
        pv = VariableValue(pv.value, quality = Quality.BadNotConnected)(ValueType.DoubleValueType),
        dirPV = VariableValue(dirPV.value, quality = Quality.BadNotConnected)(Direction.ValueType),
        operationalReadiness = VariableValue(OperationalReadiness.Bad)(OperationalReadiness.ValueType)
      )
    }
    else{
      // These values are rebuilt without an explicit quality, so a BadNotConnected flag from the
      // other branch is not carried over; any known motor type gives Good readiness.
      copy(motorType = newMotorType,
        state = VariableValue(state.value)(State.ValueType),
        pv = VariableValue(pv.value)(ValueType.DoubleValueType),
        dirPV = VariableValue(dirPV.value)(Direction.ValueType),
        operationalReadiness = VariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType)
      )
    }
  }


  /**
   * This reads the stored motorType, so if the type changes in the same cycle, withMotorType must
   * run first.
   */
  def withPV(newPV: VariableValue[Double]) : StirrerControl = {
    // Only the quality is replaced; the value and any other fields of newPV are kept.
    copy(pv = if (motorType.value == MotorType.Unknown) newPV.copy(quality = Quality.BadNotConnected)(ValueType.DoubleValueType) else newPV)
  }
}

object StirrerControl {
  /**
   * Being a def, this builds a new snapshot on each call, with every variable not connected and
   * the motor type Unknown.
   */
  def initial = StirrerControl(operationalReadiness = InitialVariableValue.notConnected(OperationalReadiness.Bad)(OperationalReadiness.ValueType),
    motorType = InitialVariableValue.notConnected(MotorType.Unknown)(MotorType.ValueType),
    cmd = InitialVariableValue.notConnected(Cmd.Nothing)(Cmd.ValueType),
    state = InitialVariableValue.notConnected(State.Off)(State.ValueType),
    sp = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType),
    pv = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType),
    dirSP = InitialVariableValue.notConnected(Direction.CW)(Direction.ValueType),
    dirPV = InitialVariableValue.notConnected(Direction.CW)(Direction.ValueType),
    nMin = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType),
    nMax = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType),
    ppv = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType),
    torque = InitialVariableValue.notConnected(0.0d)(ValueType.DoubleValueType)
  )
}
