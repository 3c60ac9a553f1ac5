package com.renvaro.controller.persistence

import java.io.File

import com.renvaro.controller.persistence.implementation.slick.SlickComponent

/**
 * provides services to open or initialize a database and migrate its schema as needed
 */
trait DatabaseMigrationComponent {
  // Must be mixed into a SlickComponent.
  this: SlickComponent ⇒

  /** provides migration services */
  def migration: DatabaseMigration

  /** defines how the schema of persisted data is migrated */
  trait DatabaseMigration {
    /**
     * opens (migrating as needed) or creates a database file
     * @param databaseFile the [[File]] where the returned database is stored. Does not need to exist.
     * @return the opened (possibly freshly created) database and a flag indicating if a new database was initialized
     */
    def migrateOrInitialize(databaseFile: File): MigrationResult
  }

  /** contains some status information about the result of a migration (or initialization) */
  case class MigrationResult(openedDatabase: OpenedDatabase, newDatabaseInitialized: Boolean)

  /**
   * Message and cause default to null, which Exception treats as absent, so either can be omitted.
   */
  class DatabaseMigrationException(message: String = null, cause: Throwable = null) extends Exception(message, cause)
}
