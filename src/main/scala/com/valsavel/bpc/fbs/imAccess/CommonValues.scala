/*
 * Holds shared information-model variable definitions, each a Value wrapping VariableMetadata with
 * a description, value type and access flags, for use by function blocks. Two builders turn a
 * Monocle lens into a state type S into lists of Child entries, so that a value and its bounds
 * show up as sibling children, each bound to its own field. pointWithRange builds on
 * valueWithRange, calling it once per axis.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Value
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{AggregateAlarmState, Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.fbs.instance.Cascade.PointWithRange
import com.valsavel.bpc.informationmodel.VariableValueOrdering
import com.valsavel.bpc.symbollists.PumpSymbollists
import monocle.macros.GenLens

object CommonValues {

  /**
   * Writeable, and validated under RejectionPolicy, so it is the one command input here that a
   * client sets.
   */
  val cmd = Value(VariableMetadata[Cmd.Symbol]("The command to start or stop the function. As soon as the command has been " +
    "processed by the underlying hardware, the command value is reset to 'Nothing'", validation = RejectionPolicy, writeable = true)(Cmd.ValueType))

  /**
   * Not persisted immediately, unlike defaults elsewhere, since the state is rewritten as the
   * function runs.
   */
  val state = Value(VariableMetadata[State.Symbol]("The current state of the function.", immediatePersistence = false,
    validation = RejectionPolicy)(State.ValueType))

  val hardware = Value(VariableMetadata[Path]("Path to underlying actuator or sensor")(PathValueType))

  /**
   * The Seq value type is resolved from the SeqValueType context bound on A, so callers choose
   * only the element type and unit.
   */
  def recentlyUsedSPs[A: SeqValueType](eu: EngineeringUnit) = Value(VariableMetadata[Seq[A]]("A list of recently used SP values for this function.", eu, writeable = false))

  val enabled = Value(VariableMetadata[Boolean]("Determines whether or not the function is enabled", writeable = false)(BooleanValueType))

  val itemName = Value(VariableMetadata[String]("Function item name", writeable = false)(StringValueType))

  val aggregateAlarmState = Value(VariableMetadata[AggregateAlarmState.Symbol](
    "Aggregate alarm state, representing the alarm state of the whole subtree below the function", writeable = false)(AggregateAlarmState.ValueType))

  val isCalibrating = Value(VariableMetadata[Boolean]("True if this function has a component that is currently calibrating.",
    writeable = false)(BooleanValueType))

  /**
   * Returns three children in a fixed order: the value under valueName, then its min and max under
   * names from BpcElements. Each child's lens is the caller's lens composed with a field lens, so
   * all three read and write inside the same ValueWithRange in S.
   */
  def valueWithRange[S, A: Ordering](valueName: ChildReference, lens: monocle.Lens[S, ValueWithRange[VariableValue[A]]], metadata: VariableMetadata[A]) = {
    // min and max are neither persisted immediately, writeable nor recorded in the history
    val rangeMeta = VariableMetadata[A](metadata.description, metadata.eu, metadata.constraint, metadata.delta,
      metadata.fractionalDigits, false, metadata.validation, false, WithoutHistory, None)(metadata.valueType)

    // Brings an Ordering over VariableValue[A], derived from the Ordering on A, into implicit
    // scope for the children built below.
    implicit val vvOrdering = VariableValueOrdering[A]

    Seq(
      Child(valueName, lens composeLens GenLens[ValueWithRange[VariableValue[A]]](_.value), Value(metadata)),
      Child(BpcElements.minElement(valueName), lens composeLens GenLens[ValueWithRange[VariableValue[A]]](_.min),
        Value(rangeMeta.withParams(description = "Minimum of " + rangeMeta.description))),
      Child(BpcElements.maxElement(valueName), lens composeLens GenLens[ValueWithRange[VariableValue[A]]](_.max),
        Value(rangeMeta.withParams(description = "Maximum of " + rangeMeta.description)))
    )
  }

  def pointWithRange[S, A: Ordering](pointIndex: Int, lens: monocle.Lens[S, PointWithRange[VariableValue[A]]],
                                     metadataX: VariableMetadata[A], metadataY: VariableMetadata[A]) = {
    implicit val vvOrdering = VariableValueOrdering[A]

    // For pointIndex 2, the children are X2 with its min and max, followed by the Y2 set, six in
    // all, and x comes first.
    val xValues = CommonValues.valueWithRange(ChildReference(s"X$pointIndex"), lens composeLens GenLens[PointWithRange[VariableValue[A]]](_.x), metadataX)

    val yValues = CommonValues.valueWithRange(ChildReference(s"Y$pointIndex"), lens composeLens GenLens[PointWithRange[VariableValue[A]]](_.y), metadataY)

    xValues ++ yValues
  }

  /**
   * Uses the pump symbol list rather than the generic State, for calibration and priming phases.
   */
  val pumpCalibrationAndPrimingState = Value(VariableMetadata[PumpSymbollists.State.Symbol](
    "Calibration/priming specific state")(PumpSymbollists.State.ValueType))
}
