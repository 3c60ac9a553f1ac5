package com.renvaro.controller.persistence.eventlog

import org.joda.time.DateTime
import scala.collection.immutable.NumericRange
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.common.informationmodel.events.EventId
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.AcknowledgementEvent
import com.renvaro.controller.common.informationmodel.events.EventQuery
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.common.informationmodel.events.EventQueryResult

/**
 * Provides the interface to the event log database.
 */
trait EventLogDaoComponent {
  // The self-type means this trait can only be mixed into something that is also a SlickComponent,
  // which is where OpenedDatabase comes from.
  this: SlickComponent =>

  /**
   * The concrete DAO type is left abstract and only bounded by the Like trait, so each
   * implementing component fixes it and can expose extra members on its own DAO.
   */
  protected[this] type EventLogPersistenceDao <: EventLogPersistenceDaoLike

  protected[this] def eventLogPersistenceDao: EventLogPersistenceDao = ???

  trait EventLogPersistenceDaoLike {

    /**
     * The allocated ids come back as a NumericRange of Long, so the requested count is described
     * as a range rather than a materialised list of ids.
     */
    def allocateEventIds(count: Long): NumericRange[Long]

    def getNumberOfStoredEvents: Long

    def saveEvents(events: Seq[Event]): Unit

    def queryEvents(query: EventQuery): EventQueryResult

    def loadEvent(id: EventId): Option[Event]

    def loadAdjacentEvents(criterion: EventQueryCriterion, middleEventId: EventId): (Option[Event], Option[Event])

    def initializeNextAvailableEventId(id: Long): Unit

    def getPendingNotificationCount: (Int, Map[NotificationChannel.Type.Symbol, Int])

    /**
     * Loads the notification data of a particular event.
     */
    def loadNotification(id: EventId): Option[NotificationData]

    def tryUpdateNotificationData(
      eventId: EventId,
      notificationData: NotificationData): Int

    /**
     * Tries to acknowledge a number of events returned by the requested query.
     * A result event is only returned if the related event was successfully updated.
     * Not all events matching the query are acknowledged if the query's `take`
     * parameter is set.
     *
     * No events are returned for any ids passed through `availableIdsForAssigning`
     * for those the event-ids were assigned using [[allocateEventIds()]].
     * @return ([[AcknowledgementEvent]]s which were actually updated,
     *           [[EventId]]s which were _not_ updated)
     */
    def acknowledgeEvents(
      availableIdsForAssigning: Seq[EventId],
      query: EventQuery,
      subjectId: SubjectId,
      timestamp: DateTime): (Seq[AcknowledgementEvent], Seq[EventId])

    /**
     * Erases the first `count` number of events from the database.
     * @return ([[EventId]] of the first deleted event, [[EventId]] of the last deleted event)
     */
    def deleteEvents(count: Long): (Option[EventId], Option[EventId])

    /**
     * Erases all events in the database.
     */
    def deleteAllEvents(): Unit
  }

  /**
   * Factory binding a new DAO to an already opened database. Callers open the database first and
   * pass it in; the DAO does not open it itself.
   */
  protected[this] def createEventLogPersistenceDao(
    openedDatabase: OpenedDatabase): EventLogPersistenceDao
}
