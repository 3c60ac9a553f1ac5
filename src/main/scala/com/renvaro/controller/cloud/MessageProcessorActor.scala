package com.renvaro.controller.cloud

import com.renvaro.controller.cloud.api._
import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.utils.akka.AkkaLogging

import akka.actor.{ Actor, ActorRef, Props, Stash }
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success, Try }

/**
 * Actor responsible for driving the [[api.MessageProcessor]]s. It also controls
 * their processing logic to optimize their execution: i.e., avoiding overlapping
 * executions, queuing compatible messages for batched processing if the processor
 * is busy, etc.
 */
private[cloud] final class MessageProcessorActor(private[this] val serializedMessageReceiver: ActorRef,
                                                 private[this] val eventProcessor:            MessageProcessor[Event],
                                                 private[this] val snapshotProcessor:         Option[MessageProcessor[EAIStatusSnapshot]],
                                                 private[this] val patchProcessor:            Option[MessageProcessor[EAIStatusPatch]],
                                                 private[this] val historyProcessor:          Option[MessageProcessor[EAIHistoryTrackSegments]])
  extends Actor
  with AkkaLogging
  with Stash {
  import MessageProcessorActor._

  /**
   * This keeps the original requester with each frame so batched events are still answered to the
   * right sender.
   */
  private[this] case class PendingEvent(messageFrame: MessageFrame[Event],
                                        sender:       ActorRef)

  /**
   * Processing runs on the global pool, not on the actor's own dispatcher.
   */
  private[this] val computeExecutionContext: ExecutionContext = ExecutionContext.global

  override def receive: Receive = {
    case frame: MessageFrame[_] =>
      handleOne(frame)

    case m @ MessagesBatch(messages) =>
      // we handle a batch just as separate messages here.
      // We will try to batch them again if the respective processor is busy.
      for (message <- messages) {
        // A behavior change takes effect only from the next message, so every entry of this batch
        // still goes through handleOne.
        handleOne(message)
      }

    case m @ NotSerialized(frames) =>
      // we received FROM SELF a list of frames of events that could not be serialized before
      // we assume, they are no longer contiguous (w.r.t. the serialization boundary)
      // the frames send back from self are assumed to be in correct order (in relation with each other)
      ???

  }

  private[this] def processing: Receive = {
    case _: MessageFrame[_] => stash()

    case m @ MessagesBatch(messages) => stash()

    case m @ NotSerialized(frames) =>
      // Unserialized frames go back into the queue and are retried with the next event frame.
      pendingEventMessages.enqueue(frames.map(PendingEvent(_, sender())): _*)

      // TODO: what if this also produces a list of frames that were no longer processable?

      // the message we sent to self with these events was processed (partially?)
      unstashAll()
      // we change behavior back to the normal stuff
      context.become(receive)
  }

  /**
   * Only message handlers change this queue, never the futures, so it needs no locking.
   */
  private[this] val pendingEventMessages = scala.collection.mutable.Queue.empty[PendingEvent]

  private[this] val handleEventFrame: Handler = {
    case m @ EventMessage(eventFrame) =>
      // The frame is queued first and the whole queue then drained, so unserialized events left
      // from earlier runs go out in front of the new one.
      pendingEventMessages.enqueue(PendingEvent(eventFrame, sender()))
      // we try to empty the pendingEventMessages queue
      val pending = pendingEventMessages.dequeueAll(_ => true).toList
      // Each group keeps its original order and is processed with its own sender, so replies reach
      // the actor that asked for them.
      for {
        (sender, pendingEvent) <- pending.groupBy(_.sender)
      } {
        process(pendingEvent.map(_.messageFrame), eventProcessor, sender)
          .foreach(x => self.tell(NotSerialized(x), sender))(context.dispatcher)
      }
      // as we are now processing a list of event-messages, any further message is stashed
      context.become(processing)
  }

  private[this] val handleStatusFrame: Handler = {
    case StatusSnapshotMessage(snapshotFrame) =>
      // sender() is read here on the actor thread. Without a snapshot processor the frame is
      // dropped without a log entry.
      snapshotProcessor.foreach(process(List(snapshotFrame), _, sender()))

    case StatusPatchMessage(patchFrame) =>
      patchProcessor.foreach(process(List(patchFrame), _, sender()))

    // This catch-all works only because handleStatusFrame is last in handleOne. Placed earlier, it
    // would swallow event and history frames.
    case x =>
      logger.warn(s"MessageProcessorActor received unhandled MessageFrame of type '${x.messageType}'. Ignored. The full message was '$x'")
  }

  private[this] val handleHistoryFrame: Handler = {
    case HistorySampleMessage(historyFrame) =>
      historyProcessor.foreach(process(List(historyFrame), _, sender()))
  }

  private[this] val handleOne: Handler =
    handleEventFrame orElse handleHistoryFrame orElse handleStatusFrame

  private[this] def process[T: MessageType](frames:    List[MessageFrame[T]],
                                            processor: MessageProcessor[T],
                                            sender:    ActorRef): Future[List[MessageFrame[T]]] = Future {
    val startTime = System.nanoTime()
    Try {
      processor.processMessages(frames)
    } match {
      case Success(processingResult) =>
        // Integer division truncates, so 2,500,000 ns is logged as 2 ms.
        logger.debug(s"Messages serialized in ${(System.nanoTime() - startTime) / 1000000} milliSec:")

        logger.debug("  Origin:")
        // This guard skips the per-frame matching unless debug logging is on.
        if (logger.isDebugEnabled) {
          for (message <- frames) {
            message match {
              case EventMessage(eventFrame) =>
                logger.debug(s"    EVENT(${eventFrame.data.id}, '${eventFrame.data.message}')")
              case StatusSnapshotMessage(isFrame) =>
                logger.debug(s"    IM(${isFrame.data.incarnationId}, ${isFrame.data.id}, 'snapshot')")
              case StatusPatchMessage(isFrame) =>
                logger.debug(s"    IM(${isFrame.data.incarnationId}, ${isFrame.data.id}, 'patch')")
              case HistorySampleMessage(hFrame) =>
                logger.debug(s"    HISTORY(${hFrame.data.segments.length})")
              case _ =>
            }
          }
        }

        logger.debug("  Serialized:")
        processingResult.serialized.foreach {
          m =>
            {
              logger.debug(s"    ${m.metadataDump}")
              // The captured sender is passed explicitly because sender() must not be read inside
              // a Future.
              serializedMessageReceiver.!(m)(sender)
            }
        }
        processingResult.notSerialized.toList

      // The failed batch is discarded, and the empty result means nothing is queued again.
      case Failure(ex) =>
        logger.error(s"Failed to process '${frames.length}' message frames. The following frames were affected and discarded: $frames", ex)
        List.empty[MessageFrame[T]]
    }
  }(computeExecutionContext)
}

private[cloud] object MessageProcessorActor {

  /**
   * Create a new [[MessageProcessorActor]] Actor
   *
   * @param serializedMessageReceiver
   * The Actor to which this Actor sends the serialized messages.
   *
   * @param eventProcessor
   * The processor that will be used to process the event message payloads.
   *
   */
  private[cloud] def props(serializedMessageReceiver: ActorRef,
                           eventProcessor:            MessageProcessor[Event],
                           snapshotProcessor:         Option[MessageProcessor[EAIStatusSnapshot]]         = None,
                           patchProcessor:            Option[MessageProcessor[EAIStatusPatch]]            = None,
                           historyProcessor:          Option[MessageProcessor[EAIHistoryTrackSegments]]   = None) =
    Props(new MessageProcessorActor(serializedMessageReceiver, eventProcessor, snapshotProcessor, patchProcessor, historyProcessor))

  private type Handler = PartialFunction[MessageFrame[_], Unit]

  /**
   * Messages received by this Actor that come from self after partially/entirely using this actor to serialize pending
   * messages of a certain type. This is used only then a message of that type is pending and is de-queued from pending status.
   *
   */
  case class NotSerialized(frames: List[MessageFrame[Event]])

  /**
   * These extractors match a MessageFrame by its MessageType and expose the typed frame.
   */
  private[cloud] val EventMessage = MessageFrameExtractor[Event](MessageType.Event)
  private[cloud] val StatusSnapshotMessage = MessageFrameExtractor[EAIStatusSnapshot](MessageType.StatusSnapshot)
  private[cloud] val StatusPatchMessage = MessageFrameExtractor[EAIStatusPatch](MessageType.StatusPatch)
  private[cloud] val HistorySampleMessage = MessageFrameExtractor[EAIHistoryTrackSegments](MessageType.HistoryTrackSegments)

}
