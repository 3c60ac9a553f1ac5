/*
 * Wraps a cloud connection in an Akka FSM actor that sends outgoing serialized messages, queues
 * them while the link is unavailable or the cloud asks to retry later, and reopens the connection
 * after a capped, jittered backoff. The connection reports status changes to this actor, which
 * moves between Connecting, Online, PostponeMessages and Offline. Send results come back to the
 * actor as messages carrying the original sender. Queued messages live in Data.Messages and, on
 * reaching Online, are resent through self as one batch per sender so that the Online handlers
 * send them. Incoming frames go to a child processor actor; state changes, send successes and
 * property changes go to the optional observer.
 */
package com.renvaro.controller.cloud

import akka.Done
import akka.actor.{ActorRef, Cancellable, FSM, Props}
import com.renvaro.controller.cloud.CloudConnectionAdapter.Data.PostponedMessage
import com.renvaro.controller.cloud.CloudConnectionAdapter._
import com.renvaro.controller.cloud.api.CloudConnection.{ConnectionStatus, SendResponse}
import com.renvaro.controller.cloud.api.property.{DesiredProperty, DevicePropertyChanged}
import com.renvaro.controller.cloud.api.{CloudConnection, CloudConnectionFactory, MessageFrame}
import com.renvaro.controller.cloud.api._
import com.renvaro.controller.utils.akka.AkkaLogging

import scala.util.{Failure, Success, Try}
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.collection.immutable.Queue

object CloudConnectionAdapter {

  /**
    * Creates actor's props.
    *
    * Cloud connection adapter is responsible for handling outgoing messages to the connected Cloud directly using given
    * Cloud connection. Given MessagesProcessor defines how incoming messages should be handled.
    *
    * @param connectionProperties - Cloud connection properties.
    * @param connectionFactory - Cloud connection factory.
    * @param messagesProcessorPropsFactory - actor's properties which handles incoming messages from the Cloud.
    * @param connectionObserver - an optional actor to observe the Cloud status changes / events.
    * @tparam C - target Cloud connection type.
    * @return cloud connection adapter actor's properties
    */
  def props[C <: CloudConnection](connectionProperties: C#ConnProp, connectionFactory: CloudConnectionFactory[C],
                                  messagesProcessorPropsFactory: ActorRef => Props, connectionObserver: Option[ActorRef] = None): Props =
    Props(new CloudConnectionAdapter(connectionProperties, connectionFactory, messagesProcessorPropsFactory, connectionObserver))

  /**
   * One generator shared by every adapter in the JVM, used only for the backoff jitter.
   */
  private[this] val random = new scala.util.Random
  private[this] val deltaBackoff = 100 //milliseconds
  private[this] val minBackoff = 3000 //milliseconds
  private[this] val maxBackoff = 10000 //milliseconds

  /**
   * The delay for attempt n is 3000 ms plus (2^n − 1) times a random step of 80–119 ms, capped at
   * 10000 ms. For example, n = 1 gives 3080–3119 ms and n = 2 gives 3240–3357 ms. From n = 7 on
   * (127 × 80 = 10160) the result is always the cap.
   */
  protected[cloud] def nextConnectionRetryTimeout(currentRetryCount: Long) = {
    val deltaBackoffLowBound = (deltaBackoff * 0.8).toInt
    val deltaBackoffUpperBound = (deltaBackoff * 1.2).toInt
    // nextInt(40) yields 0–39, so once the low bound is added the step is 80–119 ms, because the
    // upper bound is exclusive.
    val randomDeltaBackOff = random.nextInt(deltaBackoffUpperBound - deltaBackoffLowBound)
    val exponentialBackOffWithJitter = ((Math.pow(2, currentRetryCount) - 1.0) * (randomDeltaBackOff + deltaBackoffLowBound)).toInt

    val milliseconds = minBackoff + exponentialBackOffWithJitter
    // For very large counts the double product saturates at Int.MaxValue when converted, and
    // adding 3000 wraps to a negative Int; this branch maps that case to the cap.
    if (milliseconds < 0) {
      new FiniteDuration(maxBackoff, MILLISECONDS)
    } else new FiniteDuration(Math.min(minBackoff + exponentialBackOffWithJitter, maxBackoff), MILLISECONDS)
  }

  /**
   * A self-addressed tick scheduled by fireConnectionRetry; only the Offline state acts on it.
   */
  protected[cloud] object RetryConnect

  /**
   * Used as the PostponeMessages state timeout; once it expires the queue is flushed and the actor
   * returns to Online.
   */
  protected[cloud] val SendRetryTimeout: FiniteDuration = 2 seconds
  protected[cloud] val RetryQueueLimit: Int = 10

  sealed trait Data

  object Data {

    /**
     * Keeps the requester next to its message, so the resend, and any Done reply that follows, go
     * to that requester and not to this actor.
     */
    case class PostponedMessage[T](serializedMessage: SerializedMessage[T], sender: ActorRef)

    /**
     * Defaults to 2 because the first retry after entering Offline is scheduled by onTransition
     * with count 1. Each failed reopen then uses this count and increments it. Every freshly built
     * Data.Messages resets it to 2.
     */
    case class Messages(postponedMessages: Queue[PostponedMessage[_]] = Queue.empty,
                        reconnectionAttemptCount: Int = 2) extends Data {
      /**
       * True at 10 or more entries; for example, 9 queued plus one new message gives 10 and
       * triggers an early flush.
       */
      val isOverLimit: Boolean = postponedMessages.size >= RetryQueueLimit
    }

  }

  sealed trait CloudConnectionState

  object CloudConnectionState {
    case object Connecting extends CloudConnectionState

    case object Online extends CloudConnectionState

    case object PostponeMessages extends CloudConnectionState

    case object Offline extends CloudConnectionState

  }

}

/**
  * Cloud connection adapter is responsible for handling outgoing messages to the connected Cloud directly using given
  * Cloud connection. Given MessagesProcessor defines how incoming messages should be handled.
  *
  * @param connectionProperties  - Cloud connection properties.
  * @param connectionFactory     - Cloud connection factory.
  * @param messagesProcessorFactory - actor's factory which handles incoming messages from the Cloud.
  * @param connectionObserver    - an optional actor to observe the Cloud status changes / events.
  * @tparam C - target Cloud connection type.
  */
final class CloudConnectionAdapter[C <: CloudConnection] private[cloud] (connectionProperties: C#ConnProp,
                                                                         connectionFactory: CloudConnectionFactory[C],
                                                                         messagesProcessorFactory: ActorRef => Props,
                                                                         connectionObserver: Option[ActorRef] = None)
  extends FSM[CloudConnectionState, Data] with AkkaLogging {

  import DesiredProperty._

  /**
   * Created in the constructor, so status and property registrations are in place before preStart
   * calls open().
   */
  private[this] val connection: C = {
    val conn = connectionFactory.createConnection(connectionProperties)
    conn.registerStatusChangeObserver(self)
    conn.subscribeProperty(DeviceIDToken, self)
    conn.subscribeProperty(DeviceRegistrationStatus, self)
    conn
  }

  /**
   * Holds the single pending RetryConnect timer, so it can be replaced by a newer schedule or
   * cancelled once the actor leaves Offline.
   */
  private[this] var retryConnectionScheduler: Option[Cancellable] = None

  /**
   * The child actor that receives incoming frames; its Props are built from this adapter's own
   * ref.
   */
  private[this] val msgProcessor = context.actorOf(messagesProcessorFactory(self))

  /**
   * Turns a send Future's result into a message to self with the captured sender. The response is
   * therefore handled by messageResponsesHandler in whatever state is current when it arrives, not
   * on the future's thread. A failed future becomes SendResponse.Failure carrying the exception
   * text.
   */
  private[this] def pipeWith(msg: SerializedMessage[_], sender: ActorRef): PartialFunction[Try[SendResponse], _] = {
    case Success(response) =>
      self.tell(response, sender)
    case Failure(f) =>
      self.tell(SendResponse.Failure(msg, f.toString, Some(f)), sender)
  }

  /**
    * When Cloud is in the [[CloudConnectionState.PostponeMessages]] state all messages are postponed. This method
    * checks maximum postponed messages limit and send bulk for processing.
    *
    * @param serializedMessages - messages to post pone
    * @param data               - cloud connection adapter data
    * @return the next actor's state.
    */
  private[this] def handlePostponedMessages(serializedMessages: TraversableOnce[SerializedMessage[_]],
                                           data: Data.Messages): this.State = {

    // Each added message is tagged with the current sender, so every message of one batch shares
    // the batch's sender.
    val newData = data.copy(postponedMessages = data.postponedMessages ++
      serializedMessages.map(e => PostponedMessage(e, sender)))

    // Reaching the limit ends postponing immediately instead of waiting for the state timeout; the
    // queue is resent and the data reset.
    if (newData.isOverLimit) {
      resendThroughSelf(newData.postponedMessages)
      goto(CloudConnectionState.Online) using Data.Messages()
    } else {
      stay using newData
    }

  }

  /** Resends postponed messages through self as one batch per original sender. */
  private[this] def resendThroughSelf(postponedMessages: Queue[PostponedMessage[_]]): Unit =
    // groupBy returns a Map, so the order between senders is not kept, while each sender's
    // messages keep their queued order. The tells are processed after the pending goto takes
    // effect, so they are handled in the new state.
    postponedMessages.groupBy(_.sender).foreach {
      case (sender, batch) => self.tell(SerializedMessagesBatch(batch.map(_.serializedMessage)), sender)
    }

  /**
    * Schedules the next attempt to reestablish the connection to the Cloud.
    *
    * @param connectionRetryCount - a number of reconnection attempts.
    */
  private[this] def fireConnectionRetry(connectionRetryCount: Int = 1): Unit = {

    // The dispatcher runs the scheduleOnce closure.
    implicit val ec = context.system.dispatcher

    // onTransition passes the default of 1; RetryConnect passes the stored count.
    val nextDelay = nextConnectionRetryTimeout(connectionRetryCount)

    logger.info(s"Could not connect now, will try later in $nextDelay. Reconnection attempt - $connectionRetryCount")

    // Cancelling first keeps at most one RetryConnect pending.
    retryConnectionScheduler.foreach(_.cancel())
    retryConnectionScheduler = Some(
      context.system.scheduler.scheduleOnce(nextDelay) {
        self ! CloudConnectionAdapter.RetryConnect
      })
  }

  private[this] def stopConnectionRetry() = {
    retryConnectionScheduler.foreach(_.cancel())
    retryConnectionScheduler = None
  }

  override def preStart(): Unit = {

    super.preStart()

    // Any exception from open() starts the actor Offline; a normal return starts it in Connecting,
    // where it waits for a Connected status.
    val (logMsg, initialState) = Try(connection.open()).toOption match {
      case None => ("Cloud is not connected.", CloudConnectionState.Offline)
      case Some(_) => ("Cloud connecting ...", CloudConnectionState.Connecting)
    }

    logger.info(logMsg)

    // Set here rather than in the constructor because the initial state depends on the outcome of
    // open().
    startWith(initialState, Data.Messages())

    initialize()
  }

  override def postStop(): Unit = {
    super.postStop()

    connection.close()
    logger.info("Cloud connection is closed.")
  }

  //partial function
  private[this] val disconnectHandler: StateFunction = {
    // goto keeps the current data, so a queue built while connecting or postponing survives into
    // Offline and is resent on the next Connected.
    case Event(ConnectionStatus.Disconnected(changeReason), _) =>
      logger.warn(s"Cloud is disconnected with a reason ${changeReason.reason}.")
      goto(CloudConnectionState.Offline)

    case Event(s @ ConnectionStatus.Unknown(changeReason), _) =>
      logger.warn(s"Cloud connection state is unknown with a reason ${changeReason.reason}.")
      goto(CloudConnectionState.Offline)

    case Event(r @ ConnectionStatus.Reconnecting(changeReason), _) =>
      logger.info(s"Trying to reconnect the cloud with a reason ${changeReason.reason}.")
      stateName match {
        // Staying keeps the queue built while connecting; from any other state the data is carried
        // over, which the Connecting handlers accept.
        case CloudConnectionState.Connecting => stay()
        case _ => goto(CloudConnectionState.Connecting)
      }
  }

  //partial function
  private[this] val messageResponsesHandler: StateFunction = {
    // The observer gets every success; the sender gets Done unless it is the observer itself,
    // which would otherwise receive both.
    case Event(r@ SendResponse.Success(message), _)=>
      logger.debug(s"Message ${message.metadataDump} successfully transferred to the cloud.")
      connectionObserver.foreach(_ ! r)

      if (!connectionObserver.contains(sender)) {
        sender ! Done
      }

      stay()

    // A failure is only logged: the message is not requeued and the sender gets no reply.
    case Event(r@ SendResponse.Failure(message, error, ex), _)=>
      logger.warn(s"Message ${message.metadataDump} transfer to the cloud failed.")
      stay()

    // From Online it switches to postponing, elsewhere the message is only appended.
    case Event(r @ SendResponse.TryLater(message, _), messages:Data.Messages) =>
      // The message is requeued with the response's sender, which pipeWith set to the original
      // requester.
      logger.debug(s"Retry to transfer the message ${message.metadataDump} to the cloud.")

      (stateName match {
        case CloudConnectionState.Online =>
          goto(CloudConnectionState.PostponeMessages)
        case _=>
          stay()
      }).using(messages.copy(postponedMessages = messages.postponedMessages :+ PostponedMessage(message, sender)))
  }

  //partial function
  private[this] val messageFramesHandler: StateFunction = {
    case (Event(f: MessageFrame[_], _)) =>
      // forward keeps the original sender, so the processor can reply to it directly.
      msgProcessor forward f
      stay()

    case (Event(b: MessagesBatch, _)) =>
      // The batch is unwrapped, so the processor receives b.messages rather than the batch object.
      msgProcessor forward b.messages
      stay()
  }

  when(CloudConnectionState.Connecting) {
    //          handle the most important messages .
    disconnectHandler orElse
      messageResponsesHandler orElse
      messageFramesHandler orElse {

      case Event(r@ ConnectionStatus.Connected(_), data) =>
        logger.info("Cloud is connected.")

        data match {
          case Data.Messages(postponedMessages, _) =>
            // The queue is resent through self and the resends are handled in Online, which sends
            // them to the cloud.
            resendThroughSelf(postponedMessages)
          case _ =>
        }
        goto(CloudConnectionState.Online) using Data.Messages()

      case Event(message: SerializedMessage[_], _) =>
        stateData match {
          case Data.Messages(pm, _) =>
            // A new Data.Messages also resets reconnectionAttemptCount to its default of 2.
            stay using Data.Messages(pm.enqueue(PostponedMessage(message, sender)))
        }

      case Event(SerializedMessagesBatch(messages), _) =>
        stateData match {
          case Data.Messages(pm, _) =>
            // The fold enqueues the batch in order, tagging each message with the batch's sender.
            stay using Data.Messages(
              messages.foldLeft(pm)((q, m) => q.enqueue(PostponedMessage(m, sender))))
        }
    }
  }

  when(CloudConnectionState.Online) {

    disconnectHandler orElse
      messageResponsesHandler orElse
      messageFramesHandler orElse {

      case Event(message: SerializedMessage[_], _) =>
        implicit def executionContext: ExecutionContext = context.system.dispatcher
        logger.debug(s"Sending message ${message.metadataDump} to the cloud.")
        // sender() belongs to the message being processed, so it is read now, not inside the
        // future callback.
        val originalSender = sender
        // The result comes back to self via pipeWith; a TryLater response then moves the actor to
        // PostponeMessages.
        connection.sendMessage(message).andThen(pipeWith(message, originalSender))
        stay()

      case Event(SerializedMessagesBatch(messages), data) =>
        implicit def executionContext: ExecutionContext = context.system.dispatcher

        val originalSender = sender

        messages.foreach { message =>
          logger.debug(s"Sending message ${message.metadataDump} from batch to the cloud.")
          // Each message is a separate send with its own response, so the requester gets one Done
          // per successful message.
          connection.sendMessage(message).andThen(pipeWith(message, originalSender))
        }
        stay()
    }
  }

  // Akka FSM restarts this timeout on every message handled while staying here, so the flush
  // happens only after 2 s with no incoming message.
  when(CloudConnectionState.PostponeMessages, stateTimeout = SendRetryTimeout) {

    disconnectHandler orElse
      messageResponsesHandler orElse
      messageFramesHandler orElse {

      case Event(msg: SerializedMessage[_], data:Data.Messages) =>
        logger.debug(s"Postpone message ${msg.metadataDump}")
        handlePostponedMessages(Seq(msg), data)

      case Event(SerializedMessagesBatch(messages), data:Data.Messages) =>
        logger.debug("Postpone messages:")
        messages.foreach(msg => logger.debug(s"  ${msg.metadataDump}"))
        handlePostponedMessages(messages, data)

      // After that quiet period the whole queue is resent and the actor returns to Online with
      // empty data.
      case Event(StateTimeout, data:Data.Messages) =>
        resendThroughSelf(data.postponedMessages)
        goto(CloudConnectionState.Online) using Data.Messages()

    }
  }

  // Offline handles only send responses, status events and retry ticks. Outgoing messages and
  // frames arriving here fall through to whenUnhandled, which handles only property changes.
  when(CloudConnectionState.Offline) {

    messageResponsesHandler orElse {

      case Event(ConnectionStatus.Connected(_), data) =>
        logger.info("Cloud is connected.")
        data match {
          case Data.Messages(postponedMessages, _) =>
            resendThroughSelf(postponedMessages)
          case _ =>
        }
        goto(CloudConnectionState.Online)  using Data.Messages()

      case Event(ConnectionStatus.Reconnecting(changeReason), _) =>
        logger.info(s"Trying to reconnect the cloud with a reason ${changeReason.reason}.")
        goto(CloudConnectionState.Connecting)

      // The connection is closed before reopening, so each attempt starts from a closed
      // connection.
      case Event(RetryConnect, data) =>
        val dataMsg = data match {
          case d:Data.Messages => d
          case _ => Data.Messages()
        }
        connection.close()
        // If open() throws, the next retry is scheduled with the stored count, and the count is
        // bumped. For example, a count of 2 gives a 3240–3357 ms delay and stores 3. stay() fires
        // no transition, so onTransition adds no second retry.
        Try(connection.open()).toOption.fold {
          fireConnectionRetry(dataMsg.reconnectionAttemptCount)
          stay() using dataMsg.copy(reconnectionAttemptCount = dataMsg.reconnectionAttemptCount + 1)
        } { conn =>
          logger.info("Cloud reconnecting ...")
          // The data is kept, so queued messages wait in Connecting until Connected resends them.
          goto(CloudConnectionState.Connecting) using dataMsg
        }

    }

  }

  onTransition {

    // Cases are tried in order and the first match wins. Online to Offline schedules a count-1
    // retry, while Online to Connecting only reports Offline to the observer. Moves between Online
    // and PostponeMessages match no case.
    case CloudConnectionState.Online -> new_state if new_state != CloudConnectionState.PostponeMessages =>
      if (new_state == CloudConnectionState.Offline) fireConnectionRetry()
      connectionObserver.foreach(_ ! CloudConnectionState.Offline)

    // Reached from Connecting or PostponeMessages.
    case _ -> CloudConnectionState.Offline =>
      fireConnectionRetry()
      connectionObserver.foreach(_ ! CloudConnectionState.Offline)

    // Offline to Online also matches here, which cancels the pending retry.
    case old_state -> CloudConnectionState.Online if old_state != CloudConnectionState.PostponeMessages =>
      stopConnectionRetry()
      connectionObserver.foreach(_ ! CloudConnectionState.Online)

    case CloudConnectionState.Offline -> _ =>
      // Leaving Offline for Connecting cancels the timer, since a reopen is already under way.
      stopConnectionRetry()
  }

  whenUnhandled {
    // Handled in every state: each property change is passed to the observer, if there is one.
    case Event(dpc: DevicePropertyChanged[_], _) =>
      connectionObserver.foreach(_ ! dpc)
      stay()
  }
}
