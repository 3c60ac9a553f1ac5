/*
 * Keeps a bounded in-memory buffer of new events in front of a persistence actor. Each event gets
 * an identifier from batches the persistence hands out, and the buffer is flushed to storage when
 * an event carries notification data, an ack is requested, the buffer outgrows its size or a
 * scheduled flush arrives. The EventLogActor moves between initializing, running and flushing
 * behaviours, stashing what the current state cannot serve and unstashing on every switch. Queries
 * and adjacent-event lookups are answered from the buffer where possible, with short-lived child
 * actors merging a buffer snapshot with persistence results. Acknowledgements, including
 * query-driven batches, pass through the persistence before they are logged, and subscribers and a
 * child notification actor are told of each logged event.
 */
package com.renvaro.controller.common.informationmodel.events.backends

import akka.actor._
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationChannelActor
import com.renvaro.controller.common.informationmodel.events.notification.NotificationChannelActor.{AcknowledgedNotificationForChannel, InitializeNotificationCount, NewNotificationForChannel}
import com.renvaro.controller.common.informationmodel.events.observable.{Changed, Subscribe, SubscriptionClosed, Unsubscribe}
import com.renvaro.controller.common.informationmodel.events.query.{AndEventQuery, Equals, EventFieldComparison, EventFields, EventQueryCriterion, GreaterThan, LessThan, OrEventQuery}
import com.renvaro.controller.common.informationmodel.events.subscription.{EventSubscriptionActor, Message, SubscriptionTopic, Update}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.AllUnitModelsReady
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.akka.{ActorSystemNamespacedConfigComponent, AggregatingStash, AkkaLogging, NameWithSequenceNumberSupport}
import com.renvaro.controller.utils.logging.LoggingComponent

import scala.collection.immutable.{IndexedSeq, NumericRange}
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.reflect.{ClassTag, classTag}
import scala.util.Random

trait DefaultEventLogComponent extends EventLogComponent with LoggerEventSinkComponent {
  this: LoggingComponent with InformationModelComponent with InformationmodelConfigComponent =>

  /**
    * Whether every added event gets a fresh identifier assigned by the event log, even if it already carries one.
    */
  private [events] def forceFreshEventId: Boolean = true

  // When true, initialization adds initialPowerEvents and then a system-started event as soon as
  // the first identifier batch arrives.
  private [events] def shouldAddStartedEventSystem: Boolean = true

  /**
   * Added during initialization ahead of the system-started event, so they get lower identifiers;
   * empty unless overridden.
   */
  def initialPowerEvents: Seq[Event] = Seq.empty

  object EventLogActor extends NameWithSequenceNumberSupport {
    /**
     * Default for maxBufferSize: once the buffer holds more events than this, the next plain event
     * triggers a flush of the whole buffer.
     */
    val DefaultBufferSize = 500
    val defaultDelayForHibernating: FiniteDuration = 30 seconds

    /**
     * holds the information required to execute a batch acknowledgement
     *
     * @param batchAcknowledgement this batch acknowledgement command
     * @param sender               who sent this command
     * @param nonce                used nonce to associate the available ids for assigning for this batch
     */
    private case class BatchAcknowledgementInfo(batchAcknowledgement: BatchedAcknowledgementByQuery, sender: ActorRef, nonce: Int)

    def props(eventLogPersistenceActor: ActorRef,
              notificationsPath: Path,
              maxBufferSize: Int = DefaultBufferSize,
              notificationActorHibernatingDelay: FiniteDuration = defaultDelayForHibernating): Props =
      Props(new EventLogActor(maxBufferSize, eventLogPersistenceActor, notificationsPath))
        .withDispatcher(DispatcherKeys.EventLogDispatcher)
  }

  /**
   * The constructor is private, so instances come only from props, which also fixes the dispatcher
   * that the stash capacity check below relies on.
   */
  class EventLogActor private (maxBufferSize: Int,
                               eventLogPersistenceActor: ActorRef,
                               notificationsPath: Path)
    extends Actor with AggregatingStash[Event] with AkkaLogging with ActorSystemNamespacedConfigComponent {

    import EventLogActor.BatchAcknowledgementInfo

    /**
     * Configuration read from this actor system's namespaced config; it supplies the stash
     * capacity and threshold checked and used below.
     */
    private[this] object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig

    /**
     * The stash capacity Akka uses for this actor: stash-capacity of its dispatcher, else of the default mailbox.
     */
    private[this] def stashCapacity: Int = {
      val config = context.system.settings.config
      config.getConfig(context.props.dispatcher).withFallback(config.getConfig("akka.actor.default-mailbox")).getInt("stash-capacity")
    }

    // Fails actor construction if the capacity Akka uses differs from the one the information
    // model config reports, so both must come from the same configuration.
    require(stashCapacity == informationmodelConfig.EventLogActor.dispatcher.stashCapacity,
      "The stash capacity determined by akka should be the same as read from the same config file.")

    override protected[this] val aggregatedMessageClassTag: ClassTag[Event] = classTag[Event]

    /**
     * Threshold handed to AggregatingStash; when it is reached, aggregate below supplies the
     * messages that replace the stashed events.
     */
    override protected[this] def aggregationThreshold: Int = informationmodelConfig.EventLogActor.dispatcher.eventStashThreshold

    // Whenever there are too many messages, this method will transform them into a single message that is stashed.
    // this batch will only ever contain Events.
    // To make sure we are not recursing unto eternity we will catch eventsLostDueToHighLoad and aggregate these ourselves.
    override protected[this] def aggregate(messages: Seq[Event]): Seq[AnyRef] = {
        val lostEventsEvent = messages.filter(_.typeId == Events.eventsLostDueToHighLoad.typeId)
        // The losses in this batch
        val messagesLostBefore = lostEventsEvent.map(_.arguments.map(_.value)).collect {
          // Only lost-events events whose argument list is exactly one Int add to the sum; any
          // other argument shape contributes nothing.
          case Seq(x: Int) => x
        }.sum

        // Example: a batch of 5 messages with two lost-events events carrying 3 and 4 and three
        // ordinary events gives 3 + 4 + (5 - 2) = 10 lost events.
        val newLostEvent = Events.eventsLostDueToHighLoad(
          messagesLostBefore + messages.length - lostEventsEvent.length, //overall # of lost messages + # of non-lostEvents in this batch
          BaseElements.EventLogElement.canonicalized,
          Some(SystemSubjectId.default)
        )
        // The whole batch collapses into one event, so the stashed events shrink to a single
        // message.
        Seq(newLostEvent)
     }

    /**
     * Created lazily on the first message sent to it; as a child it stops together with this
     * actor.
     */
    private[this] lazy val notificationChannelActor: ActorRef = context.actorOf(
      NotificationChannelActor.props(informationModelRoot, notificationsPath, logger),
      NotificationChannelActor.nextName())

    /**
     * Events added since the last stored batch, newest first; entries leave only when EventsStored
     * names them or on DeleteAllEvents.
     */
    private[this] var events = Vector.empty[Event]

    /**
     * True from sending AcquireIdentifiers until the next DeliverIdentifiers; prevents duplicate
     * requests and makes several receives stash.
     */
    private[this] var requestingIdentifiers = false
    /**
     * One identifier is taken per added event; when it is exhausted, adds fail and the current
     * message is stashed until more arrive.
     */
    private[this] var availableIdentifiers: Iterator[EventId] = Iterator.empty
    /**
     * Highest identifier handed out so far; it lets id-greater-than queries be answered without a
     * lookup and is passed to query executions.
     */
    private[this] var lastAssignedId        = EventId.from(0L)

    private[this] val loggerEventSink    = new LoggerEventSink
    /**
     * Lets query processing avoid a second storage request while one is already in flight.
     */
    private[this] var isFlushing         = false
    /**
     * Watched query execution children; while any exist, acknowledgements and queries are stashed
     * and storage is deferred until the last one terminates.
     */
    private[this] var queryExecutions    = Set.empty[ActorRef]
    /**
     * Ack requesters whose EventsStored reply could not travel with the storage request; each gets
     * the next EventsStored this actor receives, then the set is cleared.
     */
    private[this] var waitingEventAddedRequesters = Set.empty[ActorRef]
    /**
     * True while the persistence works on a batch acknowledgement step; queries are stashed
     * meanwhile.
     */
    private[this] var persistenceIsProcessingABatch = false

    /**
      * There can be only one batch acknowledgement command active at any time.
      */
    private[this] def batchAcknowledgementCurrentlyRunning: Boolean =
      lastBatchAcknowledgementInfo.isDefined

    /**
     * Holds the single running batch acknowledgement, its original sender and nonce; further batch
     * commands and plain events are stashed while it is set.
     */
    private[this] var lastBatchAcknowledgementInfo: Option[BatchAcknowledgementInfo] = None

    /**
      * Asks the persistence for fresh identifiers, unless such a request is already pending.
      */
    def requestIdentifiers(): Unit = {
      // Calls while a request is pending send nothing; the flag is cleared only in
      // updateAvailableEventIdentifiers.
      if (!requestingIdentifiers) {
        requestingIdentifiers = true
        logger.debug("Asking for fresh event identifiers")
        eventLogPersistenceActor ! AcquireIdentifiers
      }
    }

    private[this] def addEvent(rawEvent: Event, id: EventId, replyTo: ActorRef): Unit = {
      // With forceFreshEventId true by default every event gets the supplied id; only when it is
      // overridden to false does an event keep an id it already has, moving lastAssignedId forward
      // if that id is not lower.
      val eventWithId = if (!forceFreshEventId && !rawEvent.id.isUnassigned) {
        if (rawEvent.id.sequenceNumber >= lastAssignedId.sequenceNumber) {
          lastAssignedId = rawEvent.id
        }
        rawEvent
      } else rawEvent.withId(id)

      // The event is logged and sent to subscribers before it is buffered, so subscribers see it
      // without waiting for storage.
      loggerEventSink(eventWithId)

      EventSubscriptions.notifySubscribersOfNewEvent(eventWithId)

      // Newest events are kept at the front. A buffer of more than maxBufferSize events is flushed
      // by handleEvent, so no event is dropped before it is stored.
      events = eventWithId +: events

      // Each event with notification data raises the counts of its channels in the notification
      // actor.
      eventWithId.notificationDataOpt.foreach {
        data => notificationChannelActor ! NewNotificationForChannel(data.channels)
      }

      // Events sent without AddEvent carry deadLetters as reply target and get no EventAdded
      // reply.
      if (replyTo != context.system.deadLetters)
        replyTo ! EventAdded(eventWithId.id)
    }

    private[this] def handleEvent(event: Event,
                                  replyTo: ActorRef = context.system.deadLetters,
                                  ack: Boolean      = false): Unit = {

      // Flushes the whole buffer; the requester becomes the EventsStored reply target only when an
      // ack was asked for.
      def sendEvents(): Unit = {
        val receiver = if (ack) replyTo else context.system.deadLetters
        sendEventsForStorage(events.size, receiver)
      }

      event match {
        // Acknowledgements bypass the buffer: they go to the persistence as TryUpdateNotification
        // unless a query execution is running, in which case they wait in the stash.
        case ack: AcknowledgementEvent =>
          //acknowledgements need free(r) identifiers. Process later
          if (queryExecutions.nonEmpty)
            stash()
          else
            handleUnprocessedAcknowledgement(ack)
        case _ =>
          // When an ack is requested EventAdded is suppressed, because the requester receives
          // EventsStored after the flush instead; without a free identifier the message is stashed
          // and nothing further happens.
          if (addEventOrStashCurrentMessage(event, if (ack) context.system.deadLetters else replyTo)) {
            event.notificationDataOpt match {
              case Some(_) ⇒ // Only ack if really needed
                sendEvents()
              case None if ack ⇒ // Was an ack request nevertheless
                sendEvents()
              // Example with the default size: the event that brings the buffer to 501 entries
              // triggers a flush of all 501.
              case None if events.size > maxBufferSize ⇒ // The buffer is full
                sendEvents()
              case _ ⇒ // Does not require ack => do not care about that!
            }
          }
      }
    }

    /**
     * Runs when the persistence reports the notification updated; without a free identifier the
     * ack is marked pending again and sent to self as ProcessedAcknowledgement, which waits in the
     * stash until identifiers arrive.
     */
    private[this] def addAcknowledgementOrSendToSelf(acknowledgement: AcknowledgementEvent): Unit = {
      if (tryAddEvent(acknowledgement)) {
        // The acknowledged event must carry notification data, otherwise the get throws.
        notificationChannelActor ! AcknowledgedNotificationForChannel(
          acknowledgement.upToDateAcknowledgedEvent.notificationDataOpt.get.channels)
      } else {
        // Could not add event: Try later!
        EventSubscriptions.onStartProcessingAcknowledgements(List(acknowledgement))
        // Talk to yourself later
        self ! ProcessedAcknowledgement(acknowledgement)
      }
    }

    /**
     * Returns false after stashing the message currently being handled, so call it only while
     * handling the message that should be retried; tryAddEvent has already asked for identifiers
     * by then.
     */
    private[this] def addEventOrStashCurrentMessage(event: Event,
                                                    replyTo: ActorRef = context.system.deadLetters): Boolean = {
      if (tryAddEvent(event, replyTo))
        true
      else {
        stash()
        false
      }
    }

    /**
     * Marks the acknowledged id as pending so subscription queries forwarded meanwhile can skip
     * the ack, then lets the persistence update the notification; its NotificationUpdatedBy reply
     * reaches addAcknowledgementOrSendToSelf.
     */
    private[this] def handleUnprocessedAcknowledgement(acknowledgementEvent: AcknowledgementEvent): Unit = {
      //acknowledgements need free(r) identifiers. Process later
      EventSubscriptions.onStartProcessingAcknowledgements(List(acknowledgementEvent))
      eventLogPersistenceActor ! TryUpdateNotification(acknowledgementEvent)
    }

    /**
      * Makes sure that the given amount of in-memory events is stored.
      *
      * @param amount the number of events (taken from the end of the buffer) that should be flushed to disk.
      */
    private[this] def sendEventsForStorage(amount: Int,
                                           replyTo: ActorRef = context.system.deadLetters
                                          ): Unit = {
      // A positive amount is sent for storage only when no query execution runs; otherwise only
      // the requester is remembered, and executionWatchReceive flushes once the last execution
      // stops.
      if (amount > 0) {
        if (queryExecutions.isEmpty) {
          // Only one reply target travels with EventsStored; if others already wait, this
          // requester joins them and all get the message from eventsStored.
          if (waitingEventAddedRequesters.nonEmpty) {
            // Do not send replyTo! Store is already waiting for more messages -> they would get lost!
            if (replyTo != context.system.deadLetters) {
              waitingEventAddedRequesters += replyTo
            }
            // Every caller passes events.size, so takeRight sends the whole buffer.
            eventLogPersistenceActor ! EventsForStorage(events.takeRight(amount), actorSystem.deadLetters)
          } else {
            eventLogPersistenceActor ! EventsForStorage(events.takeRight(amount), replyTo)
          }
          becomeFlushing()
        } else {
          if (replyTo != context.system.deadLetters) {
            waitingEventAddedRequesters += replyTo
          }
        }
      } else {
        // A zero amount still sends an empty storage request and switches to flushing until
        // EventsStored arrives.
        eventLogPersistenceActor ! EventsForStorage(events.takeRight(amount), replyTo)
        becomeFlushing()
      }
    }

    private def tryAddEvent(event: Event,
                            replyTo: ActorRef = context.system.deadLetters
                           ): Boolean = {
      // Consumes one identifier and records it as lastAssignedId before adding; with none left it
      // asks for more and returns false so the caller can stash or retry.
      if (availableIdentifiers.hasNext) {
        lastAssignedId = availableIdentifiers.next()
        addEvent(event, lastAssignedId, replyTo)
        true
      } else {
        requestIdentifiers()
        false
      }
    }

    /**
     * Until identifiers arrive, everything except the initialization messages is stashed, apart
     * from scheduled flushes, which are dropped.
     */
    override def receive: Receive = initializing
      .orElse(stashReceive(stashScheduledFlush = false))

    private[this] def initializing: Receive = {

      // Passes readiness on to the persistence and the notification actor and asks for the first
      // identifier batch; the actor stays initializing until DeliverIdentifiers.
      case notificationReady : AllUnitModelsReady =>
        eventLogPersistenceActor ! notificationReady
        notificationChannelActor ! notificationReady
        requestIdentifiers()

      case count : InitializeNotificationCount =>
        notificationChannelActor ! count

      case DeliverIdentifiers(range) =>

        updateAvailableEventIdentifiers(range)

        if(shouldAddStartedEventSystem) {
          // Each added event consumes one identifier of the delivered range, power events first,
          // then the started event.
          initialPowerEvents.foreach(tryAddEvent(_))
          tryAddEvent(Events.eventSystemStarted(subject = Some(SystemSubjectId.default)))
        }

        isFlushing = true
        // Switching behaviour unstashes everything received while initializing.
        becomeRunning()
    }

    /**
     * Earlier partial functions win for any message they define. Events are stashed during a batch
     * acknowledgement; queries wait for identifiers, a busy persistence batch and running query
     * executions; scheduled flushes wait for identifiers.
     */
    private[this] def running: Receive = stashIfBatchAcknowledgementIsCurrentlyRunning(eventReceive)
      .orElse(executionWatchReceive)
      .orElse(loadEventEventReceive)
      .orElse(stashIfRequestingIdentifiersReceive(stashIfPersistenceIsProcessingABatchReceive(
        stashIfAnyQueryExecutionActorIsRunningReceive(queryReceive))))
      .orElse(persistenceReceive)
      .orElse(processAckReceive)
      .orElse(deliverIdentifierReceive(isRunning = true))
      .orElse(batchedAcknowledgementReceive)
      .orElse(stashIfRequestingIdentifiersReceive(storeEventsDueToScheduledFlushReceive))
      .orElse(deleteAllEventsReceive())
      .orElse(EventSubscriptions.receive)

    /**
     * While storage is in flight only storage and persistence replies, identifier deliveries and
     * subscription messages are handled; everything else, scheduled flushes included, is stashed
     * until EventsStored.
     */
    private[this] def flushing: Receive = eventsStored
      .orElse(persistenceReceive)
      .orElse(deliverIdentifierReceive(isRunning = false))
      .orElse(EventSubscriptions.receive)
      .orElse(stashReceive(stashScheduledFlush = true))

    private[this] def becomeFlushing(): Unit = {
      isFlushing = true
      context.become(flushing)
      // Unstashing after become lets stashed messages be handled under the new behaviour; in
      // flushing most of them go straight back to the stash.
      unstashAll()
    }

    private[this] def becomeRunning(): Unit = {
      isFlushing = false
      context.become(running)
      unstashAll()
    }

    private[this] def eventReceive: Receive = {
        case e: Event => handleEvent(e)
        case AddEvent(e: Event, ack) => handleEvent(e, sender(), ack)
    }

    private[this] def executionWatchReceive: Receive = {
        // The guard limits this to query executions, so Terminated of subscription actors falls
        // through to EventSubscriptions.receive; when the last execution ends, deferred storage is
        // flushed.
        case Terminated(q) if queryExecutions(q) =>
          queryExecutions -= q
          if (queryExecutions.isEmpty)
            sendEventsForStorage(events.size)
    }

    private[this] def deleteAllEventsReceive(): Receive = {
      // Clears the buffer, drops the remaining identifiers and asks for a fresh batch, so events
      // added next wait for that batch; the persistence sees the original sender through forward.
      case DeleteAllEvents =>
        events = Vector.empty
        eventLogPersistenceActor forward DeleteAllEvents
        availableIdentifiers = Iterator.empty
        requestIdentifiers()
    }

    private[this] def batchedAcknowledgementReceive: Receive = {
      // Batch commands wait while identifiers are being requested or another batch acknowledgement
      // is running.
      case batchAck: BatchedAcknowledgementByQuery if requestingIdentifiers =>
        stash()
      case batchAck: BatchedAcknowledgementByQuery if lastBatchAcknowledgementInfo.isDefined =>
        // some other batch acknowledgment goes on, wait until it finished
        stash()
      case batchAck: BatchedAcknowledgementByQuery =>
        // Initialize new batch acknowledgement
        logger.debug("Batch acknowledgement starts.")
        // Random nonce sent with every step of this run and echoed in each completion.
        val nonce = Random.nextInt().abs
        lastBatchAcknowledgementInfo = Some(BatchAcknowledgementInfo(batchAck, sender(), nonce))
        persistenceIsProcessingABatch = true
        // toList drains the iterator, handing every remaining identifier to the persistence; the
        // ones it does not use come back as remainingIds.
        eventLogPersistenceActor ! batchAck.withAvailableIdsForAssigningAndNonce(availableIdentifiers.toList, nonce)

      case BatchedAcknowledgementByQueryWithAvailableIdsComplete(ackEvents, remainingIds, nonce) =>
        lastBatchAcknowledgementInfo match {
          case Some(bai) =>
            // Process Ok and Complete acknowledgement by processing them!
            persistenceIsProcessingABatch = false
            // The iterator now holds only identifiers delivered since the batch started, so the
            // returned unused ids are handed out first.
            availableIdentifiers = (remainingIds ++ availableIdentifiers).toIterator
            ackEvents.lastOption.foreach {
              lastAckId => lastAssignedId = EventFields.IdField(lastAckId)
            }
            // Batch acknowledgements are not put into the buffer; they are only logged, sent to
            // subscribers and counted per channel here.
            ackEvents.foreach {
              ackEv =>
                loggerEventSink(ackEv)

                EventSubscriptions.notifySubscribersOfNewEvent(ackEv)

                val channels = ackEv.acknowledgedEvent.notificationDataOpt.get.channels
                notificationChannelActor ! AcknowledgedNotificationForChannel(channels)
            }
            unstashAll()
            // A step that returns fewer acknowledgements than query.take has nothing more to do:
            // with take 100, 37 returned ends the run, while 100 returned sends the next step to
            // self with the identifiers now available.
            if (ackEvents.lengthCompare(bai.batchAcknowledgement.query.take) < 0) {
              // We are done: No further continuation possible!
              logger.debug("Batch acknowledgement finishes.")
              bai.sender ! BatchedAcknowledgementByQueryComplete
              lastBatchAcknowledgementInfo = None
            } else {
              // Otherwise: continue the batch acknowledgement
              val nextBatchCommand = bai.batchAcknowledgement.withAvailableIdsForAssigningAndNonce(availableIdentifiers.toSeq, nonce)
              // Sent to self, so it queues behind messages already in the mailbox, including those
              // just unstashed.
              self ! nextBatchCommand
            }
          case None =>
            logger.error("Received a batch acknowledgement complete without a prior batch acknowledgement.")
        }

      // Continuation steps wait while identifiers are being requested; otherwise the persistence
      // is marked busy so queries stash until completion.
      case ids: BatchedAcknowledgementByQueryWithAvailableIds =>
        if (requestingIdentifiers) stash() else {
          persistenceIsProcessingABatch = true
          eventLogPersistenceActor ! ids
        }
    }

    private[this] def processEventQuery(query: EventQuery, needsAck: Boolean, requester: ActorRef): Unit = {

      // Before acknowledging, records acks pending at this moment against the requester if it is a
      // subscription actor, so those acks are not sent to it again.
      def ackIfNeeded(): Unit = {
        if (needsAck) {
          EventSubscriptions.forwardedSubscriptionQuery(requester)
          requester ! AckThatEventQueryWasProcessed
        }
      }

      def defaultHandle(): Unit = {
        // With an empty buffer the persistence holds everything and answers the requester
        // directly, because tell passes the requester as sender.
        if (events.isEmpty) {
          ackIfNeeded()
          eventLogPersistenceActor.tell(query, requester)
        } else query.eventOrdering match {
          case Event.Ordering.Default =>
            ackIfNeeded()
            // The child works on a snapshot of the buffer; while it lives, storage and
            // acknowledgements are held back until it terminates.
            val executioner = context.actorOf(
              QueryExecutionActor.props(eventLogPersistenceActor, query, requester, events, lastAssignedId),
              s"QueryExecutionActor@${QueryExecutionActor.nextName()}")
            queryExecutions += executioner
            context.watch(executioner)
          // Any other ordering flushes the buffer first and stashes the query; it is handled again
          // once storage completes, by which time the buffer holds only events added during the
          // flush.
          case differentOrderingInQuery =>
            //In this case, we need to flush first!!
            if (!isFlushing)
              sendEventsForStorage(events.size)
            stash()
        }
      }

      def handleQueryForGreaterThanEventId(eventId: EventId): Unit = {
        // Example: with lastAssignedId 120, asking for ids greater than 120 or 130 returns an
        // empty result at once without an execution actor.
        if (eventId.sequenceNumber >= lastAssignedId.sequenceNumber) {
          ackIfNeeded()
          logger.debug(s"No events at all for $query returning empty result")
          val sizeOpt = if (query.returnTotalSize) Some(0) else None
          sender() ! EventQueryResult(query, Vector.empty, incomplete = false, sizeOpt)
        } else {
          defaultHandle()
        }
      }

      // The shortcut applies only to an id-greater-than criterion at top level or as either direct
      // side of an AND; other shapes go to defaultHandle.
      query.criteria match {
        // we might be able to optimize use cases not needing a query actor!
        case EventFieldComparison(EventFields.IdField, GreaterThan, eventId: EventId) =>
          // No query actor needed, since query can never yield a result!
          handleQueryForGreaterThanEventId(eventId)
        case AndEventQuery(EventFieldComparison(EventFields.IdField, GreaterThan, eventId: EventId), _) =>
          handleQueryForGreaterThanEventId(eventId)
        case AndEventQuery(_, EventFieldComparison(EventFields.IdField, GreaterThan, eventId: EventId)) =>
          handleQueryForGreaterThanEventId(eventId)
        case _ =>
          defaultHandle()
      }
    }

    /**
     * Stashes only messages the wrapped receive would handle, leaving others to the rest of the
     * chain; the condition is evaluated per message.
     */
    private[this] def stashIf(condition: () => Boolean)(receive: Receive): Receive = {
      case x if receive.isDefinedAt(x) =>
        if (condition()) stash() else receive(x)
    }

    private[this] def stashIfRequestingIdentifiersReceive(receive: Receive): Receive =
      stashIf(() => requestingIdentifiers)(receive)

    private[this] def stashIfPersistenceIsProcessingABatchReceive(receive: Receive): Receive =
      stashIf(() => persistenceIsProcessingABatch)(receive)

    private[this] def stashIfBatchAcknowledgementIsCurrentlyRunning(receive: Receive): Receive =
      stashIf(() => batchAcknowledgementCurrentlyRunning)(receive)

    private[this] def stashIfAnyQueryExecutionActorIsRunningReceive(receive: Receive): Receive =
      stashIf(() => queryExecutions.nonEmpty)(receive)

    private[this] def loadEventEventReceive: Receive = {
      // A child computes adjacent events from a buffer snapshot, so waiting on the persistence
      // does not block this actor; requests from deadLetters are not handled here.
      case loadEvent: LoadAdjacentEvents if sender() != context.system.deadLetters =>
        context.actorOf(
          LoadAdjacentEventsExecutionActor.props(events, sender(), loadEvent, eventLogPersistenceActor),
          LoadAdjacentEventsExecutionActor.nextName())
      // A buffer hit is answered directly; otherwise the persistence loads it and
      // persistenceReceive passes the LoadEventResponse on to the original requester.
      case LoadEvent(id) if sender() != context.system.deadLetters =>
        events.find(_.id == id) match {
          case Some(event) => respondToLoadEvent(event, sender())
          case None => eventLogPersistenceActor ! LoadEventFromDatabase(id, sender())
        }
    }

    private[this] def queryReceive: Receive = {
      case EventQueryWithAck(query: EventQuery) if sender() != context.system.deadLetters =>
        processEventQuery(query, needsAck = true, requester = sender())
      case query: EventQuery if sender() != context.system.deadLetters =>
        processEventQuery(query, needsAck = false, requester = sender())
    }

    private[this] def persistenceReceive: Receive = {
        // Only found events are passed on; a response without an event is not matched here.
        case LoadEventResponse(Some(event), replyTo) =>
          respondToLoadEvent(event, replyTo)

        case NotificationUpdatedBy(ack) =>
          addAcknowledgementOrSendToSelf(ack)
    }

    private[this] def eventsStored: Receive = {
        // Removes exactly the stored events by equality, keeping any added during the flush; every
        // waiting ack requester receives the same EventsStored message.
        case es@EventsStored(storedEvents) =>
          val storedEventsSet = storedEvents.toSet
          events = events.filterNot(storedEventsSet) // Filter: Might have been acknowledged in the meantime!
          waitingEventAddedRequesters.foreach(_ ! es)
          waitingEventAddedRequesters = Set.empty[ActorRef]
          becomeRunning()
    }

    private[this] def stashReceive(stashScheduledFlush: Boolean): Receive = {
      // Used only while initializing, where scheduled flushes are dropped, and while flushing,
      // where they are kept in the stash until storage completes.
      case x if x == StoreEventsDueToScheduledFlush && !stashScheduledFlush => // drop
      case other => stash()
    }

    private[this] def deliverIdentifierReceive(isRunning: Boolean): Receive = {
      case DeliverIdentifiers(fresh) =>
        updateAvailableEventIdentifiers(fresh)
        // In running, stashed messages waiting for identifiers are retried at once; in flushing
        // they stay stashed until becomeRunning.
        if (isRunning) unstashAll()
    }

    private def respondToLoadEvent(event: Event, replyTo: ActorRef): Unit = {
      replyTo ! event
    }

    private[this] def processAckReceive: Receive = {
      case ProcessedAcknowledgement(ack) =>
        // Retries an acknowledgement that found no identifier earlier; if there is still none, it
        // is stashed again.
        if (addEventOrStashCurrentMessage(ack)) {
          val channels = ack.acknowledgedEvent.notificationDataOpt.get.channels
          notificationChannelActor ! AcknowledgedNotificationForChannel(channels)
        }
    }

    private[this] def storeEventsDueToScheduledFlushReceive: Receive = {
      case StoreEventsDueToScheduledFlush =>
        // The sender of the scheduled flush becomes the reply target for EventsStored.
        sendEventsForStorage(events.size, sender())
    }

    /**
      * Update the list of available identifiers, which should not be empty.
      *
      * @param range the range of available identifiers.
      */
    private def updateAvailableEventIdentifiers(range: NumericRange[Long]): Unit = {
      logger.debug(s"Got fresh event identifiers from ${range.min} to ${range.max}")
      logger.debug(s"Are there old identifiers left? ${if (availableIdentifiers.hasNext) "Yes!" else "Nope!"}")

      require(range.nonEmpty, "The batch of new identifiers should not be empty.")
      requestingIdentifiers = false // Allow new requests for fresh IDs
      val newIdentifiers = range.view.map(EventId.from)
      // Leftovers are materialised with toVector before the new range is appended, so they are
      // used first: leftovers 41 and 42 with range 43 to 50 yield 41 through 50.
      val allIdentifiers: Iterator[EventId] = availableIdentifiers.toVector.iterator ++ newIdentifiers
      availableIdentifiers = allIdentifiers
    }

    private[this] object EventSubscriptions {
      /**
       * Ids of acknowledged events whose acknowledgement is on its way but not yet logged.
       */
      private[this] var pendingAcknowledgements = Set.empty[EventId] //Necessary as long as acknowledgements are stashed!
      /**
       * Maps each subscriber to the subscription actor serving it; a subscriber that subscribes
       * again keeps only the latest entry.
       */
      private[this] var activeSubscriptions = Map.empty[ActorRef, ActorRef]
      /**
       * For each subscription actor, acks that were pending when its query was forwarded; each is
       * withheld from that actor once and then removed.
       */
      private[this] var queriesForwardedWhileAckWerePending = Map.empty[ActorRef, Set[EventId]]

      /**
       * Turns subscription-actor messages for a single-event subscriber into Changed notifications
       * and ties the lifetimes of subscriber and subscription actor together.
       */
      private[this] class SubscriptionAdapter(subscriber: ActorRef) extends Actor {
        private[this] var subscriptionActor: ActorRef = context.system.deadLetters

        override def preStart(): Unit = { context.watch(subscriber) }

        val receive: Receive = {
          // Only the first event of the full update is reported; it must carry notification data
          // for the get to succeed.
          case Message.Subscribed(fullUpdate) =>
            context.unwatch(subscriptionActor)
            subscriptionActor = sender()
            context.watch(subscriptionActor)
            fullUpdate.events.headOption.foreach {
              event => subscriber ! Changed(event.id, event.notificationDataOpt.get)
            }

          case Update.Incremental.Changed(_, newEvent) =>
            subscriber ! Changed(newEvent.id, newEvent.notificationDataOpt.get)

          // When the subscriber stops, the subscription is cancelled before the adapter stops.
          case Terminated(`subscriber`) =>
            subscriptionActor ! Message.CancelSubscription
            subscriber ! SubscriptionClosed
            context stop self

          case Terminated(actorRef) if actorRef == subscriptionActor =>
            subscriber ! SubscriptionClosed
            context stop self
        }
      }

      private[EventLogActor] val receive: Receive = {
        // A subscription to a single event is served by an event subscription actor whose updates are translated by an adapter.
        case Subscribe(eventId: EventId) =>
          val subscriber = sender()
          // take = 1 because the criterion matches a single id.
          val topic = SubscriptionTopic(EventFieldComparison(EventFields.IdField, Equals, eventId), take = 1, returnTotalSize = false, Event.Ordering.Default)
          // The adapter is created at system level rather than as a child, and stops itself when
          // either side terminates.
          val adapter = actorSystem.actorOf(Props(new SubscriptionAdapter(subscriber)))
          val subscriptionActor = context.actorOf(
            EventSubscriptionActor.props(adapter, topic, self),
            "EventSubscriptionActor@" + EventLogActor.nextName())
          activeSubscriptions += subscriber -> subscriptionActor
          context.watch(subscriptionActor)

        // Allow unsubscribing from provider side -> adapter will notice when subscription actor terminates!
        case Unsubscribe(_: EventId) =>
          // Only a sender with an active subscription has anything to cancel.
          activeSubscriptions.get(sender()).foreach(_ ! Message.CancelSubscription)

        // Topic subscriptions get updates straight from the subscription actor, without an
        // adapter.
        case Message.Subscribe(topic) =>
          val subscriber = sender()
          val subscriptionActor = context.actorOf(EventSubscriptionActor.props(subscriber, topic, self), EventSubscriptionActor.nextName())
          activeSubscriptions += subscriber -> subscriptionActor
          context.watch(subscriptionActor)

        // Any Terminated reaching this point is treated as a subscription actor ending, and
        // entries served by it are removed.
        case Terminated(eventSubscriptionActor) =>
          activeSubscriptions = activeSubscriptions collect {
            case (subscriber, subscriptionActor) if subscriptionActor != eventSubscriptionActor => subscriber -> subscriptionActor
          }
      }

      /**
       * Records only when the requester is a known subscription actor and acks are pending.
       */
      private[EventLogActor] def forwardedSubscriptionQuery(assumedSubscription: ActorRef): Unit = {
        if (activeSubscriptions.values.toSeq.contains(assumedSubscription) && pendingAcknowledgements.nonEmpty)
          queriesForwardedWhileAckWerePending += assumedSubscription -> pendingAcknowledgements
      }

      private[EventLogActor] def onStartProcessingAcknowledgements(acknowledgementEvents: Seq[AcknowledgementEvent]): Unit = {
        pendingAcknowledgements = pendingAcknowledgements ++ acknowledgementEvents.map(_.acknowledgedEvent.id)
      }

      /**
       * For an acknowledgement, subscriptions whose query was forwarded while it was pending skip
       * it once and every other subscription receives it; non-ack events go to all subscriptions.
       */
      private[EventLogActor] def notifySubscribersOfNewEvent(event: Event): Unit = event match {
        case ack: AcknowledgementEvent =>
          pendingAcknowledgements -= ack.acknowledgedEvent.id
          activeSubscriptions.values.foreach {
            eventSub =>
              val pendingWhileQuery: Set[EventId] = queriesForwardedWhileAckWerePending.getOrElse(eventSub, Set.empty)
              if (pendingWhileQuery.contains(ack.acknowledgedEvent.id)) {
                val newPending = pendingWhileQuery - ack.acknowledgedEvent.id
                if (newPending.nonEmpty)
                  queriesForwardedWhileAckWerePending = queriesForwardedWhileAckWerePending.updated(eventSub, newPending)
                else
                  queriesForwardedWhileAckWerePending -= eventSub
              }
              else eventSub ! event
          }
        case other =>
          activeSubscriptions.values.foreach(_ ! other)
      }
    }
  }

  /**
    * This actor will take care of [[LoadAdjacentEvents]] messages. They cannot be handled within the EventLogActor
    * itself, because it might have to wait for the database to respond and during this waiting period it might
    * receive new events/acknowledgements that should be notified to subscribers.
    *
    * @param inMemoryEvents the current events within the [[EventLogActor]]
    * @param replyTo who to send the response to
    * @param msg which event to query
    */
  private[this] class LoadAdjacentEventsExecutionActor(inMemoryEvents: IndexedSeq[Event],
                                                       replyTo: ActorRef,
                                                       msg: LoadAdjacentEvents,
                                                       eventLogPersistenceActor: ActorRef) extends Actor {
    /**
     * The buffer is newest first, so find yields the closest earlier match and the last of the
     * later matches the closest later one: with ids 9, 7, 5 and msg.id 6, previous is 5 and next
     * is 7.
     */
    private val events = inMemoryEvents.filter(msg.criterion)

    private val previousInMemory = events.find(_.id.sequenceNumber < msg.id.sequenceNumber)
    private val nextInMemory = events.filter(_.id.sequenceNumber > msg.id.sequenceNumber).lastOption

    override def preStart(): Unit = {
      context.watch(replyTo)
      context.watch(eventLogPersistenceActor)
      // With an earlier match in memory the answer comes from memory alone; otherwise the
      // persistence is asked and its reply is merged in receive.
      if (previousInMemory.isDefined) {
        replyTo ! AdjacentEventsResponse(previousInMemory, nextInMemory)
        context stop self
      } else {
        eventLogPersistenceActor ! msg
      }
    }

    /**
      * Simple helper function to choose the event that got selected by the eventSelector. It could be that one of the
      * events is not defined.
      *
      * @param eventInMemory a potential event within memory
      * @param eventFromDatabase a potential event from database
      * @param eventSelector selects one event if both are defined
      * @return the chosen event, if any
      */
    private[this] def chooseEvent(eventInMemory: Option[Event],
                                  eventFromDatabase: Option[Event],
                                  eventSelector: (EventId, EventId) => Boolean): Option[Event] = (eventInMemory, eventFromDatabase) match {
      case (Some(inMemory), Some(fromDB)) =>
        if (eventSelector(inMemory.id, fromDB.id)) eventInMemory else eventFromDatabase
      case (None, Some(_)) => eventFromDatabase
      case (Some(_), None) => eventInMemory
      case (None, None) => None
    }

    def receive: Receive = {
      case AdjacentEventsResponse(previousFromDatabase, nextFromDatabase) =>
        // Previous keeps the greater id of the two candidates and next the smaller, so the one
        // nearer to the requested id wins on each side.
        val previous = chooseEvent(previousInMemory, previousFromDatabase, (x, y) => EventId.eventIdOrdering.gt(x, y))
        val next = chooseEvent(nextInMemory, nextFromDatabase, (x, y) => EventId.eventIdOrdering.lt(x, y))

        replyTo ! AdjacentEventsResponse(previous, next)
        context stop self

      case Terminated(`replyTo` | `eventLogPersistenceActor`) =>
        context stop self
    }
  }

  private[this] object LoadAdjacentEventsExecutionActor extends NameWithSequenceNumberSupport {
    def props(inMemoryEvents: IndexedSeq[Event],
              replyTo: ActorRef,
              msg: LoadAdjacentEvents,
              eventLogPersistenceActor: ActorRef): Props = {
      Props(new LoadAdjacentEventsExecutionActor(inMemoryEvents, replyTo, msg, eventLogPersistenceActor))
    }
  }

  private[this] object QueryExecutionActor extends NameWithSequenceNumberSupport {

    def props(eventLogPersistenceActor: ActorRef,
              query: EventQuery,
              replyTo: ActorRef,
              events: IndexedSeq[Event],
              lastAssignedId: EventId): Props = {
      Props(new QueryExecutionActor(eventLogPersistenceActor, query, replyTo, events, lastAssignedId))
    }
  }

  private[this] class QueryExecutionActor(eventLogPersistenceActor: ActorRef,
                                          query: EventQuery,
                                          replyTo: ActorRef,
                                          events: IndexedSeq[Event],
                                          lastAssignedId: EventId
                                         ) extends Actor with AkkaLogging {

    /**
     * All fields work on the snapshot taken when the query started, so events added to the log
     * later are not seen.
     */
    private[this] val filteredInMemoryEvents = events.filter(query.criteria)
    private[this] val limitedInMemoryEvents = filteredInMemoryEvents.slice(query.drop, query.drop + query.take)
    private[this] val filteredInMemorySize = filteredInMemoryEvents.size
    //Indicating that more results existed in the in memory event log
    private[this] val isMoreThanTakenPrefixInMemory: Boolean = filteredInMemorySize - query.drop > query.take

    private[this] lazy val minInMemoryIdOpt: Option[EventId] =
      // Smallest id across the whole snapshot, defined only when some snapshot event matches the
      // criteria.
      if (filteredInMemoryEvents.nonEmpty) Some(events.minBy(_.id).id) else None

    override def preStart(): Unit = {
      context.watch(replyTo)
      context.watch(eventLogPersistenceActor)

      val limitedInMemorySize = limitedInMemoryEvents.size
      // Three outcomes: memory alone holds the answer; memory holds more than the requested page
      // and no total size is needed, so the page is sent as incomplete; otherwise the persistence
      // supplies the rest.
      if (mustBeCompletelyInMemory(query.criteria)) {
        logger.debug(s"Only in memory events for $query")
        val eqr = EventQueryResult.bySortingAndTakeApplied(query, limitedInMemoryEvents, isMoreThanTakenPrefixInMemory,
          if (query.returnTotalSize) Some(filteredInMemorySize) else None)
        replyTo ! eqr
        context.stop(self)
      } else if (isMoreThanTakenPrefixInMemory && !query.returnTotalSize && query.hasDefaultOrdering) {
        logger.debug(s"Taken prefix in memory for $query")
        replyTo ! EventQueryResult.bySortingAndTakeApplied(query, limitedInMemoryEvents, incomplete = true, totalSizeOption = None)
        context.stop(self)
      } else {
        logger.debug(s"Asking persistence for $query")
        askPersistencyForRemainingEvents(filteredInMemorySize, limitedInMemorySize)
      }
    }

    private[this] lazy val smallestMatchingEventIdOption: Option[EventId] =
      if (filteredInMemoryEvents.isEmpty) None
      else Option(filteredInMemoryEvents.minBy(_.id).id)

    private[this] def askPersistencyForRemainingEvents(filteredInMemorySize: Int,
                                                       limitedInMemorySize: Int
                                                      ): Unit = {
      // Example: drop 3, take 10 and 8 in-memory matches give an in-memory page of 5, so the
      // persistence is asked for 5 with drop max(3 - 8, 0) = 0.
      val persistentTake = query.take - limitedInMemorySize ensuring (_ >= 0)
      val persistentDrop = (query.drop - filteredInMemorySize).max(0)
      // Restricting persisted results to ids below the smallest in-memory match keeps them from
      // repeating buffered events.
      val criteriaExcludingInMemory = smallestMatchingEventIdOption.fold(query.criteria) {
        smallestMatchingEventId =>
          query.criteria && EventFieldComparison(EventFields.IdField, LessThan, smallestMatchingEventId)
      }

      val persistenceQuery = query.copy(criteria = criteriaExcludingInMemory, drop = persistentDrop, take = persistentTake)

      eventLogPersistenceActor ! persistenceQuery
    }

    /** A query may only be handled by the in-memory events if the whole prefix requested is inside the memory buffer. */
    private[this] def mustBeCompletelyInMemory(criteria: EventQueryCriterion): Boolean = {
      import EventId.eventIdOrdering.mkOrderingOps

      criteria match {
        // Id-greater-than is served from memory when the id is at least lastAssignedId or at least
        // the smallest snapshot id; id-equals only when the smallest match has that id; AND needs
        // one side to qualify, OR needs both.
        case EventFieldComparison(EventFields.IdField, GreaterThan, id: EventId) if id >= lastAssignedId =>
          true
        case EventFieldComparison(EventFields.IdField, GreaterThan, requestedId: EventId) if minInMemoryIdOpt.exists(_ <= requestedId) =>
          true
        case EventFieldComparison(EventFields.IdField, Equals, requestedId: EventId) =>
          smallestMatchingEventIdOption.contains(requestedId)
        case andQuery: AndEventQuery =>
          mustBeCompletelyInMemory(andQuery.c1) || mustBeCompletelyInMemory(andQuery.c2)
        case orQuery: OrEventQuery =>
          mustBeCompletelyInMemory(orQuery.c1) && mustBeCompletelyInMemory(orQuery.c2)
        case other =>
          false
      }
    }

    override def receive: Receive = {
      case EventQueryResult(_, persistedEvents, persistentIncomplete, persistentSizeOption) =>

        // Total size adds the in-memory match count to the persisted count and stays None unless
        // the persistence reports one.
        val totalSizeOption = persistentSizeOption.map(_ + filteredInMemoryEvents.size)
        replyTo ! EventQueryResult.bySortingAndTakeApplied(query, limitedInMemoryEvents ++ persistedEvents,
          persistentIncomplete || isMoreThanTakenPrefixInMemory, totalSizeOption)
        context.stop(self)

      case Terminated(`replyTo` | `eventLogPersistenceActor`) =>
        context.stop(self)
    }

    import context.dispatcher

    private[this] val killMe: Cancellable =
      // Stops the execution after the configured maximum query time even without a reply; the
      // parent then sees Terminated, and postStop cancels the timer on normal completion.
      context.system.scheduler.scheduleOnce(informationmodelConfig.duration.eventLogActorMaxQuery, self, PoisonPill)

    override def postStop(): Unit = {
      killMe.cancel()
    }
  }

}
