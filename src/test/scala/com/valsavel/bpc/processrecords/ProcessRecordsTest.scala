package com.valsavel.bpc.processrecords

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.zip.{ZipFile, ZipInputStream}

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.DevicePattern
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.LoggerFactory
import com.renvaro.controller.utils.progress.Progress
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.history.GlobalHistoryService
import com.valsavel.bpc.json.process.{ProcessMetadataJSONProtocol, ProcessSettingsJSONProtocol}
import com.valsavel.bpc.process.api.{ProcessId, ProcessMetadata, ProcessSettings}
import com.valsavel.bpc.process.api.template.TemplateReference
import com.valsavel.bpc.processrecords.api.messages.request.{ExportRecord, UpdateProgress}
import com.valsavel.bpc.processrecords.api.messages.response.{Deleted, ProgressUpdate, RecentRecords, StartedRecordExport}
import com.valsavel.bpc.processrecords.impl.instrument.{BpcInstrumentProcessRecordsService, DefaultProcessHistoryServiceFactory}
import com.valsavel.bpc.realm.BpcGenericElements._
import com.valsavel.bpc.realm.BpcLeftUnitRealm
import com.valsavel.bpc.symbollists.{ProcessState, ProcessType, TemplateType}
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration._

/** Processes recorded by the process records service the program builds, then listed, exported and deleted. */
class ProcessRecordsTest {

  /** The model: every value reads "Bioreactor", every node browses as an empty domain. */
  private class ModelRoot extends Actor {
    def receive: Receive = {
      case AddressedV2(path, _, Read) => sender() ! ReadResponse(path, VariableValue("Bioreactor")(ValueType.StringValueType, UnknownSubjectId))
      case AddressedV2(path, _, Browse) => sender() ! BrowseResponse(path, DomainInfo("", Nil, DevicePattern))
      case _ =>
    }
  }

  /** The events logged so far, in ascending ids. */
  @volatile private var logged = Vector.empty[Event]

  private def event(id: Long, message: String, proceduralContext: CanonicalPath) = Event.Default(EventTypeId("4711"),
    EventSubclass("test"), EventKind.Single, Priority.Info, EventId.from(id), message, DateTime.now(DateTimeZone.UTC),
    Some(UnknownSubjectId), Path("unit").canonicalized, Some(proceduralContext), None, EventVisibility.General, None, None, Nil)

  /** The event log: a query gets the first page of the logged events it matches. */
  private class EventLog extends Actor {
    def receive: Receive = {
      case query: EventQuery => sender() ! EventQueryResult(query, logged.filter(query.criteria(_)).take(query.take), incomplete = false, None)
    }
  }

  /** Completed when the process's history service has started sampling and registers with the global one. */
  private val sampling = Promise[Unit]()

  private class GlobalHistory extends Actor {
    def receive: Receive = {
      case GlobalHistoryService.Message.RegisterSubHistoryService(_, _) => sampling.trySuccess(())
      case GlobalHistoryService.Message.UnregisterSubHistoryService(service) =>
        sender() ! GlobalHistoryService.Message.UnregisteredSubHistoryService(service)
      case _ =>
    }
  }

  private def await[A](future: Future[A]): A = Await.result(future, 30.seconds)

  private def metadata(id: ProcessId, state: ProcessState.Symbol, stop: Option[DateTime]) = {
    val start = DateTime.now(DateTimeZone.UTC).minusHours(1)
    ProcessMetadata("Batch 7", id, UnknownSubjectId, ProcessType.CellCultivation, state,
      TemplateReference.Valsavel(TemplateType.CellCulture), BpcLeftUnitRealm.rootPath.canonicalized, "V-100", start, Some(start), stop)
  }

  /** The service as the program starts it (its 1 s tick: the recording finishes within a tick of the stop event),
    * on a storage root in a new temporary directory. */
  private def withService(root: File, storageConfig: String = "")(test: (BpcInstrumentProcessRecordsService, File) => Unit): Unit = {
    val config = ConfigFactory.parseString(
      s"""com.valsavel.bpc { storage { storageRoot = "${root.getPath}", $storageConfig }, duration.tickInterval = 1s }""")
      .withFallback(ConfigFactory.load())
    val system = ActorSystem("ProcessRecordsTest", config)
    try {
      implicit val loggerFactory: LoggerFactory = new AkkaLoggingComponent with ActorSystemComponent { val actorSystem = system; def factory = loggerFactory }.factory
      val appConfig = new BpcApplicationConfig(config, loggerFactory)
      val model = system.actorOf(Props(new ModelRoot))
      val service = new BpcInstrumentProcessRecordsService(system, appConfig, model, system.actorOf(Props(new EventLog)),
        new DefaultProcessHistoryServiceFactory(system, model, system.actorOf(Props(new GlobalHistory)), appConfig), loggerFactory)(_ => ())
      test(service, appConfig.storage.processRecordsPath)
    } finally system.terminate()
  }

  private def awaitGone(file: File): Unit = {
    val deadline = 10.seconds.fromNow
    while (file.exists() && deadline.hasTimeLeft()) Thread.sleep(50)
    assertFalse(file.toString, file.exists())
  }

  @Test def aProcessIsRecordedListedExportedAndDeleted(): Unit = withService(Files.createTempDirectory("records").toFile) { (service, records) =>
    val id = ProcessId(UUID.randomUUID())
    val run = (BpcLeftUnitRealm.processNode / ChildReference(id.asString)).canonicalized
    logged = Vector(event(1, "Process started", run), event(2, "Culture inoculated", run))
    val running = metadata(id, ProcessState.Running, None)
    val settings = ProcessSettings(Nil)
    val session = service.startRecording(id, BpcLeftUnitRealm)
    await(session.setup(running, settings))
    await(session.conditioning(running, settings, Set.empty))
    // The history database is made once the first browse is answered; a process that finishes before that
    // leaves its history export waiting, so the process runs until its history samples, as on the instrument.
    await(sampling.future)
    await(session.inoculate(running, settings))
    // As the process service does: the stop event is logged, then the recording finishes.
    logged :+= event(3, "Process stopped", run)
    val record = await(await(session.finish(metadata(id, ProcessState.Finished, Some(DateTime.now(DateTimeZone.UTC))))))
    assertTrue(record.isComplete)

    val RecentRecords(recent) = await(service.loadRecent())
    assertEquals(Seq(id -> ProcessState.Finished), recent.map(r => r.processId -> r.processMetadata.processState))
    val zip = new ZipFile(new File(records, s"${id.asString}/processRecord.zip"))
    val entries = zip.entries().asScala.toList
    val names = entries.map(_.getName)
    assertTrue(names.toString, Seq("device-metadata.json", "processMetadata.json", "processSettings.json").forall(names.contains))
    assertTrue(names.toString, names.exists(_.endsWith("events.xlsx")) && names.exists(_.endsWith(".csv")))
    val sheet = try {
      val xlsx = new ZipInputStream(zip.getInputStream(entries.find(_.getName.endsWith("events.xlsx")).get))
      Iterator.continually(xlsx.getNextEntry).find(_.getName == "xl/worksheets/sheet1.xml")
      scala.io.Source.fromInputStream(xlsx, "UTF-8").mkString
    } finally zip.close()
    // Each event stands once in the record's events file, the stop event included.
    assertEquals(Seq(1, 1, 1), Seq("Process started", "Culture inoculated", "Process stopped").map(sheet.split(_, -1).length - 1))

    val exported = new File(records.getParentFile, "usb/record.zip")
    exported.getParentFile.mkdirs()
    val (_, progress) = await(service.startExport(id, exported))
    assertEquals(Progress.Result.Success, progress.toList.last.result)
    assertEquals(new File(records, s"${id.asString}/processRecord.zip").length(), exported.length())
    // The remote UI asks the service actor itself: every poll is answered with its session's ProgressUpdate.
    implicit val timeout: Timeout = 30.seconds
    val recordsActor = service.actorSystem.actorSelection(s"/user/${api.ProcessRecordsService.Name}")
    val StartedRecordExport(`id`, sessionID) = await(recordsActor ? ExportRecord(id, new File(exported.getParentFile, "remote.zip")))
    val polls = Iterator.continually(await(recordsActor ? UpdateProgress(sessionID))).map { case ProgressUpdate(`sessionID`, detail) => detail }
    assertEquals(Progress.Result.Success, polls.find(_.result != Progress.Result.Unknown).get.result)
    // A poll after the final result keeps the records.
    recordsActor ! UpdateProgress(sessionID)
    assertEquals(Seq(id), await(service.loadRecent()).processRecords.map(_.processId))

    assertEquals(Deleted(id), await(service.deleteRecord(id)))
    assertEquals(Nil, await(service.loadRecent()).processRecords)
    // The files go on the IO dispatcher after the answer.
    awaitGone(new File(records, id.asString))
  }

  @Test def storedRecordsAreLoadedAndGiveWayToTheFreeSpaceQuota(): Unit = {
    val root = Files.createTempDirectory("records").toFile
    val records = new File(root, "processes")
    val complete = ProcessId(UUID.randomUUID())
    val incomplete = ProcessId(UUID.randomUUID())
    for (id <- Seq(complete, incomplete)) {
      val folder = new File(records, id.asString)
      folder.mkdirs()
      Files.write(new File(folder, "processMetadata.json").toPath,
        metadata(id, ProcessState.Finished, Some(DateTime.now(DateTimeZone.UTC))).toJson(ProcessMetadataJSONProtocol.processMetadataFormat).prettyPrint.getBytes)
      Files.write(new File(folder, "processSettings.json").toPath, ProcessSettings(Nil).toJson(ProcessSettingsJSONProtocol.processSettingsJSONFormat).prettyPrint.getBytes)
    }
    Files.write(new File(records, s"${complete.asString}/processRecord.zip").toPath, Array[Byte](0))

    // A quota of all the disk is never met, so every loaded record is deleted in turn.
    withService(root, "processRecordsMinFreeSpace = 1.0, freeSpaceCheckInterval = 300ms") { (_, _) =>
      // A record without its zip is corrupt and deleted at load.
      awaitGone(new File(records, incomplete.asString))
      awaitGone(new File(records, complete.asString))
    }
  }
}
