/*
 * The actor subscribes to paths that already hold aggregate alarm states, plus other symbol-list
 * paths that each have a conversion. Whenever those bound values change, it writes the highest
 * resulting aggregate alarm state to the AggregateAlarmState element resolved from basePath. The
 * companion builds Props and supplies the conversion helpers. conversionsByPath is used twice: to
 * choose the value type of each subscription and to translate incoming symbols. Because preStart
 * initializes bindings with writeOutputs = false, nothing is written until a subscribed value
 * changes.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.{AggregateAlarmState, Alarm, Quality}
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, SymbolListValueType, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}

import scala.collection.breakOut
import scala.math.Ordering.Implicits._

object AggregateAlarmStateLogicActor {

  def props(informationModelRoot: ActorRef,
            basePath: Path,
            aggregateAlarmStatePaths: Seq[Path] = Seq.empty,
            conversionsByPath: Map[Path, AggregateAlarmStateConversion[_]] = Map.empty) =
    Props(new AggregateAlarmStateLogicActor(informationModelRoot: ActorRef, basePath, aggregateAlarmStatePaths, conversionsByPath))

  /**
   * The implicit valueType doubles as an extractor. A symbol of the expected list is narrowed and
   * passed to conversion, and any other symbol throws IllegalArgumentException.
   */
  case class AggregateAlarmStateConversion[A <: SymbolList#Symbol](conversion: A => AggregateAlarmState.Symbol)(implicit val valueType: ValueType[A]) {
    def anyToAggregateAlarmState(symbol: SymbolList#Symbol): AggregateAlarmState.Symbol = {
      symbol match {
        case valueType(expectedSymbol) => conversion(expectedSymbol)
        case _ => throw new IllegalArgumentException(s"Incoming symbol has wrong type. Expected: $valueType but got $symbol")
      }
    }
  }
  /**
   * Both bounds collapse to one level, so WarnLow and WarnHigh each yield Warn. Any state not
   * listed falls through to Unsupported rather than failing.
   */
  def toAggregateAlarmState(alarmState: Alarm.State.Symbol): AggregateAlarmState.Symbol = {
    import Alarm.State._
    alarmState match {
      case Idle => AggregateAlarmState.Idle
      case WarnLow | WarnHigh => AggregateAlarmState.Warn
      case AlarmLow | AlarmHigh => AggregateAlarmState.Alarm
      case _ => AggregateAlarmState.Unsupported
    }
  }

  /** Alias for the common scenario where we only want to deal with some SymbolLists. */
  def widenToAggregateAlarmState(pf: PartialFunction[SymbolList#Symbol, AggregateAlarmState.Symbol]): SymbolList#Symbol => AggregateAlarmState.Symbol = {
    // A symbol outside pf's domain throws IllegalArgumentException when the returned function is
    // applied, not when it is built.
    symbol => pf.applyOrElse(symbol, (s: SymbolList#Symbol) => throw new IllegalArgumentException(s"Unsupported symbol: $s"))
  }
}

/**
 * Determines the value of the AggregateAlarmState of the Function by combining multiple Alarms / other sources.
 *
 * Doesn't generate initial write with values from related Alarms.
 */
class AggregateAlarmStateLogicActor private[alarm](val informationModelRoot: ActorRef,
                                                   val basePath: Path,
                                                   aggregateAlarmStatePaths: Seq[Path] = Seq.empty,
                                                   conversionsByPath: Map[Path, AggregateAlarmStateLogicActor.AggregateAlarmStateConversion[_]]
                                                   /* Any additional paths to convert with their conversion logic. */)
  extends InboundVariablesActorWithLifeCycle with AkkaLogging with PathResolving {

  val includeOwnChanges = false

  private[this] val AggregateAlarmStatePath = resolvePath(FunctionSubElements.AggregateAlarmStateElement)
  /**
   * Aggregate paths are bound with AggregateAlarmState's value type, and conversion paths with
   * their conversion's own valueType. Both are bound through OptionalBoundVariable on their
   * canonicalized paths.
   */
  private[this] val subscriptionBVs: Seq[OptionalBoundVariable[_]] =
    aggregateAlarmStatePaths.map(path => OptionalBoundVariable(path.canonicalized)(AggregateAlarmState.ValueType)) ++
      conversionsByPath.map { case (path, conv) => OptionalBoundVariable(path.canonicalized)(conv.valueType) }

  override protected val initialBoundVariables: Seq[VariableWithBinding[_]] = subscriptionBVs
  override def preStart() = initializeBindings(writeOutputs = false)

  override def receive = receiveBoundVariable

  override protected def onBoundVariablesChanged() = {
    // The split is by membership in aggregateAlarmStatePaths, and everything else is treated as a
    // conversion source.
    val (aas, oas) = subscriptionBVs.partition(bv => aggregateAlarmStatePaths.contains(bv.path))

    val aggAlarmStates: Map[CanonicalPath, AggregateAlarmState.Symbol] = aas.collect {
      // Sources with no value or still in BadWaitingForInitialData are left out, not counted as
      // Idle. The following .get cannot be reached with None because exists has already confirmed
      // a value.
      case bv if option(bv).exists(_.quality != Quality.BadWaitingForInitialData) =>
        bv.path -> option(bv).map(_.cast(AggregateAlarmState.ValueType).value).get
    }(breakOut)
    val otherAlarmStates: Map[CanonicalPath, SymbolList#Symbol] = oas.collect {
      // Only values whose type is a SymbolListValueType are kept and cast to that type before
      // conversion.
      case bv@OptionalBoundValue(path, Some(value), valueType: SymbolListValueType[_])
        if option(bv).exists(_.quality != Quality.BadWaitingForInitialData) => path -> valueType.cast(value, valueType)
    }(breakOut)

    // When no source has usable data yet, no write is sent, so the target keeps whatever value it
    // had.
    if (aggAlarmStates.nonEmpty || otherAlarmStates.nonEmpty) {
      val newAggAlarmState = aggregateAlarmStateFromOthers(aggAlarmStates, otherAlarmStates)
      informationModelRoot !<- AddressedV2(
        AggregateAlarmStatePath,
        SessionData.defaultSystem,
        Write(VariableValue(newAggAlarmState)(valueType = AggregateAlarmState.ValueType)))
    }

    super.onBoundVariablesChanged()
  }

  /** Combines the converted other states and the aggregate states into the highest aggregate alarm state. */
  def aggregateAlarmStateFromOthers(aggregateAlarmStates: Map[CanonicalPath, AggregateAlarmState.Symbol],
                                    otherAlarmStates: Map[CanonicalPath, SymbolList#Symbol]):
  // The fold starts at Idle, so with one Idle source, or empty inputs, the result is Idle.
  // Converted states and the aggregate states are compared together, and max follows
  // AggregateAlarmState's Ordering brought in through Ordering.Implicits. conversionsByPath(path)
  // is looked up by the canonical path key, so that key must be present in the map.
  AggregateAlarmState.Symbol = {
    (otherAlarmStates.map { case (path, otherAlarmState) => conversionsByPath(path).anyToAggregateAlarmState(otherAlarmState) } ++ aggregateAlarmStates.values)
      .fold(AggregateAlarmState.Idle) { _ max _ }
  }
}
