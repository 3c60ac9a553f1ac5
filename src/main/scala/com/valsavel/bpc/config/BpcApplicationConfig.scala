/*
 * Reads BPC settings from a Typesafe Config under the com.valsavel.bpc namespace, using a default
 * value for each setting it reads. The storage namespace resolves a root directory and places the
 * persistence and process-record directories directly beneath it, creating each directory that is
 * missing. The duration namespace holds the tick interval. Nested Scala objects are initialised on
 * first access, so the directories are created then, not when the class is constructed.
 */
package com.valsavel.bpc.config

import java.io.File

import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.LoggerFactory
import com.typesafe.config.Config

import scala.concurrent.duration._

object BpcApplicationConfig {
  private val NamespacePath: String = "com.valsavel.bpc"

  private val StorageNamespace: String = "storage"
  private val StorageNamespacePath: String = s"$NamespacePath.$StorageNamespace"
  private val DurationNamespace: String = "duration"
  private val DurationNamespacePath: String = s"$NamespacePath.$DurationNamespace"
}

class BpcApplicationConfig(val config: Config, val loggerFactory: LoggerFactory) extends TypesafeNamespacedConfig {

  import com.valsavel.bpc.config.BpcApplicationConfig._

  object storage extends Namespace(StorageNamespacePath) {
    val storageRoot = ensuringWritableDirectory(new File(getOrElse[String]("storageRoot", "/data")(getString)))
    val relativeSystemPersistencePath = new File(getOrElse[String]("relativeSystemPersistencePath", "persistence")(getString))
    val relativeProcessRecordsPath = new File(getOrElse[String]("relativeProcessRecordsPath", "processes")(getString))
    /**
     * Only the last name component of the configured relative path is kept, so "a/persistence"
     * resolves to storageRoot/persistence.
     */
    val systemPersistencePath = ensuringWritableDirectory(new File(storageRoot, relativeSystemPersistencePath.getName))
    val processRecordsPath = ensuringWritableDirectory(new File(storageRoot, relativeProcessRecordsPath.getName))
    val processRecordsMinFreeSpace = getOrElse("processRecordsMinFreeSpace", 0.2)(getDouble)
    val freeSpaceCheckInterval = getOrElse("freeSpaceCheckInterval", 1L hour)(getDuration)

    // Creates the directory if missing; fails when it cannot be created
    private[this] def ensuringWritableDirectory(candidate: File) = {
      if (!candidate.exists()) if (!candidate.mkdirs()) ???
      candidate
    }
  }

  object duration extends Namespace(DurationNamespacePath) {
    val tickInterval = getOrElse("tickInterval", 1L second)(getDuration)
  }

}
