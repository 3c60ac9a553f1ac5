/*
 * Records one process run into its own folder on disk. Setup creates the folder and starts a
 * streaming events export; conditioning starts history sampling; finish writes metadata and
 * settings as JSON, exports histories as CSV, waits for the events export and packs everything
 * into one zip. Each lifecycle call replaces the in-memory ProcessRecord and sends it to
 * serviceActor. State lives in three private objects: History holds the current history service,
 * Events holds the events writer, and Process holds the current record, the promises for the
 * written JSON files and the finish promise. Temporary export files go under a per-process temp
 * folder that cleanup deletes.
 */
package com.valsavel.bpc.processrecords.impl.instrument

import java.io._
import java.nio.charset.StandardCharsets

import akka.actor.{ActorSystem, ActorRef}
import akka.dispatch.MessageDispatcher
import akka.pattern._
import com.renvaro.controller.common.histories.api.response.Stopped
import com.renvaro.controller.common.export.EventsExportItem
import com.renvaro.controller.common.export.service.ExportMetaData
import com.renvaro.controller.common.export.HistoriesExportItem
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.GeneralElements._
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.common.informationmodel.events.{EventQuery, Event}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.concurrent._
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.io.{FileUtils, IOUtils}
import com.valsavel.bpc.export.BpcHistoriesCsvFileWriter
import com.valsavel.bpc.json.process.{DeviceMetadataJSONProtocol, ProcessSettingsJSONProtocol, ProcessMetadataJSONProtocol}
import com.valsavel.bpc.process.api.{ProcessHistoryServiceAPI, ProcessId, DeviceMetadata, ProcessMetadata, ProcessSettings}
import com.valsavel.bpc.processrecords.api.messages.request.DeleteRecord
import com.valsavel.bpc.processrecords.api.{ProcessHistoryServiceFactory, ProcessRecord, RecordingSession}
import com.valsavel.bpc.realm.{BpcGenericElements, BpcUnitRealm, BpcDeviceRealm}
import com.valsavel.bpc.symbollists.ProcessState
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}
import org.joda.time.{DateTimeZone, DateTime}
import spray.json.JsonWriter
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success}
import scala.concurrent.{Promise, ExecutionContext, Future, blocking}
import DefaultRecordingSession._
import BpcGenericElements._

/**
 * The imported actorSystem.dispatcher is the implicit context for most futures here. The imported
 * informationModelAsk is the implicit timeout for every ask.
 */
class DefaultRecordingSession(tickInterval: FiniteDuration,
                              informationModel: ActorRef,
                              processId: ProcessId,
                              unitRealm: BpcUnitRealm,
                              eventLogActor: ActorRef,
                              processRecordsPath: File,
                              informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                              actorSystem: ActorSystem,
                              serviceActor: ActorRef,
                              processHistoryServiceFactory: ProcessHistoryServiceFactory)(implicit logger: Logger)
  extends RecordingSession {
  import actorSystem.dispatcher
  import informationModelConfig.timeout.informationModelAsk

  /**
   * The folder is named by processId.asString. It receives the two JSON files, the export outputs
   * and the final zip.
   */
  private[this] val processRecordFolder = new File(processRecordsPath, processId.asString)
  private[this] val metadataFile = new File(processRecordFolder, MetadataFileName)
  private[this] val settingsFile = new File(processRecordFolder, SettingsFileName)
  private[this] val exportFile = new File(processRecordFolder, ProcessRecordFileName)
  /**
   * The folder is named by the uuid rather than by asString. Both export writers use it as their
   * temp folder, and cleanup deletes it recursively.
   */
  private[this] val processTempFolder = new File(s"/tmp/${processId.uuid}")
  /**
   * The events query matches events whose procedural context is this path or one of its children.
   */
  private[this] val processRunPath = (unitRealm.processNode / ChildReference(processId.asString)).canonicalized
  /**
   * File writes and both export writers run on this dispatcher, so their blocking IO stays off the
   * default dispatcher.
   */
  private[this] val IODispatcher: MessageDispatcher = actorSystem.dispatchers.lookup(DispatcherKeys.ExportDispatcher)

  private[this] object History {
    private[this] var _historyServiceOpt: Option[ProcessHistoryServiceAPI] = None

    /**
     * Option.get throws NoSuchElementException when no service is held, that is before
     * conditioning or after stop. finish and reallyFinish both call it, so conditioning must have
     * run first.
     */
    def historyService = _historyServiceOpt.get

    /**
     * The old service is stopped before the new one is created, so at most one is held. If
     * stopping fails, the returned future fails and no new service is created.
     */
    def initializeHistoryService(historyIncludes: Set[CanonicalPath]): Future[ProcessHistoryServiceAPI] = {
      stop().map { _ =>
        val newService = processHistoryServiceFactory.create(unitRealm, processId, historyIncludes)
        _historyServiceOpt = Some(newService)
        newService
      }
    }

    /**
     * The field is cleared before stopping. A second call therefore sees None and gets an already
     * completed Stopped.
     */
    def stop(): Future[Stopped.type] = {
      val serviceToStopOpt = _historyServiceOpt
      _historyServiceOpt = None
      serviceToStopOpt match {
        case Some(service) => service.stopFuture
        case None => Future.successful(Stopped)
      }
    }

    /**
     * The progress adapter completes the promise with the exported file. Its actor name comes from
     * the process id, and top-level actor names must be unique, so only one such export per
     * process can be live at a time.
     */
    private[this] def historiesExport(from: DateTime, until: DateTime, historiesCompletionPromise: Promise[File]): BpcHistoriesCsvFileWriter = {
      new BpcHistoriesCsvFileWriter(globalTempFolder = processTempFolder,
        exportProgressListener = actorSystem.actorOf(ExportProgressAdapter.props(processRecordFolder, historiesCompletionPromise), s"HistoriesFor${processId.asString}"),
        HistoriesExportItem(from, until, pathsOpt = None),
        historyService.historyServiceActor,
        informationModelConfig)
    }

    /**
     * When the metadata has no stop time, the export runs up to the current UTC time. The result
     * is wrapped as Either so reallyFinish can still wait for events and build the zip if the
     * histories export fails.
     */
    def startExport(processMetadata: ProcessMetadata, deviceMetadata: DeviceMetadata): Future[Either[Throwable, File]] = {
      val historiesCompletionPromise = Promise[File]()
      import processMetadata._
      logger.info(s"Starting history export with ${startTime} to ${stopTimeOpt}")
      historiesExport(startTime, stopTimeOpt.getOrElse(DateTime.now(DateTimeZone.UTC)), historiesCompletionPromise)
        .start(exportMetadata(deviceMetadata, "histories", "csv"), processRecordFolder)(IODispatcher)
      historiesCompletionPromise.future.either
    }
  }

  private[this] object Events {
    /**
     * A val inside an object is initialised on the object's first access. The writer and its
     * progress actor are therefore created on the first use of Events, in setup or cancelSetup,
     * and the query returns events in increasing id order.
     */
    val export: DuringProcessEventsFileWriter = {
      new DuringProcessEventsFileWriter(tickInterval,
        exportProgressListener = actorSystem.actorOf(ExportProgressAdapter.props(processRecordFolder), s"EventsFor${processId.asString}"),
        processTempFolder,
        EventsExportItem(EventQuery(criteria = EventQueryCriterion.sameOrChildProceduralContext(processRunPath), eventOrdering = Event.Ordering.IncreasingId)),
        eventLogActor,
        informationModelConfig)
    }
  }

  private[this] object Process {
    private[this] var _currentRecordOpt: Option[ProcessRecord] = None

    /**
     * finish and cancelSetup complete this with tryComplete, so only the first outcome counts.
     */
    val finishPromise = Promise[ProcessRecord]()
    /**
     * The onComplete callback in finish writes this flag on another thread, and finish reads it.
     */
    @volatile
    var isFinishing: Boolean = false
    var inoculationStarted = false

    /**
     * These promises complete once the JSON file has been written. reallyFinish waits on them so
     * the files exist before zipping.
     */
    private[this] val _metadataPromise = Promise[ProcessMetadata]()
    def metadataFuture = _metadataPromise.future
    private[this] val _settingsPromise = Promise[ProcessSettings]()
    def settingsFuture = _settingsPromise.future

    /**
     * The five reads run one after another when Process is first accessed, and their result is
     * shared by setup and reallyFinish. If any read fails or returns a non-string value, the
     * future fails.
     */
    val deviceMetaDataFuture = for {
      systemName <- readString(NameElement)
      serialNumber <- readString(BpcDeviceRealm.resolvePath(GeneralElementName / SerialNumberElement))
      softwareVersion <- readString(BpcDeviceRealm.resolvePath(GeneralElementName / SoftwareRevisionElement))
      manufacturer <- readString(BpcDeviceRealm.resolvePath(GeneralElementName / ManufacturerElement))
      modelName <- readString(BpcDeviceRealm.resolvePath(GeneralElementName / ModelElement))
    } yield DeviceMetadata(systemName, serialNumber, softwareVersion, manufacturer, modelName)

    private[DefaultRecordingSession] def writeProcessMetadata(processMetadata: ProcessMetadata): Unit = {
      writeToFile(processMetadata, metadataFile, _metadataPromise)(ProcessMetadataJSONProtocol.processMetadataFormat)
    }

    private[DefaultRecordingSession] def writeProcessSettings(processSettings: ProcessSettings): Unit = {
      writeToFile(processSettings, settingsFile, _settingsPromise)(ProcessSettingsJSONProtocol.processSettingsJSONFormat)
    }

    def updateRecord(processRecord: ProcessRecord): Unit = {
      _currentRecordOpt = Some(processRecord)
    }

    def currentRecordOpt = _currentRecordOpt
  }

  /**
   * The returned future completes once the events export has been started, not when it ends. The
   * record starts as incomplete.
   */
  override def setup(metadata: ProcessMetadata, processSettings: ProcessSettings): Future[Unit] = {
    for {
        _ <- createProcessRecordsDirectory()
        deviceMetadata <- Process.deviceMetaDataFuture
      } yield {
        updateProcessRecord(ProcessRecord(processId, metadata, processSettings, isComplete = false))
        logger.info("Wait for device metadata to start events export.")
        logger.info(s"Starting event export for ${processId.asString}")
        Events.export.start(exportMetadata(deviceMetadata, "events", "xlsx"), processRecordFolder)(IODispatcher)
      }
  }

  /**
   * The process state returns to Setup and the history service is dropped. conditioning creates a
   * fresh one.
   */
  override def cancelConditioning(): Future[Unit] = {
    updateProcessState(ProcessState.Setup)
    History.stop().map(_ => ())
  }

  /**
   * Process.currentRecordOpt.get throws right away, not as a failed future, if setup has not yet
   * stored a record.
   */
  override def conditioning(metadata: ProcessMetadata, processSettings: ProcessSettings, historyIncludes: Set[CanonicalPath]): Future[Unit] = {
    updateProcessRecord(Process.currentRecordOpt.get.copy(processMetadata = metadata, processSettings = processSettings))
    History.initializeHistoryService(historyIncludes).map(_.startSampling())
  }

  /**
   * The settings promise keeps only the first write's outcome, so settingsFuture holds the
   * settings from the first write. The record is replaced on every call.
   */
  override def inoculate(metadata: ProcessMetadata, processSettings: ProcessSettings): Future[Unit] = {
    if (!Process.inoculationStarted) {
      Process.writeProcessSettings(processSettings)
    }
    updateProcessRecord(ProcessRecord(processId, metadata, processSettings, isComplete = false))
    Future.successful(())
  }

  /**
   * Like resume, this only changes processState inside the current record's metadata. It does
   * nothing before setup.
   */
  override def pause(): Future[Unit] = {
    updateProcessState(ProcessState.Paused)
    Future.successful(())
  }

  override def resume(): Future[Unit] = {
    updateProcessState(ProcessState.Running)
    Future.successful(())
  }

  /**
   * Steps run in order: cancel events, wait for the writer to end whatever its outcome, stop
   * history, then ask serviceActor to delete the record. A failed or timed-out ask fails the
   * future and skips the folder deletion. The finish promise is then failed so callers waiting on
   * finish see the cancellation.
   */
  override def cancelSetup(): Future[Unit] = {
    Events.export.cancel()
    for {
      _ <- Events.export.finishFuture.either
      _ <- History.stop().either
      _ <- serviceActor ? DeleteRecord(processId)
    } yield {
      FileUtils.deleteRecursively(processRecordFolder).foreach { deleted => logger.debug(s"Successfully deleted $deleted")}
      cleanup()
      Process.finishPromise.tryComplete(Failure(new IOException("Process recording has been canceled")))
      ()
    }
  }

  override def finish(processMetadata: ProcessMetadata): Future[Future[ProcessRecord]] = {
    // Only the first call starts the export. Later calls, or calls after the promise is complete,
    // get the same promise's future. cleanup runs once the export is done, and again on a later
    // call only when no export is running.
    if (!Process.isFinishing && !Process.finishPromise.isCompleted) {
      // The flag is set before starting, so any call that arrives while the export is still
      // running takes the else branch.
      Process.isFinishing = true
      reallyFinish(processMetadata).onComplete {
        case Success(processRecord) =>
          logger.debug(s"Process record export for $processId has been prepared.")
          cleanup()
          Process.finishPromise.tryComplete(Success(processRecord))
          Process.isFinishing = false
        case Failure(ex) =>
          cleanup()
          Process.finishPromise.tryComplete(Failure(ex))
          Process.isFinishing = false
      }

      logger.info("Stopping history sampling and unregister from global history service")
      // The outer future completes once sampling has stopped. The inner future completes when the
      // archive is ready.
      History.historyService.stopSampling().map(_ => Process.finishPromise.future)
    } else {
      if (!Process.isFinishing) cleanup()
      Future.successful(Process.finishPromise.future)
    }
  }

  /**
   * deleteRecursively returns what it could not delete. Leftovers are only logged, never raised.
   */
  private[this] def cleanup(): Unit = {
    val notDeleted = FileUtils.deleteRecursively(processTempFolder)
    if (!notDeleted.isEmpty) {
      logger.warn(s"Unable to delete all temporary files. The file system may run out of space: $notDeleted.")
    }
  }

  override def updateMetadata(processMetadata: ProcessMetadata): Future[Unit] = {
    updateProcessMetadata(processMetadata)
    Future.successful(())
  }

  /**
   * An existing folder is accepted. mkdirs also creates missing parents, and its failure turns
   * into a failed future through the thrown IOException.
   */
  private[this] def createProcessRecordsDirectory(): Future[File] = {
    Future {
      if (!processRecordFolder.isDirectory && !processRecordFolder.mkdirs())
        throw new IOException(s"Unable to create process folder: $processRecordFolder")
      processRecordFolder
    }
  }

  /**
   * The order of steps is: store the metadata, write its JSON, then wait for device metadata, the
   * settings file and the metadata file. Next come the histories export, waiting for events, the
   * zip, and finally the record marked complete. The history service is stopped without waiting
   * for it, and a failure there is only logged.
   */
  private[this] def reallyFinish(processMetadata: ProcessMetadata): Future[ProcessRecord] = {
    updateProcessMetadata(processMetadata)
    Process.writeProcessMetadata(processMetadata)
    Process.deviceMetaDataFuture.flatMap { dm =>
      logger.info(s"Starting histories export with $dm ...")
      Process.settingsFuture.flatMap { settings =>
        Process.metadataFuture.flatMap { metadata =>
          History.startExport(processMetadata, dm).flatMap { historiesEither =>
            updateProcessRecord(ProcessRecord(processId, processMetadata, settings, isComplete = false))
            for {
              _ <- onHistoriesExportComplete(historiesEither)
              file <- zipAllExportFiles(dm)
            } yield {
              val processRecord = ProcessRecord(processId, metadata, settings, isComplete = true)
              logger.info(s"Adding record to ${serviceActor}")
              updateProcessRecord(processRecord)
              History.historyService.stopFuture.onComplete {
                case Success(ok) => logger.debug(s"History service for ${processId} has been stopped.")
                case Failure(ex) => logger.error(s"Unable to stop history service.", ex)
              }
              processRecord
            }
          }
        }
      }
    }
  }

  /**
   * AddRecord is sent fire-and-forget. The local copy is updated first, so later copies build on
   * this record.
   */
  private[this] def updateProcessRecord(processRecord: ProcessRecord): Unit = {
    Process.updateRecord(processRecord)
    serviceActor ! BpcInstrumentProcessRecordsServiceActor.AddRecord(processRecord)
  }

  /**
   * Does nothing until setup has stored a record.
   */
  private[this] def updateProcessMetadata(processMetadata: ProcessMetadata): Unit = {
    Process.currentRecordOpt.foreach { record =>
      updateProcessRecord(record.copy(processMetadata = processMetadata))
    }
  }

  /**
   * For example, pause copies the metadata with Paused, then updateProcessMetadata copies it into
   * the record, and AddRecord sends the result.
   */
  private[this] def updateProcessState(processState: ProcessState.Symbol): Unit = {
    Process.currentRecordOpt.foreach { record =>
      updateProcessMetadata(record.processMetadata.copy(processState = processState))
    }
  }

  /**
   * A failed histories export cancels the events export but does not fail this future. Either way
   * the result is the events writer's finishFuture.
   */
  private[this] def onHistoriesExportComplete(historiesEither: Either[Throwable, File]): Future[File] = {
    historiesEither match {
      case Right(file) => logger.info(s"History export to $file was successful.")
      case Left(ex) =>
        logger.error("history export failed, cancelling evens export.", ex)
        Events.export.cancel()
    }
    Events.export.finishFuture
  }

  /**
   * The timestamp is taken on each call, so the events and histories exports carry different
   * times.
   */
  private[this] def exportMetadata(metadata: DeviceMetadata, contentTypeSuffix: String, extension: String): Seq[ExportMetaData] = {
    import metadata._
    Seq(ExportMetaData(productNameOpt = Some(modelName),
      deviceNameOpt = Some(systemName),
      vendorOpt = Some(manufacturer),
      serial = serialNumber,
      contentTypeSuffixOpt = Some(contentTypeSuffix),
      extension = extension,
      devicePath = BpcDeviceRealm.rootPath.canonicalized,
      softwareRevisionOpt = Some(softwareVersion),
      timestamp = DateTime.now(DateTimeZone.UTC)))
  }

  /**
   * The backticks match only a response for exactly this path. Future.collect fails with
   * NoSuchElementException for any other reply, including a non-string value.
   */
  private[this] def readString(path: Path): Future[String] = {
    (informationModel ? AddressedV2(path, SessionData.defaultSystem, Read)).collect {
      case ReadResponse(`path`, ValueOnly(actualValue: String)) => actualValue
    }
  }

  private[this] def zipAllExportFiles(deviceMetadata: DeviceMetadata): Future[File] = {
    logger.info(s"Compiling zip file ...")
    val executionContext: ExecutionContext = IODispatcher
    val result = for {
      filesToZip <- Future {
        // only the exported data and the process json files go into the record archive
        processRecordFolder.listFiles().filter { file =>
          val fileName = file.getName
          // For example, histories.csv and the two JSON files are included, while
          // processRecord.zip is excluded, so an earlier archive never ends up inside the new one.
          if (fileName.endsWith("csv") || fileName.endsWith("xlsx")) true
          else (fileName == metadataFile.getName) || (fileName == settingsFile.getName)
        }
      }
    } yield blocking {
        // FileOutputStream overwrites any archive already at exportFile.
        IOUtils.withCloseable(new ZipArchiveOutputStream(new FileOutputStream(exportFile))) { zipOut =>
          def addDeviceMetadata(deviceMetadata: DeviceMetadata): Unit = {
            import DeviceMetadataJSONProtocol._
            import spray.json._
            val stringContent = deviceMetadata.toJson.prettyPrint
            val entry = new ZipArchiveEntry("device-metadata.json")
            // The size is the UTF-8 byte count, so the entry header matches the bytes the writer
            // produces.
            entry.setSize(stringContent.getBytes(StandardCharsets.UTF_8).size)
            zipOut.putArchiveEntry(entry)
            val writer = new OutputStreamWriter(zipOut, StandardCharsets.UTF_8)
            writer.write(stringContent)
            // The writer is flushed but not closed, because closing an OutputStreamWriter would
            // also close zipOut.
            writer.flush()
            zipOut.closeArchiveEntry()
          }

          def addFile(file: File): Unit = {
            // This constructor takes the entry's size and modification time from the file.
            zipOut.putArchiveEntry(new ZipArchiveEntry(file, file.getName))
            IOUtils.withCloseable(new FileInputStream(file)) { in =>
              IOUtils.copyStreams(in, zipOut)
            }
            zipOut.closeArchiveEntry()
          }

          addDeviceMetadata(deviceMetadata)
          for (file <- filesToZip) {
            addFile(file)
          }
          // finish writes the zip central directory, and withCloseable closes the stream
          // afterwards.
          zipOut.finish()
          exportFile
        }
      }
    // This callback only logs, and the same future is returned unchanged.
    result.onComplete {
      case Success(file) => logger.info(s"Successfully prepared export in ${file.getAbsolutePath}")
      case Failure(ex) => logger.error(s"Unable to prepare export for $processId", ex)
    }
    result
  }

  /**
   * The promise receives the content once the file has been written, or the write's failure.
   * tryComplete ignores any later outcome for the same promise.
   */
  private[this] def writeToFile[T: JsonWriter](content: T, targetFile: File, promise: Promise[T]): Unit = {
    import spray.json._
    FileUtils.writeStringToNewFile(content.toJson.prettyPrint, targetFile)(IODispatcher)
      .map(_ => content)
      .onComplete(promise.tryComplete)
  }
}

object DefaultRecordingSession {
  /**
   * The zip filter matches the JSON files by these names.
   */
  private[instrument] val MetadataFileName = "processMetadata.json"
  private[instrument] val SettingsFileName = "processSettings.json"
  private[instrument] val ProcessRecordFileName = "processRecord.zip"

  /**
   * The arguments give no cause, enable suppression and make the stack trace non-writable.
   */
  object MissingHistoryQueryActor extends Exception("Missing HistoryQueryActor", null, true, false)

}
