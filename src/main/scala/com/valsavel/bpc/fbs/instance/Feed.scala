/*
 * Implements a pump feed function block that each advance copies the control function's process
 * value into the pump input `fpv`, then copies the setpoint parameter into the pump output `fsp`.
 * `Lenses` give the block direct paths into the nested immutable `State`, and `advance` chains two
 * lens updates built on them. An `Adaption` forces the control function's state to `Off` whenever
 * the pump's calibration-and-priming state is not `Idle`. `State.initial` assembles the starting
 * state, and `Settings` converts between a plain setpoint and the ranged `Params`.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.{Adaption, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.informationmodel.VariableValueOrdering.double
import com.valsavel.bpc.symbollists.PumpSymbollists
import monocle.macros.GenLens

final class Feed extends FunctionBlock[Feed.State] {

  import Feed.Lenses._

  type PPState = Feed.State

  /**
   * `tNanos` is not used. The two steps write different fields and neither reads what the other
   * writes, so their order does not change the result.
   */
  override def advance(tNanos: Nanos)(state: Feed.State): Feed.State = {
    (propagatePvToInputFpv andThen propagateSpToOutputFsp)(state)
  }

  private[this] type Fct = PPState => PPState
  /**
   * Reads and writes the same state `s`, so `fsp` receives only the parameter's `value`, without
   * its min and max.
   */
  private[this] val propagateSpToOutputFsp: Fct = s => outputFspLens.set(spLens.get(s))(s)
  private[this] val propagatePvToInputFpv: Fct = s => inputFpvLens.set(pvLens.get(s))(s)

}

object Feed extends PuzzlePieceFunction {

  /**
   * Only `newSourceValue` is checked and `oldSourceValue` is ignored, so the result depends only
   * on the pump state now reached.
   */
  def stateOffWhenCalibratingOrPrimingAdaption: Adaption[Feed.State, VariableValue[PumpSymbollists.State.Symbol], VariableValue[symbollists.State.Symbol]] = new Adaption[Feed.State, VariableValue[PumpSymbollists.State.Symbol], VariableValue[symbollists.State.Symbol]] {

    override def sourceLens = GenLens[Feed.State](_.outputs) composeLens GenLens[Outputs](_.pump) composeLens GenLens[Outputs.Pump](_.pumpCalibrationAndPrimingState)

    override def targetLens = GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state)

    override def adaptFct(oldSourceValue: VariableValue[PumpSymbollists.State.Symbol], newSourceValue: VariableValue[PumpSymbollists.State.Symbol]): VariableValue[symbollists.State.Symbol] => VariableValue[symbollists.State.Symbol] = oldTargetValue =>
      newSourceValue.value match {
        case PumpSymbollists.State.Idle => oldTargetValue
        // `map` replaces the value with `Off` and keeps the target's own subject id. Every
        // non-`Idle` pump state, such as calibrating, gives the same `Off`.
        case _ => oldTargetValue.map(_ => symbollists.State.Off)(symbollists.State.ValueType, oldTargetValue.subjectIdImplicit)
      }

  }

  object Lenses {
    private[this] type StateLens[B] = monocle.Lens[Feed.State, B]
    private[this] type VV[X] = VariableValue[X]

    /**
     * Reaches the `value` inside `ValueWithRange`, so setting through this lens leaves min and max
     * unchanged.
     */
    private[instance] val spLens: StateLens[VV[Double]] = GenLens[Feed.State](_.params) composeLens GenLens[Params](_.spWithRange) composeLens GenLens[ValueWithRange[VV[Double]]](_.value)

    private[instance] val outputFspLens: StateLens[VV[Double]] = GenLens[Feed.State](_.outputs) composeLens GenLens[Outputs](_.pump) composeLens GenLens[Outputs.Pump](_.fsp)

    private[instance] val pvLens: StateLens[VV[Double]] = GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.pv)

    private[instance] val inputFpvLens: StateLens[VV[Double]] = GenLens[Feed.State](_.inputs) composeLens GenLens[Inputs](_.pump) composeLens GenLens[Inputs.Pump](_.fpv)

  }

  case class Inputs(pump: Inputs.Pump)

  object Inputs {

    case class Pump(hardware: VariableValue[Path], fpv: VariableValue[Double])

  }

  case class Outputs(pump: Outputs.Pump)

  object Outputs {

    case class Pump(hardware: VariableValue[Path], actuatorItemName: VariableValue[String], fsp: VariableValue[Double], cmd: VariableValue[Cmd.Symbol], pumpCalibrationAndPrimingState: VariableValue[PumpSymbollists.State.Symbol])

  }

  case class Params(spWithRange: ValueWithRange[VariableValue[Double]])

  case class Settings(sp: Double) extends PuzzlePieceSettings {

    /**
     * For example, `sp = 5` with a range of 0 to 10 gives value 5, min 0 and max 10. `sp` is not
     * clamped, so a value outside the range is stored as given.
     */
    def params(range: ValueRange[Double]): Params = {
      Params(ValueWithRange(value = VariableValue(sp), min = VariableValue(range.min), max = VariableValue(range.max)))
    }
  }

  object Settings {
    /**
     * Keeps only the setpoint value, so the range does not survive a round trip through `params`.
     */
    def fromState(state: State): Settings = {
      Settings(state.params.spWithRange.value.value)
    }
  }

  case class State(params: Params, inputs: Inputs, outputs: Outputs, controlFunction: ControlFunctionWithoutSP[Double], functionNode: FunctionNode) extends PuzzlePieceState

  object State {

    /**
     * Input and output `hardware` both get `pumpPath`. `fpv` starts as an initial 0.0, and `fsp`
     * starts equal to the setpoint. The command starts as `Cmd.Nothing` and the pump state as
     * `Idle`. The item name is "Pump " plus the classifier, so "A" gives "Pump A". The control
     * function is seeded with the same setpoint.
     */
    def initial(pumpPath: Path, params: Params, itemName: String, pumpClassifier: String): Feed.State = {
      new State(params = params,
        inputs = Inputs(Inputs.Pump(VariableValue(pumpPath), InitialVariableValue(0.0)(ValueType.DoubleValueType))),
        outputs = Outputs(Outputs.Pump(VariableValue(pumpPath), VariableValue(s"Pump $pumpClassifier"), params.spWithRange.value, VariableValue(Cmd.Nothing)(valueType = Cmd.ValueType), InitialVariableValue(PumpSymbollists.State.Idle)(PumpSymbollists.State.ValueType))),
        controlFunction = ControlFunctionWithoutSP.initial(params.spWithRange.value.value)(ValueType.DoubleValueType),
        functionNode = FunctionNode(itemName))
    }

  }

}
