package com.renvaro.controller.persistence.eventlog

import com.typesafe.config.Config

/**
 * Contains general runtime -settings for the event database. Database migration
 * is handled with a separate [[SQLiteDatabaseMigrationSettings]]-instance.
 */
case class EventDatabaseSettings(
    maxStoreableEvents: Long,
    deletedEvents: Long)

object EventDatabaseSettings {
  /**
   * Both keys are read with getLong, so a missing or non-numeric entry in the given config block
   * throws instead of falling back to a default.
   */
  def apply(config: Config): EventDatabaseSettings = {
    EventDatabaseSettings(
      config.getLong("maxStoredEventCount"),
      config.getLong("deleteStoredEventCount"))
  }
}
