package com.valsavel.bpc.export

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import akka.actor.{Actor, ActorSystem, Props}
import akka.testkit.TestProbe
import com.renvaro.controller.common.export.{EventsExportItem, PlainTextExportItem}
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.common.export.service.SessionClient
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.{DeviceCollection, DevicePattern}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.progress.Progress
import com.valsavel.bpc.config.BpcApplicationConfig
import com.typesafe.config.ConfigFactory
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/** An export session as BpcExportServiceActor starts it: events to xlsx and a text, written to the target folder. */
class ExportSessionTest {

  /** The model root: one device whose general values all read "Bioreactor", and an event log of two events. */
  private class ModelRoot extends Actor {
    private val device = BaseElements.DevicesElement / ChildReference("Unit1")
    private def event(id: Long, message: String) = Event.Default(EventTypeId("4711"), EventSubclass("test"), EventKind.Single,
      Priority.Info, EventId.from(id), message, new DateTime(1000L * id, DateTimeZone.UTC), Some(UnknownSubjectId),
      Path("unit").canonicalized, None, None, EventVisibility.General, None, None, Nil)
    def receive: Receive = {
      case AddressedV2(path, _, Browse) if path == BaseElements.DevicesElement.toPath =>
        sender() ! BrowseResponse(path, DomainInfo("", Seq(ChildReference("Unit1")), DeviceCollection))
      case AddressedV2(path, _, Browse) => sender() ! BrowseResponse(path, DomainInfo("", Nil, DevicePattern))
      case AddressedV2(path, _, Read) => sender() ! ReadResponse(path, VariableValue("Bioreactor")(ValueType.StringValueType, UnknownSubjectId))
      case query: EventQuery =>
        sender() ! EventQueryResult(query, scala.collection.immutable.Seq(event(2, "Pump started"), event(1, "Door opened")),
          incomplete = false, if (query.returnTotalSize) Some(2) else None)
    }
  }

  @Test def eventsAndTextAreExported(): Unit = {
    val dir = Files.createTempDirectory("export").toFile
    val config = ConfigFactory.parseString(s"""com.valsavel.bpc.storage.storageRoot = "${dir.getPath}"""").withFallback(ConfigFactory.load())
    val system = ActorSystem("ExportSessionTest", config)
    try {
      val components = new InformationmodelConfigComponent with ActorSystemComponent with ActorSystemNamespacedConfigComponent with AkkaLoggingComponent {
        val actorSystem = system
        object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig
        def factory = loggerFactory
      }
      implicit val loggerFactory = components.factory
      val client = TestProbe()(system)
      val target = new File(dir, "usb")
      target.mkdirs()
      val items = scala.collection.immutable.Seq(EventsExportItem(EventQuery()), PlainTextExportItem(List("line one", "line two"), Some("notes")))
      system.actorOf(BpcExportSessionActor.props(BpcExportSessionActor.Params(SessionClient(client.ref), new File(dir, "tmp"),
        TestProbe()(system).ref, components.informationmodelConfig, system.actorOf(Props(new ModelRoot)), target, items, Nil,
        new BpcApplicationConfig(config, loggerFactory), null, None, None)))

      val done = client.fishForMessage(20.seconds) { case ExportProgress(_, progress) => progress.result != Progress.Result.Unknown }
      assertEquals(Progress.Result.Success, done.asInstanceOf[ExportProgress].progress.result)

      val files = target.listFiles().map(f => f.getName -> f).toMap
      val xlsx = files.collectFirst { case (name, f) if name.endsWith("events.xlsx") => f }.get
      assertTrue(xlsx.getName.startsWith("Bioreactor Bioreactor Bioreactor"))
      val zip = new ZipFile(xlsx)
      try {
        val entries = zip.entries().asScala.map(_.getName).toSet
        assertTrue(entries.contains("[Content_Types].xml") && entries.contains("xl/workbook.xml") && entries.contains("xl/tables/table1.xml"))
        val sheet = scala.xml.XML.load(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")))
        val cells = (sheet \\ "row").map(_.text)
        assertTrue(cells.exists(_.contains("Pump started")) && cells.exists(_.contains("Door opened")))
      } finally zip.close()
      val text = files.collectFirst { case (name, f) if name.endsWith("notes.txt") => f }.get
      assertEquals(Seq("line one", "line two"), scala.io.Source.fromFile(text).getLines().toSeq)
    } finally system.terminate()
  }
}
