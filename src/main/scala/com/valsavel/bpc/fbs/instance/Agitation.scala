/*
 * Models a stirrer agitation function block as immutable state plus a per-tick step. The companion
 * object defines the state tree of params, inputs, outputs, control function and function node. It
 * builds the initial state from params and a stirrer path, and converts between settings and
 * params. Each advance copies the control function's process value into the stirrer input and the
 * parameter setpoint into the stirrer output, through the Monocle lenses in Lenses.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.constraint.{DefaultValueRange, ValueRange}
import com.valsavel.bpc.fbs.api.{FunctionBlock, Nanos, PuzzlePieceFunction, PuzzlePieceSettings, PuzzlePieceState}
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.informationmodel.VariableValueOrdering.double
import com.valsavel.bpc.realm.BpcDeviceRealm.Agitation.AgitationElement
import com.valsavel.bpc.symbollists.MotorType
import monocle.Lens
import monocle.macros.GenLens

final class Agitation extends FunctionBlock[Agitation.State] {
  private[this] type Fct = Agitation.State => Agitation.State

  import Agitation.Lenses._

  /**
   * Copies the whole setpoint VariableValue, not just its number, from params.spWithRange.value
   * into outputs.stirrer.sp; every other field of the state is carried over unchanged.
   */
  private[this] val propagateSpToOutputSp: Fct = s => outputSpLens.set(spLens.get(s))(s)
  /**
   * Copies controlFunction.pv into inputs.stirrer.pv, so the stirrer input mirrors the control
   * function's current process value.
   */
  private[this] val propagatePvToInputPv: Fct = s => inputPvLens.set(pvLens.get(s))(s)

  /**
   * Passing this range to Settings.params yields min and max variables of -20.0 and 115.0.
   */
  val DefaultSPRange = DefaultValueRange[Double](-20.0, 115.0)

  /**
   * tNanos is ignored, so the result depends only on the incoming state. The two steps write
   * disjoint fields and read fields the other does not write, so swapping their order gives the
   * same state.
   */
  override def advance(tNanos: Nanos)(state: Agitation.State): Agitation.State = {
    val f = propagatePvToInputPv andThen
      propagateSpToOutputSp
    f(state)
  }
}

object Agitation extends PuzzlePieceFunction {
  type PPState = State

  /**
    * Lenses to edit Agitation.state
    */
  object Lenses {
    private[this] type VVLens[X] = Lens[State, VariableValue[X]]

    /**
     * Path is State.params, then spWithRange, then value; set rebuilds each enclosing case class
     * along that path with copy.
     */
    private[instance] val spLens: VVLens[Double] =
      GenLens[State](_.params) composeLens GenLens[Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value)

    /**
     * Targets the stirrer setpoint written on every advance.
     */
    private[instance] val outputSpLens: VVLens[Double] =
      GenLens[State](_.outputs) composeLens GenLens[Outputs](_.stirrer) composeLens GenLens[Outputs.Stirrer](_.sp)

    /**
     * Reads the process value from the control function, the source for inputs.stirrer.pv.
     */
    private[instance] val pvLens: VVLens[Double] =
      GenLens[State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.pv)

    private[instance] val inputPvLens: VVLens[Double] =
      GenLens[State](_.inputs) composeLens GenLens[Inputs](_.stirrer) composeLens GenLens[Inputs.Stirrer](_.pv)

  }

  case class Inputs(
                     stirrer: Inputs.Stirrer
                   )

  object Inputs {

    case class Stirrer(
                        hardware: VariableValue[Path],
                        pv: VariableValue[Double]
                      )

  }

  case class Outputs(
                      stirrer: Outputs.Stirrer
                    )

  object Outputs {

    case class Stirrer(
                        hardware: VariableValue[Path],
                        actuatorItemName: VariableValue[String],
                        cmd: VariableValue[Cmd.Symbol],
                        sp: VariableValue[Double]
                      )

  }

  case class Settings(
                       sp: Double,
                       selectedMotorType: MotorType.Symbol
                     ) extends PuzzlePieceSettings {
    /**
     * The range only supplies min and max; sp is stored as given and is not clamped. For example,
     * sp 120.0 with the -20.0 to 115.0 range keeps value 120.0 with max 115.0.
     */
    def params(range: ValueRange[Double]) = Params(
      ValueWithRange(
        value = VariableValue[Double](sp)(valueType = ValueType.DoubleValueType),
        min = VariableValue[Double](range.min)(valueType = ValueType.DoubleValueType),
        max = VariableValue[Double](range.max)(valueType = ValueType.DoubleValueType)),
      VariableValue[MotorType.Symbol](selectedMotorType)(valueType = MotorType.ValueType)
    )
  }

  object Settings {
    /**
     * Reads back only the raw setpoint and motor type and drops the range, so Settings(sp, m)
     * turned into params and then into a state comes back as Settings(sp, m).
     */
    def fromState(state: State) = Settings(state.params.spWithRange.value.value, state.params.selectedMotorType.value)
  }

  case class Params(
                     spWithRange: ValueWithRange[VariableValue[Double]],
                     selectedMotorType: VariableValue[MotorType.Symbol]
                   )

  case class State(
                    params: Params,
                    inputs: Inputs,
                    outputs: Outputs,
                    controlFunction: ControlFunctionWithoutSP[Double],
                    functionNode: FunctionNode
                  ) extends PuzzlePieceState

  object State {
    /**
     * Input and output hardware both point at stirrerPath. The input pv starts at 0.0 and the
     * output command starts as Cmd.Nothing. The output setpoint and the control function both
     * start from the params setpoint, so the first advance leaves the output sp unchanged.
     */
    def initial(params: Params, stirrerPath: Path) = {
      val inputs = Inputs(
        Inputs.Stirrer(
          hardware = VariableValue[Path](stirrerPath)(valueType = ValueType.PathValueType),
          pv = InitialVariableValue(0.0)(ValueType.DoubleValueType)
        )
      )
      val outputs = Outputs(
        Outputs.Stirrer(
          hardware = VariableValue[Path](stirrerPath)(valueType = ValueType.PathValueType),
          actuatorItemName = VariableValue[String]("Stirrer")(valueType = ValueType.StringValueType),
          cmd = VariableValue[Cmd.Symbol](Cmd.Nothing)(valueType = Cmd.ValueType),
          sp = params.spWithRange.value
        )
      )
      State(
        params = params,
        inputs = inputs,
        outputs = outputs,
        controlFunction = ControlFunctionWithoutSP.initial(params.spWithRange.value.value)(ValueType.DoubleValueType),
        functionNode = FunctionNode(itemName = AgitationElement.nameAsString)
      )
    }
  }

}
