/*
 * Defines the temperature function block: records for the sensor input, the heater and cooler
 * outputs, the user parameters and the settings, all combined into one State together with PID and
 * control-function state. Settings turn into Params. State.initial builds a starting State from
 * settings and hardware paths, and Settings.fromState reads the set point and PID settings back
 * out of a State. The Temperature class advances a State by copying the user set point into the
 * PID set point, returning a new State each time.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.constants.FunctionElements
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.fbs.utils.VariableValueFractional.variableValueFractional
import com.valsavel.bpc.fbs.utils.{Initial, VariableValueWithRange}
import com.valsavel.bpc.hardware.constants.RangeConstant.DefaultTemperatureSPRange
import com.valsavel.bpc.symbollists.TemperatureActuatorType

import monocle.Lens
import monocle.macros.GenLens

object Temperature extends PuzzlePieceFunction {

  override type PPState = State

  /**
    * INPUTS
    * Temperature sensor value
    */
  case class Sensor(hardware: VariableValue[Path], pv: VariableValue[Double])

  case class Input(sensor: Sensor)

  /**
    * OUTPUTS
    * User selectable actuator item name and selectable actuator type
    */
  case class HeaterCoolerActuator(hardware: VariableValue[Path], actuatorItemName: VariableValue[String])

  /**
   * The heater and cooler each pair a hardware path with a user-visible item name, while
   * actuatorType is a separate symbol.
   */
  case class Output(heater: HeaterCoolerActuator, cooler: HeaterCoolerActuator, actuatorType: VariableValue[TemperatureActuatorType.Symbol])

  /**
    * PARAMS these are writable by the user
    * Params:
    * Temperature sp
    */
  case class Params(spWithRange: ValueWithRange[VariableValue[Double]])

  case class Settings(sp: Double, pid: PID.Settings[Double]) extends PuzzlePieceSettings {
    /**
     * Pairs sp with the min and max of DefaultTemperatureSPRange, so every Settings carries the
     * same bounds whatever its sp.
     */
    def params =
      Params(VariableValueWithRange.fromValueWithRange(
        ValueWithRange[Double](sp,DefaultTemperatureSPRange.min,DefaultTemperatureSPRange.max))(
          Ordering.Double, ValueType.DoubleValueType))
  }

  object Settings {
    /**
     * Takes sp from the current user parameter value, so a Settings built from a live State holds
     * the latest user set point.
     */
    def fromState(state: State): Settings = {
      apply(
        sp = state.params.spWithRange.value.value,
        pid = PID.Settings.fromState(state.pid)
      )
    }
  }

  /**
    * This is the whole state of the temperature function block
    */
  case class State(input: Input, params: Params, pid: PID.State[Double], output: Output, controlFunction: PuzzlePieceFunction.ControlFunctionWithoutSP[Double], functionNode: PuzzlePieceFunction.FunctionNode) extends PuzzlePieceState

  object State {
    def initial(temperatureSensorPath: VariableValue[Path], settings: Settings,
                heaterPath: VariableValue[Path], coolerPath: VariableValue[Path],
                initialActuatorType: VariableValue[TemperatureActuatorType.Symbol]): State = {
      // The sensor value starts at 0.0 and the actuator item names start as Heater and Cooler;
      // settings.sp seeds both params and the control function.
      State(
        Input(
          Sensor(
            hardware = temperatureSensorPath,
            VariableValue(0.0)
          )
        ),
        settings.params,
        PID.State.initial(
          settings.pid.params(ValueType.DoubleValueType))(
          Initial.initialVariableValue(ValueType.DoubleValueType),
          variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType)),
        Output(
          HeaterCoolerActuator(
              heaterPath,
              VariableValue("Heater")
          ),
          HeaterCoolerActuator(
            coolerPath,
            VariableValue("Cooler")
          ),
          initialActuatorType
        ),
        PuzzlePieceFunction.ControlFunctionWithoutSP.initial(settings.sp)(ValueType.DoubleValueType),
        PuzzlePieceFunction.FunctionNode(FunctionElements.TemperatureElement.nameAsString)
      )
    }
  }

}

import com.valsavel.bpc.fbs.instance.Temperature._

final class Temperature extends FunctionBlock[State] {

  // behaviour
  override def advance(tNanos: Nanos)(state: State): State = {
    // tNanos is not used; after every advance the PID set point equals the set point held in
    // params.
    StateTransform.propagateSpToPID(state)
  }

      private[this] object StateTransform {
        private[this] type StateLens[B] = Lens[State, B]

        /**
         * Focuses only the VariableValue inside the ValueWithRange, leaving the range bounds out
         * of the copy.
         */
        private[this] val spLens: StateLens[VariableValue[Double]] = GenLens[State](_.params.spWithRange.value)

        private[this] val pidSpLens: StateLens[VariableValue[Double]] = GenLens[State](_.pid.params.sp)

        type Fct = State => State

        // copies the user set point into the PID controller's set point
        val propagateSpToPID: Fct =
          // Reads from s and writes into s, returning a copy with every other field unchanged.
          s => pidSpLens.set(spLens.get(s))(s)
      }



}
