/*
 * Runs one actor that owns the event-log database. On start it migrates or initializes the file,
 * builds a DAO over the opened database and reads how many events are stored. A storage request
 * first deletes events when the batch would exceed the configured maximum and reports the
 * deletion, then saves the batch. It then notifies the event log actor, the requester and the
 * persistence scheduler. Other messages load, query, acknowledge or delete events through the same
 * DAO, while an in-memory count follows each change.
 */
package com.renvaro.controller.persistence.eventlog

import java.io.File

import akka.actor.{Props, Actor, ActorRef, PoisonPill}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.events.Events.eventDatabaseOverflowEvent
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationChannelActor
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.AllUnitModelsReady
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys._
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.variables.ValueType.LongValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.persistence._
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.environment.OtaEventHandling
import com.renvaro.controller.utils.logging.{Logger, Logging}

import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.EventLogPropertiesElements._

import scala.collection.immutable.Seq

/**
 * The self-type requires the DAO, file, scheduler, event log, information model, migration and
 * Slick components to be mixed in with this trait, which supplies the collaborators the actor
 * messages.
 */
trait EventLogPersistenceComponentV2 extends PersistenceComponent {
  this: EventLogDaoComponent
  with DatabaseFileProvider
  with PersistenceSchedulerComponent
  with EventLogComponent
  with Logging
  with InformationModelComponent
  with SQLiteSlickDatabaseMigrationComponent
  with SQLiteSlickComponent =>

  protected def systemRealm: com.renvaro.controller.common.informationmodel.realm.SystemRealm
  /**
   * Lazy, so the path is resolved only on first use in initialize, not when the trait is built.
   */
  private[this] lazy val maxStoredEventsPath = systemRealm.resolvePath(EventLogElement / MaxStoredEventsElement)

  class EventLogPersistenceActor(settings: EventDatabaseSettings, databaseFile: File) extends Actor with Logging with OtaEventHandling {

    import migration._

    protected def logger: Logger = EventLogPersistenceComponentV2.this.logger

    /**
     * These three fields are set in preStart and stay null or zero until then, so no message
     * handler may run before it.
     */
    private[this] var openedDatabase: OpenedDatabase = _
    private[this] var dao: EventLogPersistenceDao = _
    private[this] var currentlyStoredEvents: Long = 0l
    override protected val serviceName: String = "EventLogPersistence"

    override def preStart(): Unit = {
      subscribeToOtaEvents()
      // Migration or initialization must finish before the DAO is built on the resulting open
      // database.
      val pendingMigration = migrateOrInitialize(databaseFile)
      openedDatabase = pendingMigration.openedDatabase
      dao = createEventLogPersistenceDao(openedDatabase)
      // The count is read here and again after pruning, and otherwise adjusted in memory. Every save or delete below
      // must update it to keep it in step.
      currentlyStoredEvents = dao.getNumberOfStoredEvents
    }

    override def postStop(): Unit = {
      openedDatabase.close()
    }

    protected def shutdownService: () => Unit = () => shutdown()

    /**
     * OTA messages are matched first, and the persistence cases below handle everything else.
     */
    def receive: Receive = listeningToOtaEvents orElse {
      case AllUnitModelsReady(_) =>
        initialize()
      case EventsForStorage(events, replyTo) =>
        handleEventsForStorage(events, replyTo)
      case PersistenceComponent.Flush =>
        // A scheduled flush is not written here; it asks the event log actor to store its buffered
        // events.
        eventLogActor ! StoreEventsDueToScheduledFlush
      case EventsStored => // ignore this case for now
      case LoadEventFromDatabase(id, replyTo) =>
        val event: Option[Event] = dao.loadEvent(id)
        sender ! LoadEventResponse(event, replyTo)
      case TryUpdateNotification(ack) =>
        // One updated row means the stored notification data for the acknowledged event was
        // replaced, and any other count leads to an AcknowledgementIgnored reply.
        val numUpdatedRows = dao.tryUpdateNotificationData(ack.acknowledgedEvent.id, ack.upToDateAcknowledgedEvent.notificationDataOpt.get)
        if(numUpdatedRows == 1) {
          sender ! NotificationUpdatedBy(ack)
        } else {
          sender ! com.renvaro.controller.common.informationmodel.events.AcknowledgementIgnored(ack)
        }
      case LoadNotificationDataForAck(acknowledgementEvent) =>
        val notiDataOpt = dao.loadNotification(acknowledgementEvent.acknowledgedEvent.id)
        // if the notificationData is not found, ignore it
        notiDataOpt foreach { notiData =>
          sender ! LoadedNotificationDataForAck(acknowledgementEvent, notiData)
        }
      case LoadAdjacentEvents(id, criterion) =>
        val events = dao.loadAdjacentEvents(criterion.simplifyCriterion, id)
        sender ! AdjacentEventsResponse(events._1, events._2)
      case BatchedAcknowledgementByQueryWithAvailableIds(availIdsForAssigning, query, subjectId, timestamp, nonce) =>
        val (ackEvents, remainingIds) = dao.acknowledgeEvents(availIdsForAssigning, query, subjectId, timestamp)
        // The acknowledgement events created by the DAO are stored as new rows, so the count grows
        // by their number.
        currentlyStoredEvents += ackEvents.size
        checkStoredEventsCount()
        sender ! BatchedAcknowledgementByQueryWithAvailableIdsComplete(ackEvents, remainingIds, nonce)
      case AcquireIdentifiers =>
        // Reserves a block of Constants.idRange event ids in the database and hands the range to
        // the sender.
        val range = dao.allocateEventIds(Constants.idRange)
        sender ! DeliverIdentifiers(range)
      case query: EventQuery =>
        val result = dao.queryEvents(query)
        sender ! result
      case DeleteAllEvents =>
        dao.deleteAllEvents()
        currentlyStoredEvents = 0
        checkStoredEventsCount()
        sender ! DeleteAllEventsDone
    }

    private def initialize(): Unit = {
      // The first element is the overall pending count and the second the per-channel counts.
      val pendingCount = dao.getPendingNotificationCount
      eventLogActor ! NotificationChannelActor.InitializeNotificationCount(pendingCount = pendingCount._1,
        channelPendingCount = pendingCount._2)
      persistenceScheduler ! RequestFlush
      // Writes the configured maximum into the information model as a long value, under the
      // default system session.
      informationModelRoot ! AddressedV2(path = maxStoredEventsPath, sessionData = SessionData.defaultSystem,
        operation = Write(VariableValue(value = settings.maxStoreableEvents)(valueType = LongValueType, subjectId = SessionData.defaultSystem.subjectId)))
    }

    private[this] def checkStoredEventsCount(): Unit = {
    }

    private[this] def handleEventsForStorage(events: Seq[Event], replyTo: ActorRef): Unit = {
      if(events.nonEmpty) {
        // Deletes at least settings.deletedEvents events. For example, with a maximum of 1000, 990
        // stored and deletedEvents 100, a batch of 20 is 10 short, so 100 are deleted. A batch of
        // 200 is 190 short, so 190 are deleted.
        if(currentlyStoredEvents + events.size > settings.maxStoreableEvents) {
          val missingSpace = currentlyStoredEvents + events.size - settings.maxStoreableEvents
          val amountOfDeletedEvents = Math.max(missingSpace, settings.deletedEvents)
          dao.deleteEvents(amountOfDeletedEvents) match {
            // The sequence numbers of the first and last deleted events give the range reported in
            // the overflow event.
            case (Some(startEvent), Some(endEvent)) =>
              val startId = startEvent.sequenceNumber
              val endID = endEvent.sequenceNumber
              informationModelRoot ! eventDatabaseOverflowEvent(amountOfDeletedEvents, startId, endID, subject = Some(SystemSubjectId.default))
            case _ =>
              logger.error("The event database is full and no events can be deleted.")
          }
          // The count is read back from the database, since fewer events than requested may have
          // been removed, even when the DAO returns no bounds.
          currentlyStoredEvents = dao.getNumberOfStoredEvents
        }
        dao.saveEvents(events)
        currentlyStoredEvents += events.size
        checkStoredEventsCount()
      }
      // These replies are sent even for an empty batch, so the scheduler receives Flushed after
      // every request.
      eventLogActor ! EventsStored(events)
      replyTo ! EventsStored(events)
      persistenceScheduler ! PersistenceComponent.Flushed
    }
  }

  override def shutdown(): Unit = {
    // Both the persistence actor and the scheduler are stopped by the same call.
    persistenceActor ! PoisonPill
    persistenceScheduler ! PoisonPill
  }

  object EventLogPersistenceActor {
    /**
     * The file defaults to the provider's databaseFile, and the actor runs on the
     * PersistenceIoDispatcher dispatcher.
     */
    def props(settings: EventDatabaseSettings, databaseFile: File = databaseFile): Props = Props(new EventLogPersistenceActor(settings, databaseFile)).withDispatcher(PersistenceIoDispatcher)
  }
}
