/*
 * An actor that keeps an in-memory set of process records, answers lookups, deletes record
 * directories and copies a record's file to a target while tracking each copy as an export
 * session. All of its state lives in the arguments of serving and is replaced through
 * context.become; only canceledSessions sits outside it, because the copy reads it from another
 * thread. Copy and delete work runs as Futures on the IO dispatcher, and their results come back
 * to the actor as the internal messages below. A delete of a record that an export session still
 * refers to is held in pendingDeletes and hidden from lookups until an UpdateProgress poll sees
 * that session's final result. Sessions are dropped only by such a poll.
 */
package com.valsavel.bpc.processrecords.impl.instrument

import java.io.File
import java.util.UUID

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.progress.Progress.{Detail, Reason, Result}
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.processrecords.api.messages.request._
import com.valsavel.bpc.processrecords.api.messages.response._
import com.valsavel.bpc.processrecords.api.{ExportSessionID, ProcessRecord}
import com.valsavel.bpc.processrecords.impl.instrument.DefaultRecordingSession.ProcessRecordFileName
import com.valsavel.bpc.processrecords.impl.instrument.BpcInstrumentProcessRecordsServiceActor._
import com.valsavel.bpc.utils.io.file.BpcFileUtils

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

object BpcInstrumentProcessRecordsServiceActor {

  def props: Props = Props(new BpcInstrumentProcessRecordsServiceActor())

  /**
   * Internal messages that the actor sends to itself from Future callbacks, so that every state
   * change still happens inside message handling.
   */
  private[instrument] case class AddRecord(record: ProcessRecord)
  private[instrument] case class Updating(sessionID: ExportSessionID, id: ProcessId, written: Long, overall: Long)
  private[instrument] case class Canceled(sessionID: ExportSessionID, id: ProcessId)
  private[instrument] case class Success(sessionID: ExportSessionID, id: ProcessId, overall: Long)
  private[instrument] case class Failed(sessionID: ExportSessionID, id: ProcessId, overall: Long)
  private[instrument] case class Session(currentProgress: Detail[ProcessId])

  /**
   * Runs on the copy's thread and only sends a message; the Updating handler adds each reported
   * written value to the session's running total.
   */
  private def updateProgress(service: ActorRef, written: Long, overall: Long, sessionID: ExportSessionID, processId: ProcessId) = {
    service ! Updating(sessionID, processId, written, overall)
  }

  /**
   * A session counts as finished once its progress carries any result other than Result.Unknown.
   */
  private def isComplete(currentProgress: Detail[ProcessId]) = currentProgress.result != Result.Unknown
}

class BpcInstrumentProcessRecordsServiceActor extends Actor with AkkaLogging {

  /**
   * Blocking file copies and recursive deletes run on this dispatcher instead of the actor's own.
   */
  private[this] val IODispatcher: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
  private[this] val applicationConfig = new BpcApplicationConfig(context.system.settings.config, loggerFactory)

  /**
   * Volatile because the copy's isCancelled check reads this map on threads outside the actor's
   * message handling, while only the actor's message handling writes it. A key being present means
   * cancellation was requested for that session.
   */
  @volatile
  private[this] var canceledSessions = Map.empty[ExportSessionID, ActorRef]

  override def receive: Receive = serving(Map.empty, Map.empty, Map.empty)

  /**
   * publicAPI is tried first, and internalAPI only handles messages that publicAPI does not match;
   * both see the same three maps.
   */
  private[this] def serving(records: Map[ProcessId, ProcessRecord], exportSessions: Map[ExportSessionID, Session], pendingDeletes: Map[ProcessRecord, ActorRef]): Receive = publicAPI(records, exportSessions, pendingDeletes) orElse internalAPI(records, exportSessions, pendingDeletes)

  // @formatter:off
  private[this] def publicAPI(records: Map[ProcessId, ProcessRecord], exportSessions: Map[ExportSessionID, Session], pendingDeletes: Map[ProcessRecord, ActorRef]): Receive = {
    case LoadRecord(id)                   => findRecordAndRespond(records, pendingDeletes, id)
    case DeleteRecord(id)                 =>
      records.get(id) match {
        case Some(record) =>
          // A record is still in use if any export session's progress identifier equals its
          // process id, whatever state that session is in.
          exportSessions.values.find(_.currentProgress.identifier == record.processId) match {
            // The delete is deferred, and the sender is stored so it can be told again when the
            // files are really removed.
            case Some(_)  => context.become(serving(records, exportSessions, pendingDeletes + (record -> sender())))
            case None     =>
              // The file deletion runs asynchronously, but the record leaves the map at once.
              delete(record)
              context.become(serving(records - record.processId, exportSessions, pendingDeletes))
          }
          // Deleted is sent at once in both branches, even when the actual deletion has only been
          // deferred.
          sender() ! Deleted(id)
        case None => sender() ! RecordNotFound(id)
      }

    case LoadRecentMetadata               => sender() ! RecentMetadata(filteredRecords(records, pendingDeletes).values.toSeq.map(_.processMetadata))
    case LoadRecentRecords                => sender() ! RecentRecords(filteredRecords(records, pendingDeletes).values.toSeq)
    case ExportRecord(id, targetFile)     =>
      // The source path is built only from the id, so it does not matter whether the record is in
      // the map; java.io.File.length gives 0 for a missing file.
      val sourceFile = processExport(id)
      val sourceLength = sourceFile.length()
      val sessionID = ExportSessionID(UUID.randomUUID())
      // The new session starts at 0 of sourceLength units. For example, a 1000-byte file starts as
      // Updating(id, 0, 1000).
      val newSessions: Map[ExportSessionID, Session] = exportSessions + (sessionID -> Session(Detail.Updating(id, 0L, sourceLength)))
      startExport(sessionID, records, newSessions, id, sourceFile, sourceLength, targetFile)
      sender() ! StartedRecordExport(id, sessionID)
      // Callback messages are handled only after this message finishes, so they always find the
      // session in newSessions.
      context.become(serving(records, newSessions, pendingDeletes))
    case CancelExport(sessionID)          => markCanceledAndRespond(exportSessions, sessionID)
    case UpdateProgress(sessionID)        =>
      // A poll for an unknown id is only logged. Sessions are
      // removed only here, once a poll sees a final result.
      exportSessions.get(sessionID).map(_.currentProgress) match {
        case None => logger.warn(s"Progress requested for unknown export session ${sessionID}.")
        case Some(currentProgress) =>
          sender() ! ProgressUpdate(sessionID, currentProgress)
          if (isComplete(currentProgress)) {
            val (newRecords, newPendingDeletes) =
              // Only a record that also has a pending delete is removed here. Otherwise the maps
              // stay as they are.
              records.get(currentProgress.identifier).filter(pendingDeletes.contains) match {
                case Some(record) =>
                  delete(record)
                  // The requester stored in the DeleteRecord handler receives its second Deleted
                  // here.
                  pendingDeletes.get(record).foreach(_ ! Deleted(record.processId))
                  (records - record.processId, pendingDeletes - record)
                case None =>
                  (records, pendingDeletes)
              }
            context.become(serving(newRecords, exportSessions - sessionID, newPendingDeletes))
          }
      }
  }
  // @formatter:on

  private[this] def filteredRecords(records: Map[ProcessId, ProcessRecord], pendingDeletes: Map[ProcessRecord, ActorRef]) = {
    // Records are hidden by processId, so a pending delete masks whatever record that id maps to
    // now.
    records -- pendingDeletes.keySet.map(_.processId)
  }

  /**
   * The acknowledgement goes out even for unknown session ids, but only known sessions get a
   * cancellation flag that the copy can see.
   */
  private[this] def markCanceledAndRespond(exportSessions: Map[ExportSessionID, Session], sessionID: ExportSessionID): Unit = {
    // if we are still processing the session that should be canceled, we add the sender of the cancellation request to a
    // list for canceled sessions/senders to inform, if the actual canceling is completed.
    if (exportSessions contains sessionID) {
      canceledSessions += (sessionID -> sender())
    }
    // and immediately send an acknowledgement to the cancellation request sender.
    sender() ! ExportCanceled(sessionID)
  }

  private def findRecordAndRespond(records: Map[ProcessId, ProcessRecord], pendingDeletes: Map[ProcessRecord, ActorRef], id: ProcessId): Unit = {
    // A missing id gives RecordNotFound and a found one is wrapped in Record, and records with a
    // pending delete count as missing.
    sender ! filteredRecords(records, pendingDeletes).get(id).fold[Any](RecordNotFound(id))(Record)
  }

  /**
   * Each record has its own directory, processRecordsPath/<id.asString>, and delete removes that
   * directory recursively.
   */
  private def processDirectory(id: ProcessId) = new File(applicationConfig.storage.processRecordsPath, id.asString)

  private def processExport(id: ProcessId): File = new File(processDirectory(id), ProcessRecordFileName)

  private[this] def internalAPI(records: Map[ProcessId, ProcessRecord], exportSessions: Map[ExportSessionID, Session], pendingDeletes: Map[ProcessRecord, ActorRef]): Receive = {

    // A record whose processId is already present replaces the existing entry.
    case AddRecord(record) =>
      logger.info(s" Got a new process record: ${record}, adding to current: ${records}")
      context become serving(records + (record.processId -> record), exportSessions, pendingDeletes)

    case Updating(sessionID, _, written, _) =>
      val newSessions = exportSessions.get(sessionID) match {
        // Only a session that is still Updating takes the increment. Reports that arrive after a
        // final result, or for an unknown session, are dropped. For example, 100 processed plus 50
        // written gives Updating(id, 150, overall).
        case Some(Session(progress: Detail.Updating[ProcessId])) =>
          val newProgress = Detail.Updating(progress.identifier, progress.processedUnits + written, progress.overallUnits)
          exportSessions + (sessionID -> Session(newProgress))
        case _ => exportSessions
      }
      context.become(serving(records, newSessions, pendingDeletes))

    case Success(sessionID, id, overall) =>
      // The cancel flag is cleared so the map does not keep an entry for a session that has
      // finished.
      canceledSessions -= sessionID
      val newSessions = updateSession(exportSessions, sessionID, Detail.Success(id, overall))
      context.become(serving(records, newSessions, pendingDeletes))

    // The canceller gets the final Canceled progress only if the session exists and a cancel was
    // recorded. The session itself stays in the map until it is polled.
    case Canceled(sessionID, id) =>
      val newSessions = updateSession(exportSessions, sessionID, Detail.Canceled(id))
      newSessions.get(sessionID).foreach { newSession =>
        canceledSessions.get(sessionID) match {
          case Some(canceller) =>
            canceller ! ProgressUpdate(sessionID, newSession.currentProgress)
            canceledSessions -= sessionID
          case None =>
        }
      }
      context.become(serving(records, newSessions, pendingDeletes))

    case Failed(sessionID, id, overall) =>
      canceledSessions -= sessionID
      // The failure cause is only logged in startExport; the session reports Reason.Unknown with
      // overall set to the source length.
      val newSessions = updateSession(exportSessions, sessionID, Detail.Failed(id, overall, Reason.Unknown))
      context.become(serving(records, newSessions, pendingDeletes))
  }

  /**
   * An unknown session id leaves the map unchanged, so late results for removed sessions have no
   * effect.
   */
  private def updateSession(exportSessions: Map[ExportSessionID, Session], sessionID: ExportSessionID, newProgress: Detail[ProcessId]) = {
    exportSessions.get(sessionID) match {
      case Some(session) => exportSessions + (sessionID -> session.copy(currentProgress = newProgress))
      case None => exportSessions
    }
  }

  private def startExport(sessionID: ExportSessionID, records: Map[ProcessId, ProcessRecord], exportSessions: Map[ExportSessionID, Session], id: ProcessId, sourceFile: File, sourceLength: Long, targetFile: File): Unit = {
    val IOEC = IODispatcher
    // onComplete callbacks run on the actor's dispatcher, while the copy runs on IOEC.
    implicit val actorEC = context.dispatcher

    // Callbacks run outside message handling, so they use this captured reference and reach the
    // actor only by messages.
    val service = self
    Future(
      BpcFileUtils.copy(sourceFile, targetFile, written => updateProgress(service, written, sourceLength, sessionID, id),
        isCancelled = () => canceledSessions.contains(sessionID))
    )(IOEC).onComplete {
      // A copy result of 0 bytes from a non-empty source is taken as cancellation. This case is tried before the
      // sourceLength case.
      case scala.util.Success(0L) if sourceLength != 0L =>
        // For example, a 1000-byte source that returns 0 is reported as Canceled. A 0-byte source
        // that returns 0 skips this case and matches the next one as Success.
        service ! Canceled(sessionID, id)
      // The backticks make this match the value of sourceLength instead of binding a new name.
      case scala.util.Success(`sourceLength`) =>
        service ! Success(sessionID, id, sourceLength)
      case scala.util.Success(unexpectedLength) =>
        logger.warn(s"Copy of ${sourceFile.getAbsolutePath} to ${targetFile.getAbsolutePath} was kind of successful. However, file sizes differ. Source size: $sourceLength vs. written size $unexpectedLength")
        // A short or long copy still counts as success, with the real count; for example, 1000
        // expected and 800 written gives Success(sessionID, id, 800).
        service ! Success(sessionID, id, unexpectedLength)
      case Failure(reason) =>
        logger.error(s"Unable to export process record for ${id}.", reason)
        service ! Failed(sessionID, id, sourceLength)
    }
  }

  /**
   * The deletion runs in the background and its outcome is only logged; callers have already
   * updated their maps and replied.
   */
  private[this] def delete(processRecord: ProcessRecord): Unit = {
    val IOEC = IODispatcher
    implicit val actorEC = context.dispatcher

    Future(FileUtils.deleteRecursively(processDirectory(processRecord.processId)))(IOEC).onComplete {
      case scala.util.Success(files) => logger.debug(s"Successfully deleted files: ${files}.")
      case Failure(exception) => logger.error(s"Unable to delete process records for ${processRecord.processId}.", exception)
    }
  }

}
