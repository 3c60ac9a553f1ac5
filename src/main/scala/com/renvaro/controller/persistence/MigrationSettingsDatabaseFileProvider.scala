/*
 * Supplies the required database file from the migration settings, read lazily on first access.
 */
package com.renvaro.controller.persistence

import java.io.File

trait MigrationSettingsDatabaseFileProvider extends DatabaseFileProvider {
  protected[this] def migrationSettings: SQLiteDatabaseMigrationSettings
  protected[this] lazy val databaseFile: File = migrationSettings.databaseFile
}
