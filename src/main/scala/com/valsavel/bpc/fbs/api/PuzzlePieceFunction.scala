/*
 * Defines the data held by controller function nodes. A node carries a name, an enabled flag and
 * an aggregate alarm state. A control function carries recently used set points, a command, a
 * state and a process value, each wrapped in VariableValue. Monocle lenses let callers update
 * single fields of a control function without mutation, and a helper chooses whether an update
 * runs based on state and process-value quality.
 */
package com.valsavel.bpc.fbs.api

import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.symbollists.{AggregateAlarmState, Cmd, Quality, State}
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, VariableValue}
import monocle.Lens
import monocle.macros.GenLens

private[fbs] trait PuzzlePieceFunction {
  type PPState <: PuzzlePieceState
}

object PuzzlePieceFunction {

  case class FunctionNode(
      itemName: VariableValue[String],
      enabled: VariableValue[Boolean],
      aggregateAlarmState: VariableValue[AggregateAlarmState.Symbol]
  )

  object FunctionNode {
    def apply(itemName: String): FunctionNode =
      // A new node starts disabled, with alarm state Unsupported.
      FunctionNode(VariableValue(itemName), VariableValue(false), VariableValue(AggregateAlarmState.Unsupported))
  }

  case class ControlFunctionWithoutSP[V](
      recentlyUsedSPs: VariableValue[Seq[V]],
      cmd: VariableValue[Cmd.Symbol],
      state: VariableValue[State.Symbol],
      pv: VariableValue[V],
  )

  object ControlFunctionWithoutSP {
    def initial[V: SimpleValueType](sp: V): ControlFunctionWithoutSP[V] = {
      implicit def subject: SubjectId = SystemSubjectId.default

      // The set-point history starts as just sp, and pv starts as an empty VariableValue.
      ControlFunctionWithoutSP(VariableValue(Seq(sp)), VariableValue(Cmd.Nothing), VariableValue(State.Off), VariableValue[V]())
    }

    object Lenses {
      def recentlyUsedSPs[V]: Lens[ControlFunctionWithoutSP[V], VariableValue[Seq[V]]] =
        GenLens[ControlFunctionWithoutSP[V]](_.recentlyUsedSPs)

      def state[V]: Lens[ControlFunctionWithoutSP[V], VariableValue[State.Symbol]] =
        GenLens[ControlFunctionWithoutSP[V]](_.state)

      def cmd[V]: Lens[ControlFunctionWithoutSP[V], VariableValue[Cmd.Symbol]] =
        GenLens[ControlFunctionWithoutSP[V]](_.cmd)

      def pv[V]: Lens[ControlFunctionWithoutSP[V], VariableValue[V]] =
        GenLens[ControlFunctionWithoutSP[V]](_.pv)
    }
  }

  /**
   * Returns identity only when state is On and the pv quality is good; otherwise it returns f. For
   * example, state Off with a good pv yields f.
   */
  def ifStateNotOnOrPVnotGood[A](state: VariableValue[State.Symbol], pv: VariableValue[Double])(f: A => A):A => A = {
    if(state.value == State.On && Quality.QualityClassification(pv.quality).isGood) identity else f
  }

}
