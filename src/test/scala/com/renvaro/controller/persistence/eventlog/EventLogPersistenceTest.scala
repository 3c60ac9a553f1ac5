/*
 * Assembles the Slick event log DAO over a SQLite file in a temporary directory, migrating or
 * initializing the schema on open. The test checks saving, counting, querying, loading,
 * notification counts and deletion. Assembly mixes in the database, migration, logging and debug
 * components and defines the members they rely on. The test saves three events under allocated
 * ids, then queries them by priority and by context.
 */
package com.renvaro.controller.persistence.eventlog

import java.io.File
import java.nio.file.Files

import akka.actor.ActorSystem
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.persistence._
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.debug.DefaultRuntimeDebugComponent
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

/** The event log DAO on a database file created from the configured schema. */
class EventLogPersistenceTest {

  private class Assembly(val actorSystem: ActorSystem, dir: File)
    extends SlickEventLogPersistenceDaoComponent with SlickEventLogPersistenceSchema
      with SQLiteSlickDatabaseMigrationComponent with SQLiteVersionRecordDaoComponent with SlickDatabaseAccess
      with SQLiteSlickComponent with DatabaseFileProvider with DefaultRuntimeDebugComponent with AkkaLoggingComponent
      with ActorSystemComponent with ThrowingFatalErrorRaiseComponent with Logging {
    /**
     * Takes the configured migration settings and redirects only the database file into the test
     * directory.
     */
    private[this] val settings = SQLiteJDBCSlickEventLogPersistenceComponent.migrationSettings(actorSystem).withDatabaseFile(new File(dir, "events.db"))
    val migration = SQLiteJDBCSlickDatabaseMigration(settings, "EventsTest")
    /**
     * These lazy members are evaluated on first use, not while the class is being built.
     */
    protected[this] lazy val databaseFile = settings.databaseFile
    protected[this] lazy val database = openDatabaseFileBased(databaseFile).database
    protected val runtimeDebugger = createRuntimeDebugger("EventsTest")
    protected[this] lazy val logger = loggerFactory("EventsTest")
    /**
     * The file is migrated or created first, and the DAO is then built on the opened database.
     */
    def open(): EventLogPersistenceDao = createEventLogPersistenceDao(migration.migrateOrInitialize(databaseFile).openedDatabase)
  }

  /**
   * Event id n gets the timestamp n seconds after the epoch in UTC, and its context is the
   * canonicalized path.
   */
  private def event(id: Long, priority: Priority.Symbol, context: String, notification: Option[NotificationData]) =
    Event.Default(EventTypeId("4711"), EventSubclass("test"), EventKind.Single, priority, EventId.from(id), s"event $id",
      new DateTime(1000L * id, DateTimeZone.UTC), Some(UnknownSubjectId), Path(context).canonicalized, None, None,
      EventVisibility.General, notification, None, Nil)

  @Test def eventsAreStoredAndQueried(): Unit = {
    val system = ActorSystem("EventLogPersistenceTest")
    try {
      val dao = new Assembly(system, Files.createTempDirectory("events").toFile).open()
      val ids = dao.allocateEventIds(3)
      assertEquals(3, ids.size)
      // Only the alarm carries a notification, unacknowledged and on one channel.
      val alarm = event(ids(1), Priority.Alarm, "unit/pump",
        Some(NotificationData(hasBeenAcknowledged = false, None, None, Set(NotificationChannel.Type.all.head))))
      dao.saveEvents(Seq(event(ids(0), Priority.Info, "unit/pump", None), alarm, event(ids(2), Priority.Warn, "other", None)))

      assertEquals(3L, dao.getNumberOfStoredEvents)
      // Filtering for at least Warn keeps the warning and the alarm. The expected order is newest
      // id first, and the total size of 2 is present because returnTotalSize was asked for.
      val important = dao.queryEvents(EventQuery(EventQueryCriterion.atLeastAsImportantAsWarn, returnTotalSize = true))
      assertEquals(Seq(ids(2), ids(1)), important.events.map(_.id.sequenceNumber))
      assertEquals(Some(2), important.totalSizeOption)
      // The same-or-child context of unit matches both unit/pump events, again newest first, and
      // leaves out the event in other.
      val inUnit = dao.queryEvents(EventQuery(EventQueryCriterion.sameOrChildContext(Path("unit").canonicalized)))
      assertEquals(Seq(ids(1), ids(0)), inUnit.events.map(_.id.sequenceNumber))
      assertEquals(Some(alarm.message), dao.loadEvent(alarm.id).map(_.message))
      // The unacknowledged alarm notification is the one pending.
      assertEquals(1, dao.getPendingNotificationCount._1)

      // Deleting 2 events is expected to remove the two oldest, return the first and last removed
      // ids, and leave one event stored.
      assertEquals((Some(EventId.from(ids(0))), Some(EventId.from(ids(1)))), dao.deleteEvents(2))
      assertEquals(1L, dao.getNumberOfStoredEvents)
    } finally system.terminate()
  }
}
