/*
 * Groups the state of a temperature control partition into one immutable record: readiness,
 * command and state symbols, controller gains, output and integral values, setpoint and process
 * value, plus its actuator, cooling, heater and condenser sub-parts. The companion's initial
 * builds a default instance in which every double starts at 0.0 and each sub-part comes from its
 * own initial factory.
 */
package com.valsavel.bpc.hal.components.mainboard.partition

import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.mainboard.partition.tctm._
import com.valsavel.bpc.symbollists.{Constellation, CtrlState}

case class TemperatureControl(override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                              cmd: VariableValue[Cmd.Symbol],
                              state: VariableValue[State.Symbol],

                              constellation: VariableValue[Constellation.Symbol],
                              ctrlOut: VariableValue[Double],
                              ctrlParamP: VariableValue[Double],
                              ctrlParamI: VariableValue[Double],
                              ctrlParamD: VariableValue[Double],
                              ctrlIntegralValue: VariableValue[Double],
                              ctrlOutState: VariableValue[CtrlState.Symbol],
                              sp: VariableValue[Double],
                              pv: VariableValue[Double],
                              actuatorControl: ActuatorControl,
                              cooling: Cooling,
                              heater: Heater,
                              condenser: Condenser
                             ) extends Component {
  /**
   * Lists heater, cooling and condenser as child components, typed as LeafComponent;
   * actuatorControl is held as a field but is not part of this sequence.
   */
  override val components: Seq[Component] = Seq[LeafComponent](heater, cooling, condenser)
}

object TemperatureControl {
  /**
   * Builds the start-up instance: readiness Good, no pending command, state and controller output
   * Off, no constellation, and zero gains, output, integral, setpoint and process value.
   */
  def initial = {
    val operationalReadiness = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType)
    val cmd = InitialVariableValue(Cmd.Nothing)(Cmd.ValueType)
    val state = InitialVariableValue(State.Off)(State.ValueType)

    val constellation = InitialVariableValue(Constellation.None)(Constellation.ValueType)
    val ctrlOut = InitialVariableValue(0.0)(DoubleValueType)
    val ctrlParamP = InitialVariableValue(0.0)(DoubleValueType)
    val ctrlParamI = InitialVariableValue(0.0)(DoubleValueType)
    val ctrlParamD = InitialVariableValue(0.0)(DoubleValueType)
    val ctrlIntegralValue = InitialVariableValue(0.0)(DoubleValueType)
    val ctrlOutState = InitialVariableValue(CtrlState.Off)(CtrlState.ValueType)
    val sp = InitialVariableValue(0.0)(DoubleValueType)
    val pv = InitialVariableValue(0.0)(DoubleValueType)

    // The constructor below takes cooling before heater, while components lists heater first.
    val actuatorControl = ActuatorControl.initial
    val heater = Heater.initial
    val cooling = Cooling.initial
    val condenser = Condenser.initial

    // Arguments are positional and seven of them are VariableValue[Double], so reordering ctrlOut
    // through pv would still compile but bind values to the wrong fields.
    TemperatureControl(
      operationalReadiness,
      cmd,
      state,

      constellation,
      ctrlOut,
      ctrlParamP,
      ctrlParamI,
      ctrlParamD,
      ctrlIntegralValue,
      ctrlOutState,
      sp,
      pv,
      actuatorControl,
      cooling,
      heater,
      condenser
    )

  }

}
