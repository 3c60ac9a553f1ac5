package com.renvaro.controller.persistence.eventlog

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.{ AcknowledgementEvent, Constants, Event, EventId, EventQuery, EventQueryResult }
import com.renvaro.controller.common.informationmodel.events.Event.{ Ordering => EventOrdering }
import com.renvaro.controller.common.informationmodel.events.Event.Ordering.{ Default, ForNotifications, IncreasingId, MinPrio }
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.{ ComparisonOperator, Equals, EventFieldComparison, EventQueryCriterion, GreaterThan, GreaterThanOrEquals, LessThan, LessThanOrEquals, NotEquals }
import com.renvaro.controller.common.informationmodel.events.query.EventFields.IdField
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.persistence.Isos.Implicits._
import com.renvaro.controller.persistence.Isos.DateTime.viaMillisIso
import com.renvaro.controller.persistence.{DatabaseFileProvider, SlickDatabaseAccess}
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy.Implicits.lockdown
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.collection.mutable.MemoCache
import com.renvaro.controller.utils.debug.RuntimeDebugComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{ Logger, LoggingComponent }

import org.joda.time.DateTime

import scala.collection.breakOut
import scala.collection.immutable.NumericRange
import scala.concurrent.ExecutionContext
import slick.lifted.CompiledFunction

trait SlickEventLogPersistenceDaoComponent extends EventLogDaoComponent {
  this: SQLiteSlickComponent
    with DatabaseFileProvider
    with SlickEventLogPersistenceSchema
    with RuntimeDebugComponent
    with LoggingComponent
    with ActorSystemComponent
    with SlickDatabaseAccess
    with FatalErrorRaiseComponent =>
  import driver.api._

  override protected[this] type EventLogPersistenceDao = SlickEventLogPersistenceDao

  /** Slick based implementation of the event log persistence. */
  class SlickEventLogPersistenceDao(openedDatabase: OpenedDatabase = openDatabaseFileBased(databaseFile)) extends EventLogPersistenceDaoLike {
    /**
     * Runs the map and flatMap steps that combine the database actions.
     */
    private[this] implicit def executionContext: ExecutionContext = actorSystem.dispatcher

    /** Compiled queries for a criterion and an ordering, parameterized by the value of the id filter. */
    private[this] class CachedEventCompiledQuery(criterion: EventQueryCriterion, ordering: EventOrdering) {
      /** Compares the event id with the given value; without an operator every event passes. */
      private[this] def eventIdFilter(eventComparisonOpt: Option[ComparisonOperator], c: ConstColumn[Option[EventId]], events: PersistentTables.Events): Rep[Option[Boolean]] = {
        eventComparisonOpt match {
          // Yields the same column type as the comparisons, so every variant compiles to the same
          // query shape.
          case None                      ⇒ (Some(true): Option[Boolean]) // Neutral
          case Some(Equals)              ⇒ events.id === c
          case Some(NotEquals)           ⇒ events.id =!= c
          case Some(LessThan)            ⇒ events.id < c
          case Some(LessThanOrEquals)    ⇒ events.id <= c
          case Some(GreaterThan)         ⇒ events.id > c
          case Some(GreaterThanOrEquals) ⇒ events.id >= c
        }
      }

      /**
       * The comparison operator changes the query shape and cannot be a bound parameter. Each
       * operator therefore gets its own compiled query, and only the id value, drop and take are
       * bound.
       */
      private[this] def createCompiled(eventComparisonOpt: Option[ComparisonOperator]): CachedEventCompiledQuery.CFE = Compiled {
        (drop: ConstColumn[Long], take: ConstColumn[Long], idQueryPart: ConstColumn[Option[EventId]]) =>
          val queryWithoutSort =
            PersistentTables.Events.eventWithNotification.filter(createFilterFunction(criterion)).filter {
              case (events, _) ⇒ eventIdFilter(eventComparisonOpt, idQueryPart, events)
            }

          val queryWithSort = ordering match {
            case Default ⇒
              queryWithoutSort.sortBy { case (events, _) ⇒ events.id.desc }
            case IncreasingId ⇒
              queryWithoutSort.sortBy { case (events, _) ⇒ events.id.asc }
            case ForNotifications ⇒
              // The id serves as the second sort key, so events of equal priority keep a fixed
              // order and drop/take paging is repeatable.
              queryWithoutSort.sortBy { case (events, _) ⇒ (events.priority.desc, events.id.desc) }
            case MinPrio ⇒
              queryWithoutSort.sortBy { case (events, _) ⇒ (events.priority.asc, events.id.desc) }
          }
          // Paging is applied after sorting, so drop and take count positions in the sorted
          // result.
          queryWithSort.drop(drop).take(take)
      }

      private[this] def createCompiledLength(eventComparisonOpt: Option[ComparisonOperator]): CachedEventCompiledQuery.CFL = Compiled {
        (idQueryPart: ConstColumn[Option[EventId]]) ⇒
          PersistentTables.Events.eventWithNotification.filter(createFilterFunction(criterion)).filter {
            case (events, _) ⇒ eventIdFilter(eventComparisonOpt, idQueryPart, events)
          }.length
      }

      /**
       * Each variant is compiled only when its operator is first used.
       */
      lazy val compiledQueryDefault = createCompiled(None)
      lazy val compiledQueryE = createCompiled(Some(Equals))
      lazy val compiledQueryNE = createCompiled(Some(NotEquals))
      lazy val compiledQueryLT = createCompiled(Some(LessThan))
      lazy val compiledQueryLTE = createCompiled(Some(LessThanOrEquals))
      lazy val compiledQueryGT = createCompiled(Some(GreaterThan))
      lazy val compiledQueryGTE = createCompiled(Some(GreaterThanOrEquals))

      lazy val compiledLengthQueryDefault = createCompiledLength(None)
      lazy val compiledLengthQueryE = createCompiledLength(Some(Equals))
      lazy val compiledLengthQueryNE = createCompiledLength(Some(NotEquals))
      lazy val compiledLengthQueryLT = createCompiledLength(Some(LessThan))
      lazy val compiledLengthQueryLTE = createCompiledLength(Some(LessThanOrEquals))
      lazy val compiledLengthQueryGT = createCompiledLength(Some(GreaterThan))
      lazy val compiledLengthQueryGTE = createCompiledLength(Some(GreaterThanOrEquals))

    }

    private[this] object CachedEventCompiledQuery {
      type CFL = CompiledFunction[ConstColumn[Option[EventId]] => Rep[Int], ConstColumn[Option[EventId]], Option[EventId], Rep[Int], Int]
      type CFE = CompiledFunction[(ConstColumn[Long], ConstColumn[Long], ConstColumn[Option[EventId]]) => Query[(PersistentTables.Events, Rep[Option[PersistentTables.Notifications]]), (PersistedEvent, Option[NotificationContainer]), Seq], (ConstColumn[Long], ConstColumn[Long], ConstColumn[Option[EventId]]), (Long, Long, Option[EventId]), Query[(PersistentTables.Events, Rep[Option[PersistentTables.Notifications]]), (PersistedEvent, Option[NotificationContainer]), Seq], Seq[(PersistedEvent, Option[NotificationContainer])]]
    }

    /** Caches already compiled queries.*/
    private[this] object GeneralQueries {
      private[this] val maxCachedGeneralQueries = 15
      /**
       * Holds compiled queries for at most 15 criterion and ordering pairs.
       */
      private[this] val cache = MemoCache[(EventQueryCriterion, EventOrdering), CachedEventCompiledQuery](maxCachedGeneralQueries) {
        case ((eventCriterion, order)) ⇒ new CachedEventCompiledQuery(eventCriterion, order)
      }
      def apply(criterion: EventQueryCriterion, ordering: EventOrdering) = cache((criterion, ordering))
    }

    /** Compiled queries for the predecessor and the successor of an event according to a criterion. */
    private[this] class CachedAdjacentCompiledQuery(criterion: EventQueryCriterion) {
      /**
       * Sorted ascending and filtered to larger ids, so the first row is the nearest matching
       * successor. The previous query mirrors this with descending order.
       */
      lazy val compiledNextQuery = Compiled { id: Rep[EventId] ⇒
        PersistentTables.Events.eventWithNotification.sortBy { case (ev, _) ⇒ ev.id.asc }.filter {
          case tables @ (ev, _) ⇒ ev.id > id && createFilterFunction(criterion)(tables)
        }
      }

      lazy val compiledPreviousQuery = Compiled { id: Rep[EventId] ⇒
        PersistentTables.Events.eventWithNotification.sortBy { case (ev, _) ⇒ ev.id.desc }.filter {
          case tables @ (ev, _) ⇒ ev.id < id && createFilterFunction(criterion)(tables)
        }
      }
    }

    /** A cache for storing already compiled queries. */
    private[this] val maxCachedAdjacentQueries = 15
    /**
     * Holds adjacent-event queries for at most 15 criteria.
     */
    private[this] val adjacentQueries = MemoCache[EventQueryCriterion, CachedAdjacentCompiledQuery](maxCachedAdjacentQueries) {
      case eventCriterion ⇒ new CachedAdjacentCompiledQuery(eventCriterion)
    }

    // Logging
    private[this] lazy val eventDaoLogger: Logger = loggerFactory("SlickEventLogDao")

    private[this] val maxIds = Compiled {
      PersistentTables.NextAvailableId.query.map { _.maxId }
    }

    private[this] val maxIdLength = Compiled {
      // Number of rows in the next-id table, which is 0 before the first allocation or
      // initialization.
      maxIds.extract.length
    }

    private[this] val countEventsQuery = Compiled {
      PersistentTables.Events.query.map(_.id).length
    }

    private[this] val pendingNotificationCountQuery = Compiled {
      PersistentTables.Notifications.query.filter { !_.hasBeenAcknowledged }.length
    }

    // FETCHING A SINGLE EVENT
    private[this] val notificationByIdQuery = Compiled { id: Rep[EventId] ⇒
      PersistentTables.Notifications.query.filter { _.eventId === id }
    }

    /** Acknowledges the events which match the given query: their notification data is marked as acknowledged
      * and an acknowledgement event is saved for each of them.
      *
      * @param availableIdsForAssigning Ids of the acknowledgement events that are allocated for this process.
      * @param query The query by which the events are found
      * @param subjectId The currently logged in user.
      * @param timestamp The system time at which the event is being acknowledged
      * @return The acknowledgement events, and the list of ids that have not been consumed and can be reused in the next query.
      */
    override def acknowledgeEvents(availableIdsForAssigning: Seq[EventId], query: EventQuery, subjectId: SubjectId, timestamp: DateTime): (Seq[AcknowledgementEvent], Seq[EventId]) = {

      // Every matched event is updated, including ones already acknowledged, so their subject and
      // timestamp are overwritten.
      def updateNotificationDataForIds(ids: Seq[EventId]) =
        PersistentTables.Notifications.query.filter(_.eventId inSetBind ids).map { n =>
          (
            n.hasBeenAcknowledged,
            n.subject.?, n.timestamp
          )
        }.update((true, Some(subjectId), timestamp))

      def allocateMissingEventIds(numberOfMissingIds: Int) =
        // A zero count skips allocation, so the next-id row is neither read nor written.
        if (numberOfMissingIds > 0) allocateEventIdsAction(numberOfMissingIds) else DBIO.successful(Seq.empty)

      executeAction(openedDatabase) {
        for {
          eventQueryResult <- queryEventsAction(query)
          events = eventQueryResult.events
          // Allocate missing ids if necessary, and then save the events...
          numberOfEvents = events.size
          numberOfNeededIds = numberOfEvents
          numberOfAvailIds = availableIdsForAssigning.size
          // Stored ids are topped up only by the shortfall. With 5 matched events and 2 available
          // ids, 3 are allocated. With 1 event and 4 available ids, none are allocated and 3 are
          // handed back.
          numberOfMissingIds = (numberOfNeededIds - numberOfAvailIds) max 0
          numRange <- allocateMissingEventIds(numberOfMissingIds)
          combinedIds = availableIdsForAssigning ++ numRange.map(EventId.from)
          // Exactly one id per matched event is taken, so the zip below pairs every event with an
          // id. The ids after these are returned to the caller for reuse.
          ackEvIds = combinedIds take numberOfNeededIds
          ackEvs = events.zip(ackEvIds).map { case (e, id) => new AcknowledgementEvent(e, timestamp, Some(subjectId), id) }
          // Updating the eventIds whose notificationData is to be updated
          updatedRows <- updateNotificationDataForIds(events.map(_.id))
          _ <- saveEventsAction(ackEvs)
        } yield (ackEvs, combinedIds drop numberOfNeededIds)
      }
    }

    /** Acknowledges the notifications of the given events which have not been acknowledged yet.
      * @return The ids of the events whose notifications have been acknowledged.*/
    def updateNotifications(idsToAcknowledge: Seq[EventId], subjectId: SubjectId, timestamp: DateTime): Seq[EventId] = {

      // Only notifications not yet acknowledged are selected. The returned ids therefore exclude
      // events that were already acknowledged.
      val actuallyAcknowledgeableIds = PersistentTables.Notifications.query.filter {
        _.eventId inSetBind idsToAcknowledge
      }.filter { !_.hasBeenAcknowledged }.map { _.eventId }.result

      def acknowledgeIds(actuallyAcknowledgeable: Seq[EventId]) = {
        PersistentTables.Notifications.query.filter { _.eventId inSetBind actuallyAcknowledgeable }.
          map { n => (n.hasBeenAcknowledged, n.subject.?, n.timestamp) }.
          update((true, Some(subjectId), timestamp))
      }

      executeAction(openedDatabase) {
        // The update is run on the ids just read, not on the requested ones.
        actuallyAcknowledgeableIds.flatMap { ids =>
          acknowledgeIds(ids).map { _ =>
            ids
          }
        }
      }
    }

    // LOADING / MANIPULATING EVENT LISTS
    private[this] def makeEvent(event: PersistedEvent, notificationOption: Option[NotificationContainer]): Event = notificationOption match {
      // Events without a notification row are returned unchanged.
      case None                        ⇒ event
      case Some(notificationContainer) ⇒ event.withNotificationData(notificationContainer.notificationData)
    }

    private[this] val makeEventFromTuple = (makeEvent _).tupled

    private[this] val eventWithNotificationById = Compiled { id: Rep[EventId] ⇒
      PersistentTables.Events.eventWithNotification.filter { case (e, _) ⇒ e.id === id }
    }

    /** Loads a notification from the database */
    override def loadNotification(id: EventId): Option[NotificationData] = {
      executeAction(openedDatabase) {
        notificationByIdQuery(id).result.headOption.map {
          _.map {
            _.notificationData
          }
        }
      }
    }

    /** Counts the notifications which have not been acknowledged yet, in total and per notification channel.*/
    override def getPendingNotificationCount: (Int, Map[NotificationChannel.Type.Symbol, Int]) = {
      import NotificationChannel.{ Type ⇒ NCT }
      val totalCount = executeAction(openedDatabase) {
        pendingNotificationCountQuery.result
      }
      val channelsCount: Map[NCT.Symbol, Int] = NCT.all.map { channel ⇒
        channel -> executeAction(openedDatabase) {
          PersistentTables.Notifications.query.filter { n ⇒
            // Counts by substring match on the text form of the channels column. One query runs
            // per channel, each in its own executeAction.
            n.channels.asColumnOf[String].like(s"%${channel.name}%") && !n.hasBeenAcknowledged
          }.length.result
        }
      }(breakOut)
      (totalCount, channelsCount)
    }

    /** Fetches a single event and its notification data from the database*/
    override def loadEvent(id: EventId): Option[Event] = {
      executeAction(openedDatabase) {
        eventWithNotificationById(id).result.headOption.map { _.map { makeEventFromTuple } }
      }
    }

    /** Updates the notification data of the event with the given id, provided that it has not been acknowledged yet.
     *  @param eventId The id of the event which is to be acknowledged
     *  @param notificationData The new notification data
     *  @return The number of updated rows, i.e. 0 if the event has already been acknowledged.*/
    override def tryUpdateNotificationData(eventId: EventId, notificationData: NotificationData): Int = {
      runtimeDebugger.executeAndAnalyse("Try updating notification data") {
        // Running the update
        executeAction(openedDatabase) {
          compiledTryUpdateNotificationData(eventId).update((notificationData.hasBeenAcknowledged, notificationData.subject, notificationData.timestamp))
        }
      }
    }

    // SAVING EVENTS
    /** This helper method creates a DBIOAction which saves the supplied events. This is especially useful in order to join
      * this action with another one (e.g. used by acknowledgeEvents) */
    private[this] def saveEventsAction(events: Seq[Event]) = {
      // Notification rows are written only for events that carry notification data.
      val notificationContainers = events.flatMap { event ⇒
        event.notificationDataOpt.map {
          case notificationData ⇒
            NotificationContainer(
              event.id,
              notificationData.hasBeenAcknowledged,
              notificationData.subject,
              notificationData.timestamp,
              notificationData.channels
            )
        }
      }

      (PersistentTables.Events.query ++= events.map { PersistedEvent.fromEvent }) zip
        (PersistentTables.Notifications.query ++= notificationContainers) map { _ ⇒ () }
    }

    /** Saves an events and the corresponding notifications to the database */
    override def saveEvents(events: Seq[Event]): Unit = {
      runtimeDebugger.executeAndAnalyse("Saving Events") {
        executeAction(openedDatabase) {
          saveEventsAction(events)
        }
      }
    }

    /**
     * The not-acknowledged condition makes the update affect 0 rows once an event has been
     * acknowledged.
     */
    private[this] val compiledTryUpdateNotificationData = Compiled { eventId: ConstColumn[EventId] ⇒
      PersistentTables.Notifications.query.filter { n ⇒ n.eventId === eventId && !n.hasBeenAcknowledged }.
        map { n ⇒ (n.hasBeenAcknowledged, n.subject.?, n.timestamp.?) }
    }

    // DELETING EVENTS
    private val firstEvents = Compiled { (count: ConstColumn[Long]) =>
      PersistentTables.Events.query.filter {
        // The sorted and limited selection sits inside an `in` subquery. This keeps the outer
        // query a plain filter on one table, which is the shape Slick can delete.
        _.id in PersistentTables.Events.query.sortBy(_.id).take(count).map(_.id)
      }
    }

    private val deletedEventIds = Compiled { (count: ConstColumn[Long]) =>
      firstEvents.extract(count).groupBy(_ => true).map {
        case (_, eventQuery) => (eventQuery.map(_.id).min, eventQuery.map(_.id).max)
      }
    }

    /** Deletes the given number of events. The events with the smallest ids will be deleted first.*/
    override def deleteEvents(count: Long): (Option[EventId], Option[EventId]) = {
      executeAction(openedDatabase) {
        // Grouping an empty selection yields no row, so deleting from an empty table reports
        // (None, None).
        val action = deletedEventIds(count).result.headOption.map {
          case Some(result) => result
          case _ => (None, None)
        }
        // The min and max ids are read before the same rows are deleted. Reading them afterwards
        // would find nothing. The delete runs through andFinally, so it also runs if that read
        // fails.
        action.andFinally {
          firstEvents(count).delete
        }
      }
    }

    /** Loads the preceding and the following event of an event specified by its id.
      * The events have to be sequentially adjacent in the filtered and sorted output of the filter, not only in the database.
      *
      * @param criterion The filter according to which the adjacent events will be determined
      * @param middleEventId The middle element according to which the adjacent events are evaluated
      * @return A tuple whose first element is the direct predecessor of the event and whose second element is the direct successor.*/
    override def loadAdjacentEvents(criterion: EventQueryCriterion, middleEventId: EventId): (Option[Event], Option[Event]) = {
      runtimeDebugger.executeAndAnalyse("Loading adjacent events") {
        val cached = adjacentQueries(criterion)
        executeAction(openedDatabase) {
          // Both lookups are combined into one action. A missing neighbour yields None on that
          // side.
          cached.compiledPreviousQuery(middleEventId).result.headOption.map { _.map { makeEventFromTuple } } zip
            cached.compiledNextQuery(middleEventId).result.headOption.map { _.map { makeEventFromTuple } }
        }
      }
    }

    /** Creates the action which loads the events matching a given query. */
    private[this] def queryEventsAction(query: EventQuery): DBIOAction[EventQueryResult, NoStream, Effect.Read] = {
      // Ensure that the query take parameter is not bigger than the maximal allowed number of events
      val effectiveTake = query.take min Constants.maxReturnedEvents
      // The criterion is simplified before the id comparison is split off. Only the non-id part
      // keys the cache, so queries differing only in the compared id value share compiled queries.
      val criterion = query.criteria.simplifyCriterion
      val (idPartOpt, nonIdPart) = EventQueryCriterion.separateIdCriterion(criterion)
      val idPartEventIdOpt = idPartOpt.map { _.value }
      val cached = GeneralQueries(nonIdPart, query.eventOrdering)

      val compiledQuery = idPartOpt match {
        case Some(EventFieldComparison(IdField, Equals, _))              ⇒ cached.compiledQueryE
        case Some(EventFieldComparison(IdField, NotEquals, _))           ⇒ cached.compiledQueryNE
        case Some(EventFieldComparison(IdField, LessThan, _))            ⇒ cached.compiledQueryLT
        case Some(EventFieldComparison(IdField, LessThanOrEquals, _))    ⇒ cached.compiledQueryLTE
        case Some(EventFieldComparison(IdField, GreaterThan, _))         ⇒ cached.compiledQueryGT
        case Some(EventFieldComparison(IdField, GreaterThanOrEquals, _)) ⇒ cached.compiledQueryGTE
        // Without a separable id comparison the neutral id filter is used.
        case _ => cached.compiledQueryDefault
      }

      def compiledLengthQuery = idPartOpt match {
        case Some(EventFieldComparison(IdField, Equals, _))              ⇒ cached.compiledLengthQueryE
        case Some(EventFieldComparison(IdField, NotEquals, _))           ⇒ cached.compiledLengthQueryNE
        case Some(EventFieldComparison(IdField, LessThan, _))            ⇒ cached.compiledLengthQueryLT
        case Some(EventFieldComparison(IdField, LessThanOrEquals, _))    ⇒ cached.compiledLengthQueryLTE
        case Some(EventFieldComparison(IdField, GreaterThan, _))         ⇒ cached.compiledLengthQueryGT
        case Some(EventFieldComparison(IdField, GreaterThanOrEquals, _)) ⇒ cached.compiledLengthQueryGTE
        case _ => cached.compiledLengthQueryDefault
      }

      def actionForTotalSize = {
        val appliedCompiledLengthQuery = compiledLengthQuery(idPartEventIdOpt)
        // Wrapped in an Option to match the result type when the total size is omitted.
        appliedCompiledLengthQuery.result.map { x => Option(x) }
      }

      // One more event than requested is loaded in order to find out whether the result is incomplete
      val appliedCompiledQuery = compiledQuery(query.drop, effectiveTake + 1, idPartEventIdOpt)

      // Uses breakOut to build the Vector directly while converting the rows.
      val actionWithJustEvents = appliedCompiledQuery.result.map { x => x.map(makeEventFromTuple)(breakOut): Vector[Event] }
      val action =
        // The extra count query runs only when the total size is requested. Otherwise the total
        // size is None.
        if (query.returnTotalSize) actionWithJustEvents.zip(actionForTotalSize)
        else actionWithJustEvents.map { _ -> None }

      action.map {
        case (eventsPlusOne, totalSize) =>
          // One row beyond the effective take is requested. With a take of 20, 21 rows arriving
          // marks the result incomplete, and it is trimmed back to 20.
          val incomplete = eventsPlusOne.size > effectiveTake
          val events: Vector[Event] =
            if (incomplete) eventsPlusOne.take(effectiveTake) else eventsPlusOne

          EventQueryResult(query, events, incomplete, totalSize)
      }
    }

    /** Loads the events which match a given query.
      *
      * @param query The actual query
      * @return The events that match the request
      */
    override def queryEvents(query: EventQuery): EventQueryResult = {
      runtimeDebugger.executeAndAnalyse("Loading events") {
        executeAction(openedDatabase) {
          queryEventsAction(query)
        }
      }
    }

    /** Reads the number of events existing in the database */
    override def getNumberOfStoredEvents: Long = {
      executeAction(openedDatabase) {
        countEventsQuery.result.map { _.toLong }
      }
    }

    /**
     * Allocates ids by advancing the stored next available id. The stored value is the first free
     * id, not the last used one. With a stored 10 and count 3, it returns 10 until 13 (ids 10, 11,
     * 12) and stores 13.
     */
    private[this] def allocateEventIdsAction(count: Long): DBIOAction[NumericRange.Exclusive[Long], NoStream, Effect.Read with Effect.Write] = {
      maxIds.result.headOption flatMap { optionalCurrent =>
        // Without a stored row the first allocation starts at 1. The row is then inserted rather
        // than updated.
        val current = optionalCurrent.getOrElse(1L)
        val last = current + count

        val upsertAction = if (optionalCurrent.isDefined)
          maxIds.update(last)
        else
          maxIds += last

        upsertAction.map { _ => current until last }
      }
    }

    /** Reads count ids and reserves them, so the caller has exclusive access to these ids.
      *
      * @param count The number of ids to allocate
      * @return A range of exclusively allocated event ids.
      */
    override def allocateEventIds(count: Long): NumericRange[Long] = {
      executeAction(openedDatabase) {
        allocateEventIdsAction(count)
      }
    }

    private[this] val countEventsWithBiggerId = Compiled { id: Rep[EventId] ⇒
      PersistentTables.Events.query.filter { _.id >= id }.length
    }

    /** Sets the next available id to the given value. This should only be called on an empty event table.*/
    override def initializeNextAvailableEventId(id: Long): Unit = {
      // The id must be positive.
      require(id > 0, "The ID should not be smaller than 0")

      val action = maxIdLength.result zip
        countEventsWithBiggerId(EventId.from(id)).result flatMap {
        // Refuses if a next-id row already exists or any event has an id at or above the
        // candidate, since allocation from the candidate would repeat existing ids.
        case (idLength, eventLength) if idLength > 0 || eventLength > 0 =>
          throw new IllegalStateException(
            "It has been tried to initialize the next available identifier, but either there is already " +
              "an identifier or there is an event having an identifier which is equals or bigger than the identifier candidate.")
        case _ =>
          maxIds += id
      }

      executeAction(openedDatabase) {
        action
      }
    }

    /** Deletes the entire event log. */
    override def deleteAllEvents(): Unit = {
      eventDaoLogger.warn("Deleting all events in the database...")
      executeAction(openedDatabase) {
        { PersistentTables.Notifications.query.delete andThen PersistentTables.Events.query.delete } andThen PersistentTables.NextAvailableId.query.delete
      }
      eventDaoLogger.warn("Deleted all events in the database!")
    }

  }

  override protected[this] def createEventLogPersistenceDao(openedDatabase: OpenedDatabase): EventLogPersistenceDao =
    new SlickEventLogPersistenceDao(openedDatabase)
}
