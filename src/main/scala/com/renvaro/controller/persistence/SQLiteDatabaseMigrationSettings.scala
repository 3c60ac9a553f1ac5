/*
 * Reads database migration settings from a Config section: the target version, storage directory,
 * file name and per-version string lists for upgrades and downgrades. Upgrade lists are sorted
 * from the oldest version to the newest, and downgrade lists from the newest first.
 */
package com.renvaro.controller.persistence

import java.io.File

import com.typesafe.config.Config

import scala.collection.SortedMap

case class SQLiteDatabaseMigrationSettings(
  requiredVersion: Version,
  storagePath: File,
  filename: String,
  upgradeProcedures: SortedMap[Version,List[String]],
  downgradeProcedures: SortedMap[Version,List[String]]
) {

  // Only an existing regular file fails this check, so a missing directory passes. A failure
  // throws IllegalArgumentException.
  require(!storagePath.isFile, "The storage path should not be a file: " + storagePath)

  val databaseFile = new File(storagePath, filename)

  def withDatabaseFile(file: File): SQLiteDatabaseMigrationSettings = {
    // The copy reruns the require check and recomputes databaseFile.
    copy(storagePath = file.getParentFile, filename = file.getName)
  }
}

object SQLiteDatabaseMigrationSettings {
  def apply(config: Config): SQLiteDatabaseMigrationSettings = {
    import scala.collection.JavaConversions._

    def procedureMap(config: Config): SortedMap[Version, List[String]] = {
      // Each config entry maps one version to its list of strings, and the sorted map orders the
      // entries by Version.ordering.
      scala.collection.SortedMap[Version, List[String]]()(Version.ordering) ++ config.entrySet().map{ entry =>
        // Dotted keys come back quoted from entrySet, so "\"1.2\"" becomes 1.2 before parsing.
        val versionStr = entry.getKey.replace("\"", "")
        Version(versionStr) -> config.getStringList(entry.getKey).toList
      }(scala.collection.breakOut)
    }

    val upgradeProcedures = procedureMap(config.getConfig("upgradeProcedures"))
    // Downgrades are ordered from the newest version to the oldest
    val downgradeProcedures = scala.collection.SortedMap[Version, List[String]]()(implicitly[Ordering[Version]].reverse) ++ procedureMap(config.getConfig("downgradeProcedures"))

    new SQLiteDatabaseMigrationSettings(
      Version(config.getString("version")),
      new File(config.getString("storagePath")),
      config.getString("filename"),
      upgradeProcedures,
      downgradeProcedures
    )
  }
}
