/*
 * Builds a pH controller for cell culture that drives two actuators, CO2 gassing and a base pump,
 * through a two-output cascade. initialState wires the settings, control function and sensor path
 * into a generic state, with both actuator setpoints starting at 0.0. While running,
 * Output.fromCascadeOutput copies the cascade's two values onto the CO2 setpoint and the pump flow
 * setpoint. Settings.fromState reads the current settings back out of that state.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.ControlFunctionWithoutSP
import com.valsavel.bpc.fbs.utils.{Eq, Initial, VariableValueFractional}
import com.valsavel.bpc.hardware.constants.{PumpSize, RangeConstant}
import com.valsavel.bpc.symbollists.PumpSymbollists

object PHCellculture extends PHGeneric{

  case class Settings(sp:Double, pid:PID.Settings[Double], cascade: Cascade2.Settings[Double]) extends GenericSettings

  object Settings{
    /**
     * The setpoint comes from state.params, while the PID and cascade settings are rebuilt from
     * their own sub-states.
     */
    def fromState(state:State):Settings = {
      import state.params._
      Settings(sp.value, PID.Settings.fromState(state.pid), Cascade2.Settings.fromState(state.cascade))
    }
  }

  def initialState(settings: Settings, controlFunction: ControlFunctionWithoutSP[Double], sensorPath: Path, co2Path: Path, basePumpPath:Path)= {

    import settings.cascade._
    // Double arithmetic and value-only equality for variable values, passed in the cascade's
    // second parameter list.
    val vvFrac = VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType)
    val vvEq = Eq.Implicits.VariableValue.valueOnlyEq(ValueType.DoubleValueType, Eq.DoubleEq)
    StateGeneric.initial(
      cascade = Cascade2.InitialState(params(RangeConstant.PercentageRange, PumpSize.Small.flowRange)(ValueType.DoubleValueType, Numeric.DoubleIsFractional, Eq.DoubleEq))(
        Initial.initialVariableValue(ValueType.DoubleValueType), vvFrac, vvEq),
      initialOutput = Output(
        co2 = CO2(
          hardware = VariableValue(co2Path)(ValueType.PathValueType),
          actuatorItemName = VariableValue("CO2 Gassing")(ValueType.StringValueType),
          sp = VariableValue(0.0)(ValueType.DoubleValueType)
        ),
      basePump = Pump(
        hardware = VariableValue(basePumpPath)(ValueType.PathValueType),
        actuatorItemName = VariableValue("Pump 2b")(ValueType.StringValueType),
        fsp = VariableValue(0.0)(ValueType.DoubleValueType),
        pumpCalibrationAndPrimingState = InitialVariableValue(PumpSymbollists.State.Idle)(PumpSymbollists.State.ValueType)
      )
    ))(
      settings = settings,
      controlFunction = controlFunction,
      sensorPath = sensorPath
    )

  }

  case class CO2(
                  hardware:VariableValue[Path],
                  actuatorItemName:VariableValue[String],
                  sp:VariableValue[Double]
                )

  case class Output(
                     co2:PHCellculture.CO2,
                     basePump: PHCellculture.Pump
                   ) extends OutputGeneric {

    def withNewBasePump(p:Pump) = copy(basePump = p)

    /**
     * Only the two setpoints change, while hardware paths, names and pump state are kept; for
     * example, actuatorValue1 = 30 and actuatorValue2 = 5 give co2.sp = 30 and fsp = 5.
     */
    def fromCascadeOutput(cascade:Cascade2.Output[Double]):Output = copy(
      co2 = co2.copy(sp = cascade.actuatorValue1), basePump = basePump.copy(fsp = cascade.actuatorValue2)

    )

    /**
     * True for every pump state other than Idle.
     */
    def isCalibratingOrPriming = basePump.pumpCalibrationAndPrimingState.value  != PumpSymbollists.State.Idle
  }

}
