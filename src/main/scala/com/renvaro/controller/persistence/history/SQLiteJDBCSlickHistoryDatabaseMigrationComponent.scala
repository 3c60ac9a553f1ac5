/*
 * Wires SQLite schema migration for the history database from the migration, version record,
 * Slick, logging and actor system traits. Settings are read from the actor system's config at
 * ConfigPath. The migration object and the database are both created lazily on first use.
 */
package com.renvaro.controller.persistence.history

import com.renvaro.controller.persistence._
import akka.actor.ActorSystem
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.persistence.SlickDatabaseAccess

trait SQLiteJDBCSlickHistoryDatabaseMigrationComponent
    extends SQLiteSlickDatabaseMigrationComponent
    with SQLiteVersionRecordDaoComponent
    with SQLiteSlickComponent
    with MigrationSettingsDatabaseFileProvider
    with LoggingComponent
    with Logging
    with SlickDatabaseAccess
    with ActorSystemComponent {
  this: FatalErrorRaiseComponent =>

  /**
   * A def, so the config section is read again on every call rather than cached.
   */
  protected def historyMigrationSettings: SQLiteDatabaseMigrationSettings =
    SQLiteJDBCSlickHistoryDatabaseMigrationComponent.migrationSettings(actorSystem)

  /**
   * Points the generic migrationSettings at the history section, so any mixed-in trait that reads
   * it sees the same values as the migration.
   */
  protected[this] def migrationSettings: SQLiteDatabaseMigrationSettings = historyMigrationSettings

  /**
   * Lazy, so the migration is built on first access, from the history settings and with the label
   * "History".
   */
  lazy val migration = SQLiteJDBCSlickDatabaseMigration(historyMigrationSettings, "History")

  /** The blocking queries of SlickDatabaseAccess run on this file, opened on first use. */
  protected[this] lazy val database = openDatabaseFileBased(databaseFile).database
}

object SQLiteJDBCSlickHistoryDatabaseMigrationComponent {
  val ConfigPath = "com.renvaro.controller.persistence.HistoryPersistenceDatabase"

  /**
   * Throws a Typesafe ConfigException when ConfigPath is missing from the actor system's config.
   */
  def migrationSettings(system: ActorSystem): SQLiteDatabaseMigrationSettings =
    SQLiteDatabaseMigrationSettings(
      system.settings.config.getConfig(ConfigPath))
}
