/*
 * Subscribes, through the information-model actor, to a boolean calibrating flag under each
 * configured function path. It waits until every path has answered with a value or a not-found
 * reply, then writes the logical OR of the known flags to one target path. After that it keeps the
 * flag map and rewrites the OR whenever a flag really changes. All state lives in the Receive
 * closures swapped with context.become.
 */
package com.valsavel.bpc.process

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.ExtensionsElement
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.valsavel.bpc.process.CalibrationStateAggregator.Params
import com.valsavel.bpc.realm.BpcDeviceRealm._

/**
  * Aggregates calibration states of devices into global calibration state
  */
class CalibrationStateAggregator(params: Params) extends Actor with AkkaLogging {
  /**
   * Converting to a Set drops duplicate function paths, so each path is waited for exactly once.
   */
  private[this] val IsCalibratingPaths = params.functionPaths.map(_ / ExtensionsElement / FBS.FunctionBlockElement / FBS.IsCalibratingElement).to[Set]
  private[this] val TargetPath = params.processRunPath / FBS.IsCalibratingElement

  /**
   * This behaviour is replaced during construction by subscribeAll, so it never handles a message.
   */
  def receive: Receive = Map.empty

  locally {
    subscribeAll()
  }

  private[this] def subscribeAll(): Unit = {
    // Collects the initial state of every subscribed path before switching to observing
    def subscribing(pending: Set[Path], accumulatedSubscriptions: Map[Path, Boolean]): Receive = {
      def continueOrStartObserving(pending: Set[Path], subscribed: Path, subscriptions: Map[Path, Boolean]): Unit = {
        // A path that replied PathNotFound is removed from pending but gets no map entry, so it
        // counts as not calibrating.
        val newPending = pending - subscribed
        if (newPending.isEmpty) {
          aggregateAndWrite(subscriptions)
          context.become(observing(subscriptions))
        } else {
          context.become(subscribing(newPending, subscriptions))
        }
      }
      {
        case PathNotFound(subscribed, _, _) =>
          continueOrStartObserving(pending, subscribed, accumulatedSubscriptions)
        case Changed(subscribed, _, ValueOnly(BooleanValueType(currentState))) =>
          val newAcc = accumulatedSubscriptions + (subscribed -> currentState)
          continueOrStartObserving(pending, subscribed, newAcc)
      }
    }

    // Replies are only processed after the constructor returns, so switching behaviour after
    // sending the subscriptions loses none.
    IsCalibratingPaths.foreach(subscribe)
    context.become(subscribing(IsCalibratingPaths, Map.empty))
  }

  private[this] def observing(calibrationStates: Map[Path, Boolean]): Receive = {
    // Only real transitions with a known old value match; repeated or first-time values are
    // ignored. For example, with {A→false, B→true}, B turning false writes false.
    case Changed(subscribed, Some(ValueOnly(BooleanValueType(oldState))), ValueOnly(BooleanValueType(newState))) if oldState != newState =>
      val newStates = calibrationStates.updated(subscribed, newState)
      aggregateAndWrite(newStates)
      context.become(observing(newStates))
  }

  private[this] def aggregateAndWrite(calibrationStates: Map[Path, Boolean]): Unit = {
    // An empty map gives false.
    val aggregated = calibrationStates.values.exists(identity)
    params.informationModelRoot ! AddressedV2(TargetPath, SessionData.defaultSystem, Write(VariableValue(aggregated)))
  }

  private[this] def subscribe(path: Path): Unit = {
    params.informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Subscribe())
  }
}

object CalibrationStateAggregator {

  def props(params: Params): Props = {
    Props(new CalibrationStateAggregator(params))
  }

  case class Params(informationModelRoot: ActorRef, functionPaths: Seq[Path], processRunPath: Path) {
    def props: Props = CalibrationStateAggregator.props(this)
  }
}
