/*
 * Stores IIM backups as pretty-printed JSON files in one folder, one file per Uid, and answers
 * persist, existence-check, retrieve and delete requests with reply messages to the sender. The
 * actor starts with an empty behaviour and switches to its request handler in preStart, after
 * trying to create the folder. Before a write over an existing file, older copies are shifted to
 * numbered suffixes up to MaxBackups; a delete request uses the same rotation. File work runs on
 * the IO dispatcher chosen in props.
 */
package com.valsavel.bpc.persistence

import java.io.{File, BufferedReader, FileReader, FileWriter}

import akka.actor.{Actor, Props}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.io.{FileUtils, IOUtils}
import com.valsavel.bpc.json.IimBackupJsonProtocolComponent
import com.valsavel.bpc.persistence.api.{IimBackup, Uid}
import com.valsavel.bpc.persistence.api.request._
import com.valsavel.bpc.persistence.api.response._
import spray.json._
import com.renvaro.controller.utils.bool.Implicits._

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext
import scala.language.postfixOps
import scala.util.control.NonFatal

object IimMigrationPersistenceService {

  def props(
    valueTypeRegistry: ValueTypeRegistry,
    symbolListRegistry: SymbolListRegistry,
    backupFolder: File
  ): Props = {
    Props(
      new IimMigrationPersistenceService(
        backupFolder = backupFolder,
        valueTypeRegistry = valueTypeRegistry,
        symbolListRegistry = symbolListRegistry
      )
    ).withDispatcher(DispatcherKeys.IODispatcher)
  }

  val DefaultPersistencePrefix: String = "iim"

  /**
   * Highest numeric suffix kept; a file already at this index is deleted on the next rotation.
   */
  private[persistence] val MaxBackups = 3
  /**
   * Matches names such as "abc1.2": an alphanumeric base, a dot and one digit; any other name
   * falls to the unindexed case in rotateBackups.
   */
  private[persistence] val BackupFileRegex = s"^([a-zA-Z0-9]+)\\.(\\d)$$".r
}

class IimMigrationPersistenceService private (
  backupFolder: File,
  val valueTypeRegistry: ValueTypeRegistry,
  val symbolListRegistry: SymbolListRegistry
) extends Actor with AkkaLogging with IimBackupJsonProtocolComponent
with SymbolListRegistryComponent with ValueTypeRegistryComponent {

  import IimMigrationPersistenceService._
  import IimBackupJsonProtocol._

  override def preStart(): Unit = {
    // A failed mkdirs is only logged; the actor still switches to handleRequests, and later writes
    // then come back as ValuesNotPersisted.
    if (!backupFolder.exists() && !backupFolder.mkdirs()) {
      logger.error("Unable to initialize iim backup and restore persistence service because data folder cannot be created.")
    }
    context become handleRequests
  }

  /**
   * Accepts nothing; preStart replaces it with handleRequests.
   */
  override def receive: Receive = Map.empty

  implicit private[this] val executionContext: ExecutionContext = context.dispatcher

  private[this] val handleRequests: Receive = {
    case PersistValues(uid, backup) =>
      val targetFile = new File(backupFolder, uid.fileName)
      val json = backup.toJson(IimBackupJsonWriter).prettyPrint
      // createFile first rotates any existing file of this name, so the previous backup survives
      // as ".1".
      createFile(targetFile) match {
        case Some(backupFile) =>
          try {
            IOUtils.withCloseable(new FileWriter(backupFile)) {
              writer => writer write json
            }
            sender() ! ValuesPersisted(uid)
          } catch {
            case NonFatal(reason) => sender() ! ValuesNotPersisted(uid, reason.toString)
          }
        case None =>
          sender() ! ValuesNotPersisted(uid, s"${targetFile.getAbsolutePath} could not be created.")
      }

    case HasPersistedValues(uid) =>
      findBackup(uid) match {
        case Some(_) => sender() ! FoundPersistedValues(uid)
        case None => sender() ! ValuesNotFound(uid)
      }

    case RetrieveValues(uid) =>
      findBackup(uid) match {
        case Some(backupFile) =>
          try {
            IOUtils.withCloseable(new BufferedReader(new FileReader(backupFile))) { reader =>
              // Rejoins the file's lines with "\n" so spray-json parses the whole document at
              // once.
              val backedUpSnapshotJson: JsValue = reader.lines().iterator().asScala.mkString("\n").parseJson
              val backedUpSnapshot = backedUpSnapshotJson.convertTo[IimBackup](IimBackupJsonReader)
              sender() ! PersistedValues(uid, backedUpSnapshot)
            }
          } catch {
            // A read or parse failure is answered like a missing file, so the caller cannot tell a
            // corrupt backup from an absent one.
            case NonFatal(exception) =>
              logger error(s"Unable to parse backup file for ${uid}: ${exception}", exception)
              sender() ! ValuesNotFound(uid)
          }

        case None =>
          sender() ! ValuesNotFound(uid)
      }

    case DeleteValues(uid) =>
      // Nothing is removed outright: the current file becomes ".1", and the reply is sent whatever
      // the renames did.
      rotateBackups(uid.fileName)
      sender() ! ValuesDeleted(uid)
  }

  /**
   * Only a regular file counts; a directory with the uid's name gives None.
   */
  private[this] def findBackup(uid: Uid): Option[File] = {
    val backupFile = new File(backupFolder, uid.fileName)
    (backupFile.isFile).option(backupFile)
  }

  /**
   * Clears the way by rotating an existing file or deleting a directory, then returns Some only if
   * createNewFile reports it made a new file; false or an exception yields None after logging.
   */
  private[this] def createFile(targetFile: File): Option[File] = {
    if (targetFile.isFile) {
      logger warn ("A snapshot file already existed where only snapshot backups were expected. Assuming last update was cancelled by power cycle and creating new backup.")
      rotateBackups(targetFile.getName)
    } else if (targetFile.isDirectory) {
      logger warn ("Unexpectedly found a directory where we want to write iim backup files: " + targetFile.getAbsolutePath)
      FileUtils.deleteRecursively(targetFile)
    }

    try {
      val fileCreated: Boolean = targetFile.createNewFile()
      val result = fileCreated.option(targetFile)
      result match {
        case some @ Some(_) => some
        case None => logger error s"Unable to create file ${targetFile.getAbsolutePath} (Unknown Reason)."
          None
      }
    } catch {
      case NonFatal(ioException) =>
        logger error (s"Unable to create file ${targetFile.getAbsolutePath}: $ioException", ioException)
        None
    }
  }

  // Shifts every backup of baseName one index up, highest first; the one at MaxBackups is deleted.
  private[this] def rotateBackups(baseName: String): Unit = for (
    file <- backupFolder.listFiles(new java.io.FilenameFilter() {
      // Sorting by name and reversing puts the highest index first, so with abc, abc.1 and abc.3
      // present, abc.3 is deleted, then abc.1 becomes abc.2 and abc becomes abc.1, and no rename
      // lands on a name still in use.
      def accept(dir: File, name: String): Boolean = name == baseName || (name startsWith (baseName + "."))
    }) sortBy {
      _.getName
    } reverse
  ) {
    file.getName match {
      case BackupFileRegex(serialNumber, index) =>
        if (index.toInt == MaxBackups) file.delete()
        else file.renameTo(new File(backupFolder, s"$serialNumber.${index.toInt + 1}"))

      // The unindexed current file moves to index 1.
      case fileName @ _ => file.renameTo(new File(backupFolder, s"${fileName}.1"))
    }
  }

}
