/*
 * Manages stored process records on the instrument: at construction it reads every record folder
 * under the configured records path on the IO dispatcher and hands each loaded record to the
 * service actor, then starts a scheduled watcher that deletes the oldest completed records while
 * free disk space is below the configured fraction. Recording sessions and export requests both
 * run through that same service actor. An export is read by polling the actor once per tick
 * through a blocking iterator. Constructor statements run top to bottom, so the actor exists
 * before the loading callback and the watcher first send to it.
 */
package com.valsavel.bpc.processrecords.impl.instrument

import java.io.{File, FileReader}

import akka.actor.ActorRef
import akka.pattern._
import com.renvaro.controller.common.informationmodel.events.{EventSink, EventSinkComponent}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.collection.TakeUntilIterator.WithTakeUntil
import com.renvaro.controller.utils.concurrent.FutureOps
import com.renvaro.controller.utils.io.IOUtils
import com.renvaro.controller.utils.logging.{DefaultLogging, Logger, LoggerFactory, LoggingComponent}
import com.renvaro.controller.utils.progress.Progress
import com.valsavel.bpc.BpcEvents
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.json.process.ProcessMetadataJSONProtocol._
import com.valsavel.bpc.json.process.ProcessSettingsJSONProtocol._
import com.valsavel.bpc.process.api
import com.valsavel.bpc.realm.BpcUnitRealm
import com.valsavel.bpc.processrecords.api._
import com.valsavel.bpc.processrecords.api.messages.request
import com.valsavel.bpc.processrecords.api.messages.response._
import com.valsavel.bpc.processrecords.impl.common.ActorBasedProcessRecordsService
import spray.json.JsonReader
import akka.actor.Cancellable
import akka.actor.ActorSystem

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.control.NonFatal
import com.valsavel.bpc.process.api.ProcessMetadata
import com.renvaro.controller.utils.io.FileUtils
import com.valsavel.bpc.process.api.ProcessSettings
import scala.util.Failure
import scala.util.Try
import scala.util.Success

class BpcInstrumentProcessRecordsService(val actorSystem: ActorSystem,
                                         val applicationConfig: BpcApplicationConfig,
                                         informationModel: ActorRef,
                                         eventLogActor: ActorRef,
                                         processHistoryServiceFactory: ProcessHistoryServiceFactory,
                                         loggerFactory: LoggerFactory)
                                        (implicit override val eventSink: EventSink)
  extends ActorBasedProcessRecordsService
  with ProcessRecorder
  with ProcessRecordExport
  with LoggingComponent
  with EventSinkComponent
  with DefaultLogging {

  /**
   * Looked up once and passed to the startup load, so reading record folders runs on the IO
   * dispatcher rather than the caller's thread.
   */
  val IODispatcher: ExecutionContext = actorSystem.dispatchers.lookup(DispatcherKeys.IODispatcher)

  import BpcInstrumentProcessRecordsService._
  import request._

  /**
   * Created before the startup load below, because the load's completion callback sends AddRecord
   * messages to this actor.
   */
  protected[this] val serviceActor: ActorRef = actorSystem.actorOf(BpcInstrumentProcessRecordsServiceActor.props, ProcessRecordsService.Name)

  logger.info(s"Started instrument controller process records service @${serviceActor.path}")

  // Load the process history
  loadRecordsFromFileSystem(applicationConfig.storage.processRecordsPath)(IODispatcher, logger) onComplete {
    // Records reach the actor one message each, in the order the loader returned them; an empty
    // records folder yields no messages.
    case Success(records) =>
      logger.info(s"Loaded ${records.size} process records from ${applicationConfig.storage.processRecordsPath}")
      records.foreach { record =>
        serviceActor ! BpcInstrumentProcessRecordsServiceActor.AddRecord(record)
      }
    // A failed load is only logged; the service still starts, with no records added.
    case Failure(exception) =>
      logger.error(s"Unable to load process records from ${applicationConfig.storage.processRecordsPath}", exception)
  }

  /**
   * Keeps the handle of the single scheduled free-space task, so restarting the watcher replaces
   * the old schedule instead of adding a second one.
   */
  private[this] object ProcessRecordsQuota {
    private[this] var quotaWatcherTaskOpt: Option[Cancellable] = None

    def stopWatcher() {
      quotaWatcherTaskOpt.foreach { watcher =>
        watcher.cancel()
        quotaWatcherTaskOpt = None
      }
    }

    def startWatcher() {
      // Cancelling first means repeated calls leave exactly one scheduled task.
      stopWatcher()
      quotaWatcherTaskOpt =
        // The same interval is used as the initial delay and as the period, so the first check
        // runs one interval after start.
        Some(actorSystem.scheduler.schedule(applicationConfig.storage.freeSpaceCheckInterval, applicationConfig.storage.freeSpaceCheckInterval) {
          enforceFreeSpace()
        })
    }

    private[this] def enforceFreeSpace() = {
      // Deletes the oldest completed records one after another until enough space is free
      def inner(accumulatedDeleted: Int): Future[Int] = {
        // Checked before each deletion, so nothing is deleted when enough space is already free.
        if (needsMoreFreeSpace) {
          val deletedRecordFuture = deleteOldest()

          // Only logs the failure; the flatMap below decides how the recursion ends.
          deletedRecordFuture.onFailure {
            case e =>
              logger.warn(s"Unable to enforce file system process records quota. Total: ${applicationConfig.storage.processRecordsPath.getTotalSpace}, free: ${applicationConfig.storage.processRecordsPath.getFreeSpace}", e)
          }

          // Either turns a failed future into Left, so a deletion failure ends the loop with the
          // count so far instead of failing the whole future.
          deletedRecordFuture.either.flatMap {
            case Right(Deleted(_)) => 
              val newDeletedCount = accumulatedDeleted + 1
              if ( needsMoreFreeSpace ) {
                inner(newDeletedCount)
              }
              else {
                Future successful newDeletedCount
              }
            // The record vanished between lookup and delete; the loop retries without counting it.
            case Right(RecordNotFound(pId)) =>
              logger.debug(s"Record with id $pId was already gone, checking if we need to delete more records.")
              inner(accumulatedDeleted)
            // Covers NoRecordsToDelete from deleteOldest, so running out of completed records ends
            // the recursion.
            case Left(error) => 
              //stop recursion when we run out of records to delete.
              Future successful accumulatedDeleted
          }
        } else Future successful accumulatedDeleted
      }
      val deletedFuture: Future[Int] = inner(0)
      // The event fires only when at least one record was deleted; a run that deletes nothing
      // stays silent.
      deletedFuture.foreach { deleted =>
        if (deleted > 0)
          BpcEvents.processRecordsHaveBeenAutomaticallyDeleted(deleted).submit
      }
    }

    /**
     * Example: 100 GB total with a minimum free fraction of 0.1 needs 10 GB free, so 8 GB free
     * returns true and 12 GB returns false.
     */
    private[this] def needsMoreFreeSpace: Boolean =
      applicationConfig.storage.processRecordsPath.getFreeSpace <
      applicationConfig.storage.processRecordsPath.getTotalSpace * applicationConfig.storage.processRecordsMinFreeSpace

    /**
     * Only completed records are candidates; among them the smallest by stop ordering is deleted.
     */
    private[this] def deleteOldest(): Future[DeleteRecordResponse] =
      loadRecent().map(_.processRecords.filter(_.isComplete)).flatMap { recent =>
        // There might be no completed process in the records
        val oldestOpt = if (recent.isEmpty) None else Some(recent.min(ProcessRecord.Orderings.ByStop))
        oldestOpt match {
          case Some(record) =>
            deleteRecord(record.processId)
          case _ =>
            Future.failed(NoRecordsToDelete)
        }
      }
  }

  def startRecording(processId: api.ProcessId, unitRealm: BpcUnitRealm): RecordingSession = {

    logger info s"Starting recording session for $processId"

    // Each call builds a fresh session that shares the service's actor, information model and
    // records path.
    new DefaultRecordingSession(
      tickInterval = applicationConfig.duration.tickInterval,
      informationModel = informationModel,
      processId = processId,
      unitRealm = unitRealm,
      eventLogActor = eventLogActor,
      processRecordsPath = applicationConfig.storage.processRecordsPath,
      informationModelConfig = informationmodelConfig,
      actorSystem = actorSystem,
      serviceActor = serviceActor,
      processHistoryServiceFactory = processHistoryServiceFactory)(implicitLogger)
  }

  // Placed after the loading call and method definitions; as a constructor statement it starts the
  // watcher as soon as the service is built.
  ProcessRecordsQuota.startWatcher()

  /**
   * The future completes once the actor confirms the session. The returned iterator blocks its
   * consumer while it polls progress.
   */
  def startExport(processID: api.ProcessId, targetFile: File): Future[(ExportSessionID, Iterator[Progress.Detail[api.ProcessId]])] = {

    for {
      // A reply for another process ID, or any other reply type, does not match, and the future
      // fails.
      sessionID <- (serviceActor ? request.ExportRecord(processID, targetFile)).collect { case StartedRecordExport(`processID`, sessionID) => sessionID}
    } yield {

      // Polls the export progress once per tick until a final result arrives
      (sessionID,
       WithTakeUntil(Iterator.continually {
          // Each element of the iterator sends a fresh progress request to the actor.
          updateProgress(sessionID)
        }
        .map { progressFuture =>
          // Sleeping one tick per element paces polling, so reading the iterator takes at least
          // one tick per progress value.
          Thread.sleep(applicationConfig.duration.tickInterval.toMillis) 
          Try {
              // Waits for the reply for at most the ask timeout; a timeout lands in the Failure
              // branch below.
              Await.result(progressFuture, timeout.duration)
          } match {
            case Success(progress) =>
              progress
            // Cancels the session on the actor and yields a Failed detail with zero units, whose
            // non-Unknown result ends iteration.
            case Failure(ex) =>
              logger.error(s"Export failed, cancelling export in actor implementation to cleanup the session.", ex)
              cancelExport(sessionID)
              Progress.Detail.Failed[api.ProcessId](processID, overallUnits = 0, reason = Progress.Reason.Unknown)
          }
        })
        .takeUntil(_.result != Progress.Result.Unknown))
    }
  }
  
  /**
   * Sends the cancel request and logs only when the actor confirms with ExportCanceled; the caller
   * does not wait for that reply.
   */
  def cancelExport(sessionID: ExportSessionID) {
    serviceActor ? request.CancelExport(sessionID) collect {
      case ExportCanceled(_) => logger debug s"Export session with ID $sessionID was canceled."
    }
  }

  /**
   * The future fails when the reply is not a ProgressUpdate.
   */
  private[this] def updateProgress(sessionID: ExportSessionID): Future[Progress.Detail[api.ProcessId]] = {
    (serviceActor ? UpdateProgress(sessionID)).collect { case ProgressUpdate(_, detail) =>  detail }
  }
}

object BpcInstrumentProcessRecordsService {

  /**
   * A case object, so every failure from deleteOldest that has no candidate is this same instance.
   */
  case object NoRecordsToDelete extends Exception("There are no more records to delete to free disk space.")

  private def loadRecordsFromFileSystem(recordsFolder: File)
                                       (implicit executionContext: ExecutionContext,
                                        logger: Logger): Future[Seq[ProcessRecord]] = {
    val foldersById: Seq[(api.ProcessId, File)] =
      // Names that do not parse as a process ID are skipped; breakOut builds the Seq directly from
      // the array.
      recordsFolder.list().collect {
        case api.ProcessId.FromString(processId) => processId -> new File(recordsFolder, processId.asString)
      }(scala.collection.breakOut)

    // Loads all folders concurrently; flatten drops the None results of corrupt folders.
    Future.traverse(foldersById) {
      case (processId, processRecordFolder) =>
        loadProcessRecord(processId, processRecordFolder)
    }.map(_.flatten)
  }

  private def loadProcessRecord(processId: api.ProcessId, recordFolder: File)
                               (implicit executionContext: ExecutionContext,
                                logger: Logger): Future[Option[ProcessRecord]] = {
    (for {
      meta <- loadMetadata(recordFolder)
      settings <- loadSettings(recordFolder)
        // When the export file is missing, the filter fails the future with
        // NoSuchElementException, and the recovery below then handles it like any other exception.
        isComplete <- checkForExportZip(recordFolder) if isComplete // only if all files are present the record is valid
      } yield {
        Some(ProcessRecord(processId, meta, settings, isComplete))
      }) recoverWith {
      // A folder that fails to load is deleted from disk and reported as None, so one corrupt
      // record does not fail the whole startup load.
      case e: Exception =>
        // We could not load the process record, it's corrupt and should be deleted
        logger.error(s"Corrupted process record. Unable to load record from $recordFolder.", e)
        // A failed delete is logged and swallowed, and the result is still None.
        try {
          FileUtils.deleteRecursively(recordFolder)
        }
        catch {
          case NonFatal(exception) =>
            logger.error(s"Unable to delete corrupted process record: $recordFolder", exception)
        }
        Future.successful(None)
    }
  }

  private[this] def loadMetadata(recordsFolder: File)
                                (implicit executionContext: ExecutionContext): Future[ProcessMetadata] =
    loadJson[ProcessMetadata](new File(recordsFolder, DefaultRecordingSession.MetadataFileName))

  private[this] def loadSettings(recordFolder: File)
                                (implicit executionContext: ExecutionContext): Future[ProcessSettings] =
    loadJson[ProcessSettings](new File(recordFolder, DefaultRecordingSession.SettingsFileName))

  private[this] def checkForExportZip(recordFolder: File)
                                (implicit executionContext: ExecutionContext):Future[Boolean] = Future {
    // Only checks for a regular file with the record name; the file's contents are not read.
    new File(recordFolder, DefaultRecordingSession.ProcessRecordFileName).isFile
  }
  
  /**
   * Reads and parses inside the future, so a missing file or bad JSON fails the future instead of
   * throwing to the caller.
   */
  private[this] def loadJson[T](file: File)
                               (implicit reader: JsonReader[T], executionContext: ExecutionContext): Future[T] = Future {
    val jsonStringContent = IOUtils.withCloseable(new java.io.BufferedReader(new FileReader(file))) { fileReader =>
      // Lines are joined with newline separators, and the reader is closed by withCloseable.
      fileReader.lines().toArray.toSeq.mkString("\n")
    }

    import spray.json._
    // convertTo throws when the JSON does not fit T, which fails the enclosing future.
    JsonParser(jsonStringContent).convertTo[T]
  }
}
