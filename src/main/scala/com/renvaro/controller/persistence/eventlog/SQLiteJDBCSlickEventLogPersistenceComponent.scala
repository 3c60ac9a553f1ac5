/*
 * Assembles the event log persistence layer by mixing the event log schema, DAO, SQLite migration,
 * version records and Slick access with logging, an actor system and a persistence scheduler. The
 * self-type adds further components that a concrete assembly must supply. The SQLite file is
 * opened lazily on first query, and the companion object reads both migration and runtime settings
 * from a single config section.
 */
package com.renvaro.controller.persistence.eventlog

import akka.actor.ActorSystem
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.EventLogComponent
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.persistence.DefaultPersistenceSchedulerComponent
import com.renvaro.controller.persistence.SQLiteDatabaseMigrationSettings
import com.renvaro.controller.persistence.SQLiteSlickDatabaseMigrationComponent
import com.renvaro.controller.persistence.SQLiteVersionRecordDaoComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.debug.RuntimeDebugComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.persistence.{DatabaseFileProvider, SlickDatabaseAccess}

/**
 * Defines the required components for event log persistence.
 */
trait SQLiteJDBCSlickEventLogPersistenceComponent
    extends EventLogPersistenceComponentV2
    with SQLiteSlickDatabaseMigrationComponent
    with SQLiteVersionRecordDaoComponent
    with SlickEventLogPersistenceSchema
    with SlickEventLogPersistenceDaoComponent
    with SlickDatabaseAccess
    with SQLiteSlickComponent
    with InformationModelComponent
    with LoggingComponent
    with Logging
    with ActorSystemComponent
    with DefaultPersistenceSchedulerComponent {
  // These components are required but not mixed in here, so any concrete class must also extend
  // all four or it will not compile.
  this: EventLogComponent
    with DatabaseFileProvider
    with RuntimeDebugComponent
    with FatalErrorRaiseComponent =>

  /**
   * Built once, eagerly, while the trait is initialised, under the fixed name
   * "EventRuntimeDebugger".
   */
  final protected[this] val runtimeDebugger = createRuntimeDebugger("EventRuntimeDebugger")

  /**
   * Left abstract; an assembly can supply it from the companion's migrationSettings.
   */
  protected def eventLogMigrationSettings: SQLiteDatabaseMigrationSettings

  /** The blocking queries of SlickDatabaseAccess run on this file, opened on first use. */
  protected[this] lazy val database = openDatabaseFileBased(databaseFile).database
}

object SQLiteJDBCSlickEventLogPersistenceComponent {
  /**
   * Both settings readers below use this one section, so it must hold the migration keys as well
   * as maxStoredEventCount and deleteStoredEventCount.
   */
  val ConfigPath = "com.renvaro.controller.persistence.EventLogPersistenceDatabase"

  /**
   * getConfig throws a Typesafe ConfigException if the section is absent.
   */
  def migrationSettings(system: ActorSystem): SQLiteDatabaseMigrationSettings =
    SQLiteDatabaseMigrationSettings(
      system.settings.config.getConfig(ConfigPath))

  /**
   * Builds the runtime limits from the same section; a missing or non-numeric count key throws
   * from getLong.
   */
  def eventDatabaseSettings(system: ActorSystem): EventDatabaseSettings =
    EventDatabaseSettings(system.settings.config.getConfig(ConfigPath))
}
