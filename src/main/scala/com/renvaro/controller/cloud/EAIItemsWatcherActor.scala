package com.renvaro.controller.cloud

import java.util.concurrent.TimeUnit

import akka.actor._
import akka.pattern.pipe
import com.renvaro.controller.cloud.api._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements.{IncarnationIdElement, NetworkElement}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.ExtensionsElement
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, Read, ReadResponse, SessionData, Subscribe, Unsubscribe, Write}
import com.renvaro.controller.common.informationmodel.structure._
import org.joda.time.{Duration, Instant}
import com.renvaro.controller.common.informationmodel.constants.NetworkElements._
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements._
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{ActorSystemNamespacedConfigComponent, AkkaLogging}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.language.postfixOps


/**
 *
 * Watchdog for the controller information model. Collect all information model items and send it to the receiver.
 *
 * The data-collection starts when the actor receives a [[Changed]]-message for the update interval path.
 *
 * @param informationModelRoot reference to the information model
 * @param receiver receiver for the messages of this actor
 * @param filter filter for the result
 * @param cloudRootPath root path of the cloud configuration
 */
final private[cloud] class EAIItemsWatcherActor(informationModelRoot: ActorRef,
                                                receiver: ActorRef,
                                                filter: CanonicalPath => Boolean,
                                                cloudRootPath: Path = NetworkElement/RemoteAccessElement/ExtensionsElement/CloudElement)
  extends Actor
  with InformationmodelConfigComponent
  with ActorSystemNamespacedConfigComponent
  with AkkaLogging {

  import EAIItemsWatcherActor.Tick

  object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

  implicit val ec: ExecutionContext = context.system.dispatcher

  private[this] var tickerTimeout = 5 seconds // default value - read from information model
  private[this] var fullUpdateInterval = Duration.standardMinutes(2) // default value - read from information model
  /**
   * Computed once from the 5 s default, so the retry delay stays 10 s even when the update
   * interval later changes.
   */
  private[this] val retryTickerTimeout = tickerTimeout * 2
  private[this] var lastFullUpdate = Instant.now()

  /** the last send information model */
  private[this] var prevSnapshot: Option[ItemNode] = None
  /** current message sequence number */
  private[this] var sequenceId: Int = 0
  /** incarnation id of this controller */
  private[this] var incarnationId: String = _

  // paths to the used folders/variables in the information model:
  private[this] val SequenceNumberPath = cloudRootPath / SequenceNumberElement
  private[this] val UpdateIntervalPath = cloudRootPath / UpdateIntervalElement
  private[this] val FullUpdateIntervalPath = cloudRootPath / FullUpdateIntervalElement
  private[this] val IncarnationIdPath = IncarnationIdElement.toPath

  /**
   * the actual timer for the next data collection
   */
  private[this] var nextScheduledTick: Option[Cancellable] = None

  override def preStart() = {
    logger.debug(s"Start the information model transfer to the cloud with schedule $tickerTimeout.")
    // read the sequence-number to be able to continue the message-sequence after an actor-restart
    informationModelRoot ! AddressedV2(SequenceNumberPath, SessionData.defaultSystem, Read)
  }

  /**
   * Configuration messages are matched before the collection logic.
   */
  def receive = configReceive orElse logicReceive

  private[this] def configReceive: Receive = {
    case Changed(FullUpdateIntervalPath, _, ValueOnly(interval: Duration)) =>
      fullUpdateInterval = interval

    case Changed(UpdateIntervalPath, _, ValueOnly(interval: Duration)) =>
      // Converts the Joda duration to milliseconds, for example 30000 ms for 30 s. Each change
      // reschedules, cancelling the pending tick, and the first change starts the collection
      // cycle.
      tickerTimeout = new FiniteDuration(interval.getMillis, TimeUnit.MILLISECONDS)
      scheduleNextTick()

    // Startup chain: the sequence number is read, then the incarnation id is subscribed, then the
    // intervals, and then the first tick runs.
    case ReadResponse(_, ValueOnly(seqN: Int)) =>
      sequenceId = seqN
      informationModelRoot ! AddressedV2(IncarnationIdPath, SessionData.defaultSystem, Subscribe())

    // Only a good-quality, non-empty id is accepted; anything else leaves the subscription open
    // and waits for the next change. The interval subscriptions are made only after the id is set,
    // so no tick can run and send a message without an incarnation id.
    case Changed(IncarnationIdPath, _, value@ValueOnly(s: String)) if value.quality.isGood && s.nonEmpty =>
      informationModelRoot ! AddressedV2(IncarnationIdPath, SessionData.defaultSystem, Unsubscribe)
      incarnationId = s
      informationModelRoot ! AddressedV2(UpdateIntervalPath, SessionData.defaultSystem, Subscribe())
      informationModelRoot ! AddressedV2(FullUpdateIntervalPath, SessionData.defaultSystem, Subscribe())
  }

  private[this] def logicReceive: Receive = {
    // regular collect and send data
    case Tick =>
      val startTime = System.nanoTime()
      // The walk runs asynchronously. Piping the result to self keeps all state changes on the
      // actor's thread, and a failed walk arrives as Status.Failure.
      val itemFuture = IMStructureWalker.fDeepDomainInfo(Path.empty, informationModelRoot, pathPermittedCheck = filter)(ec, informationmodelConfig.timeout.informationModelAsk)

      // log the needed time:
      itemFuture.foreach { _ =>
        // Nanoseconds to milliseconds, for example 250000000 ns becomes 250 ms.
        logger.debug(s"Information model snapshot created in ${(System.nanoTime() - startTime) / 1000000} milliSec.")
      }
      itemFuture pipeTo self

    case Status.Failure(ex) =>
      logger.warn(s"Failure by information model snapshot read! Retry in $retryTickerTimeout", ex)
      nextScheduledTick = Some(context.system.scheduler.scheduleOnce(retryTickerTimeout, self, Tick))

    // send the result
    case snapshot: ItemNode =>
      // A full snapshot is sent when there is no previous snapshot or the full-update interval has
      // run out. For example, with the last full update at 12:00:00 and a 2-minute interval, a
      // patch is sent at 12:01:59 and a full snapshot from 12:02:00 on, because isAfter is false
      // when the times are equal.
      val message = prevSnapshot.filter(_ => lastFullUpdate.plus(fullUpdateInterval).isAfter(Instant.now())).fold {
        // send a full snapshot
        lastFullUpdate = Instant.now()
        Message[EAIStatusData](EAIStatusSnapshot(sequenceId, incarnationId, snapshot))(MessageType.StatusSnapshot)
      } { prev =>
        // send only changes
        Message(EAIStatusPatch(sequenceId, incarnationId, snapshot, prev))(MessageType.StatusPatch)
      }

      receiver ! message

      logger.debug(s"Information model ${if (prevSnapshot.isDefined) "patch" else "snapshot"} N$sequenceId ready serialization.")

      // Stored only after the message is built, so the next patch is diffed against what was
      // actually sent.
      prevSnapshot = Some(snapshot)
      // The sequence number is incremented after sending, so each message carries the current
      // value. It is written back because preStart reads it to continue the sequence after a
      // restart.
      sequenceId += 1
      // write back the updated sequence-number to the information model
      informationModelRoot ! AddressedV2(SequenceNumberPath, SessionData.defaultSystem, Write(VariableValue(sequenceId)(ValueType.IntValueType, SessionData.defaultSystem.subjectId)))
      // schedule the next collection
      scheduleNextTick()
  }

  /**
   * helper function for plan the next tick
   */
  private[this] def scheduleNextTick() = {
    // cancel any scheduled tick
    nextScheduledTick.foreach(_.cancel())
    // schedule the next tick
    nextScheduledTick = Some(context.system.scheduler.scheduleOnce(tickerTimeout, self, Tick))
  }

  /**
   * log the end of the information model transfer.
   */
  override def postStop() = {
    nextScheduledTick.foreach(_.cancel())
    super.postStop()
    logger.debug("Stop the information model transfer to the cloud.")
  }
}


private[cloud] object EAIItemsWatcherActor {

  /** tick-event by regular data-collection and send */
  private object Tick

  /** the actor name */
  val Name = "EAIItemsWatcher"

  /**
   * create a new actor-creator for the EAIItemsWatcher-Actor.
   * @param informationModelRoot reference to the information model
   * @param receiver receiver for the messages of this actor
   * @param filter filter for the result
   * @param cloudRootPath root path of the cloud configuration
   * @return properties for the new actor
   */
  def props(informationModelRoot: ActorRef,
            receiver: ActorRef,
            filter: CanonicalPath => Boolean = _ => true,
            cloudRootPath: Path = NetworkElement/RemoteAccessElement/ExtensionsElement/CloudElement) =
    Props(new EAIItemsWatcherActor(informationModelRoot, receiver, filter, cloudRootPath))
}
