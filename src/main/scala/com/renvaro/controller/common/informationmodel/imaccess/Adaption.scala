package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality, State}
import monocle.Lens
import monocle.macros.GenLens
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.math.{NumericPrecision, Precision}
import com.renvaro.controller.utils.performance.numord.CustomBasicOps.FractionalInfixOps

/**
  * The Adaption helps to realize automatisms in control programs.
  * These automatisms are mostly about updating variables to new values e.g. measuredValue was modified, thus update oldMeasuredValue as well.
  * The Adaption is a generalization of the intended aim and not bound to concrete data structures as for example the equally named Actions.
  *
  * Terminology:
  *   - Source refers to the remote variables which are used as data input for our automatism.
  *   - Target refers to the remote variables which are affected or modified by our automatism.
  *   - RemoteVariable refers to the remote representation of our state, which is nothing more than a well known set of variables, which have a symbolic mapping to our state-container data structure.
  *   - State refers to the state-container, which contains our state
  *
  * Note: The adaptFct can be used to react on change of source variable.
  *       The "change" part is solely reflected by the adaptFct and not within the sourceLens.
  *
  * Example:
  *
  * RawData:               Raw integer input, has acceptable value range. but is not necessarily the native value range for the control system
  * ScaledData:            The scaled data, which is used by the controller, is scaled to another value range than raw data.
  * AllowedRawDataRange:   restricts the range for raw data from outer system due to hardware restrictions (e.g. raw data comes from a 12 Bit A/D Transducer at most, thus range is capped at 0 to 4095).
  * AllowedScaledDataRange:restricts the range for scaled data to application range. Out of range values may cause unwanted behaviour.
  *
  * Constraints:
  *
  * if(RawData < 0 )                              =>  RawData = 0
  * if(RawData > 4095)                            =>  RawData = 4095.
  * if(ScaledData != f(RawData))                =>  ScaledData = f(RawData)
  * if(ScaledData < minScaledValueRange)        => violation:   Scaled Value out of range, reject further processing (safe fallback value)
  * if(ScaledData > maxScaledValueRange)         => violation:   Scaled Value out of range, reject further processing (safe fallback value)
  *
  *
  * SourceLens:
  *
  * case rawValue =>
  *   Seq(
  *     Variable(RawData)
  *   )
  *
  * TargetLens:
  *
  * case rawValue =>
  *   Seq(
  *     Variable(ScaledData),
  *     Variable(ScaledDataRange_MAX),
  *     Variable(ScaledDataRange_MIN),
  *   )
  *
  * adaptFct:
  *
  * case rawValue =>
  * {
  *   if(RawData < 0 ) RawData = 0
  *   if(RawData > 4095) RawData = 4095
  *
  *   {}
  *   val oldScaledData = ScaledData
  *   val oldScaledDataRange_MAX = ScaledDataRange_MAX
  *   val oldScaledDataRange_MIN = ScaledDataRange_MIN
  *
  *   val newScaledDataRange_MIN = f(ScaledDataRange_MIN)
  *   val newScaledDataRange_MAX = f(ScaledDataRange_MAX)
  *
  *   # all targets have to be updated
  *   val newScaledData = f(RawData)
  *   return {
  *     ScaledData = newScaledData
  *     ScaledDataRange_MIN = newScaledDataRange_MIN
  *     ScaledDataRange_MAX = newScaledDataRange_MAX
  *   }
  * }
  */

trait Adaption[S, A, B] {
  def sourceLens: Lens[S, A]

  def targetLens: Lens[S, B]

  def adaptFct(oldSourceValue: A, newSourceValue: A): B => B

  /**
   * Runs adaptFct only when the source differs between the two states, using plain != equality, so
   * a change in any field of the source (not just its value) triggers it. The result is always
   * built on newState, never on oldState.
   */
  final def apply(oldState: S, newState: S): S = {
    val oldItem = sourceLens.get(oldState)
    val newItem = sourceLens.get(newState)

    if (oldItem != newItem)
      targetLens.modify(adaptFct(oldItem, newItem))(newState)
    else
      newState
  }
}

object Adaption {
  type VV[V] = VariableValue[V]

  /**
    * Adaption to model an automated behaviour of a single recently used history. Old items are evicted FIFO, dropping the oldest entry at first.
    * @param valueLens Lens from S -> VV[V] where to read V's from
    * @param recentlyUsedLens  Lens from S -> VV[Seq[V]] where to write Seq[V]'s to.
    * @param valuePrecision decides whether two values are substantially different
    * @param maxEntries limit of recently used entries
    * @tparam S type of state as seen by user, this is used as input for valueLens and recentlyUsedLens lens.
    * @tparam V value type of the variables
    */
  final class RecentlyUsed[S, V](valueLens: Lens[S, VV[V]], recentlyUsedLens: Lens[S, VV[Seq[V]]], valuePrecision: Precision[V], maxEntries: Int)
    extends Adaption[S, VV[V], VV[Seq[V]]] {

    override def sourceLens: Lens[S, VV[V]] = valueLens

    override def targetLens: Lens[S, VV[Seq[V]]] = recentlyUsedLens

    override def adaptFct(oldVV: VV[V], newVV: VV[V]): VV[Seq[V]] => VV[Seq[V]] = recents => {
      // different detects if the values differ more than precisionRequirements allow
      @inline
      def different(x: V, y: V) = valuePrecision.substantiallyDifferent(x, y)

      // the value has changed compared to precision requirements
      if (different(newVV.value, oldVV.value)) {
        // Prepending the new value and dropping every entry not substantially different from it
        // keeps the history free of near-duplicates. For example, with maxEntries 3, recents [5.0,
        // 2.0, 7.0] and a new value 2.05 that is not substantially different from 2.0, the result
        // is [2.05, 5.0, 7.0].
        recents.copy(
          // value is prepended, filtering out all elements which are not substantially different, then cap it to maxEntries
          // the latter should only trigger directly after when maxEntries was decreased
          value = (newVV.value +: recents.value.filter(different(newVV.value, _))).take(maxEntries),
          timestamp = newVV.timestamp,
          quality = Quality.Good,
          subjectId = SystemSubjectId.default
        )
      } else
      // if we do not update recents we keep them as is
        recents
    }
  }

  // factory for better taste
  object RecentlyUsed {

    def default[S, V](valueLens: Lens[S, VV[V]], recentlyUsedLens: Lens[S, VV[Seq[V]]])(implicit fractional: Fractional[V]): RecentlyUsed[S, V] =
      // Defaults to a precision of one tenth and a history of 10 entries.
      new RecentlyUsed(valueLens, recentlyUsedLens, NumericPrecision(fractional.fromInt(1) / fractional.fromInt(10)), 10)
  }

  // factor out some common types
  type CmdVV = VV[Cmd.Symbol]
  type StateVV = VV[State.Symbol]

  /**
    * Adaption from (CmdVV, StateVV) => (CmdVV, StateVV) models the State, Command Mechanism of State Machines.
    *
    * Note: This relies on the fact that State and Cmd are written and read atomic, don't use this if you have other writers
    */
  final class CmdState[S](stateLens: Lens[S, StateVV], cmdLens: Lens[S, CmdVV])
    extends Adaption[S, (CmdVV, StateVV), (CmdVV, StateVV)] {

    import State._
    import Cmd._
    import com.renvaro.controller.utils.lenses.Implicits.LensOps

    /**
     * A val, so targetLens returns this same zipped lens on every call.
     */
    override val sourceLens: Lens[S, (CmdVV, StateVV)] = cmdLens zip stateLens

    override def targetLens: Lens[S, (CmdVV, StateVV)] = sourceLens

    /**
     * The current target is ignored and only the new source is used, so the result is fully
     * rebuilt from the new command and state on every change of either.
     */
    override def adaptFct(oldSourceValue: (CmdVV, StateVV), newSourceValue: (CmdVV, StateVV)): ((CmdVV, StateVV)) => (CmdVV, StateVV) = _ => {
      val (newCmdVV, newStateVV) = newSourceValue
      val newCmd = newCmdVV.value
      val newState = newStateVV.value

      // Error wins over any command. Start has an effect only from Off and Stop only from On. Any
      // other pair keeps the current state.
      val adaptedNewState: State.Symbol = (newState, newCmd) match {
        case (Error,      _)    => Error
        case (Off,        Start) => On
        case (On,         Stop)  => Off
        case (currState,  _)     => currState
      }

      // The command is reset to Nothing on every run, so each command is consumed once. A change
      // of the state alone also clears a pending command.
      val adaptedNewCmdVV = VariableValue(Cmd.Nothing:Cmd.Symbol)(valueType = implicitly(Cmd.ValueType), subjectId = SystemSubjectId.default)
      // The state's subject id is taken from the command, not from the previous state value.
      val adaptedNewStateVV = VariableValue(adaptedNewState)(valueType = implicitly(State.ValueType), subjectId = newCmdVV.subjectId)

      (adaptedNewCmdVV, adaptedNewStateVV)
    }
  }

  /**
    * Adaption to clear PIDLastTimeNanos, when a given State was passed.
    */
  final class PIDLastTimeStampResetByState[S](stateLens: Lens[S, StateVV], lastTimeNanosOptLens: Lens[S, Option[VV[Long]]])
    extends Adaption[S, StateVV, Option[VV[Long]]] {

    override def sourceLens: Lens[S, StateVV] = stateLens

    override def targetLens: Lens[S, Option[VV[Long]]] = lastTimeNanosOptLens

    override def adaptFct(oldState: StateVV, newState: StateVV): (Option[VV[Long]]) => Option[VV[Long]] = lastTimeNanosOpt => {
      (oldState.value, newState.value) match {
        // Only entering On from Error or Off clears the stored timestamp. Every other transition,
        // including staying On, keeps it.
        case (State.Error | State.Off, State.On) =>
          None

        case (State.On, State.On) =>
          lastTimeNanosOpt

        case _ =>
          lastTimeNanosOpt
      }
    }
  }

  /**
    * Adaption to specify outputBehaviour as function of state, when transitioning from On to Off the controlOutput is set to 0.0
    *
    * @param stateLens the part of the state from which we read the current state
    * @param outputLens the part of the state we adapt to our needs
    * @tparam S the actual state type on which the Adaption is executed
    */
  final class StateToOutput[S](stateLens: Lens[S, StateVV], outputLens: Lens[S, VV[Double]]) extends Adaption[S, StateVV, VV[Double]] {

    override def sourceLens: Lens[S, StateVV] = stateLens

    override def targetLens: Lens[S, VV[Double]] = outputLens

    override def adaptFct(oldState: StateVV, newState: StateVV): (VV[Double]) => VV[Double] = controlOutput => (oldState.value, newState.value) match {
      // Only the On to Off transition zeroes the output. copy keeps its other fields.
      case (State.On, State.Off) => controlOutput.copy(value = 0.0)(ValueType.DoubleValueType)
      case (_, _) => controlOutput
    }
  }

  /**
    * Adaption to reset the command variable to Cmd.Nothing after it was acted upon.
    * Note this implicitly acts upon start and stop commands, as they cause the state to change
    * and starting or stopping can only be done if stopped or started correspondingly
    *
    * @param cmdLens lens to the Cmd
    * @tparam S the actual state type on which the Adaption is executed
    */
  final class ResetCmd[S](cmdLens: Lens[S, CmdVV]) extends Adaption[S, CmdVV, CmdVV] {

    override val sourceLens: Lens[S, CmdVV] = cmdLens

    override def targetLens: Lens[S, CmdVV] = sourceLens

    /**
     * Matches on the new command rather than the current target. Writing Nothing makes the source
     * change again, but that next run hits the Nothing case and returns the value unchanged.
     */
    override def adaptFct(oldCmd: CmdVV, newCmd: CmdVV): (CmdVV) => CmdVV = cmdVV => newCmd.value match {
      case Cmd.Start | Cmd.Stop =>
        // A fresh value is built rather than copied, so only the value, value type and the system
        // subject are set explicitly.
        VariableValue(Cmd.Nothing:Cmd.Symbol)(valueType = implicitly(Cmd.ValueType), subjectId = SystemSubjectId.default) // this might also mean to copy the whole VV but with reset timestamp and new value, but I guess the return val is ok
      case Cmd.Nothing =>
        cmdVV
    }
  }

  /**
    * Adaption to clamp the value into the range given by min and max whenever the range changes.
    * A clamped value gets the quality UncertainEUExceeded.
    *
    * @param valueWithRangeLens lens to the value together with its range
    * @tparam S the actual state type on which the Adaption is executed
    * @tparam V value type of the variables
    */
  final class AutoClamp[S, V](valueWithRangeLens: Lens[S, ValueWithRange[VV[V]]])(implicit ordering: Ordering[V], vvOrdering: Ordering[VV[V]]) extends Adaption[S, (VV[V], VV[V]), VV[V]] {
    private[this] val minLens = valueWithRangeLens composeLens GenLens[ValueWithRange[VV[V]]](_.min)
    private[this] val maxLens = valueWithRangeLens composeLens GenLens[ValueWithRange[VV[V]]](_.max)
    private[this] val valueLens = valueWithRangeLens composeLens GenLens[ValueWithRange[VV[V]]](_.value)

    /**
     * The source is the (min, max) pair, so only a change of the range triggers clamping. A change
     * of the value alone never does.
     */
    override val sourceLens: Lens[S, (VV[V], VV[V])] = UtilityLenses.tupled(minLens, maxLens)

    override val targetLens: Lens[S, VV[V]] = valueLens

    override def adaptFct(oldSourceValue: (VV[V], VV[V]), newSourceValue: (VV[V], VV[V])): (VV[V]) => VV[V] = currentValue => {
      val (newMinVV, newMaxVV) = newSourceValue

      // Example: if the new max is 100 and the current value is 120, the clamped value 100 is
      // written with quality UncertainEUExceeded.
      val newRange = ValueRange(newMinVV.value, newMaxVV.value)

      val newValue = newRange.clamp(currentValue.value)

      if (newValue != currentValue.value)
        // The value is rebuilt rather than copied. Only the new value, the quality and the current
        // value type are passed explicitly.
        VariableValue(newValue, quality = Quality.UncertainEUExceeded)(currentValue.valueType)
      else
        // A value already inside the range keeps its existing quality.
        currentValue
    }
  }
}
