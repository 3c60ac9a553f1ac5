/*
 * Drives the REST API over HTTP against a WebServiceWithUserManagement built on a real root
 * dispatcher holding one Temperature variable, an event log, a global history service and the
 * instrument's user management. setUp points the event log, history and auth databases at one
 * temporary directory and wires these parts. It then starts the event log and history
 * initialization as the system start would and binds the service on a free port, blocking until it
 * is bound. Requests authenticate as service user 0 unless a test passes other credentials. Tests
 * cover items and types, histories, event queries and filters, acknowledgement by remote and local
 * sessions, and the static client.
 */
package com.renvaro.controller.servicebinding

import java.net.{HttpURLConnection, ServerSocket, URL, URLEncoder}
import java.nio.file.Files
import java.util.Base64

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.testkit.TestKit
import akka.util.Timeout
import com.renvaro.controller.common.histories.api.request.HistoryQuery
import com.renvaro.controller.common.histories.api.response.HistoricalData
import com.renvaro.controller.common.histories.service.HistoryInitializationActor
import com.renvaro.controller.common.histories.service.HistoryInitializationActor.DeliverHistoryActor
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.auth.authentication.DefaultAuthenticationComponent
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.MutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{AllUnitModelsReady, EmptyConfig}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.localization.icu.ICULocalizationComponent
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.servicebinding.web.{LocalServiceClientService, WebServiceWithUserManagement}
import com.renvaro.controller.servicebinding.spray.SprayServiceBindingComponent
import com.renvaro.controller.utils.constants.SecurityProviderConstants
import com.renvaro.controller.utils.logging.NopLoggerFactory
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.auth.InstrumentControllerUserManagement
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.history.GlobalHistoryService
import com.valsavel.bpc.model.BpcEventLogComponent
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}
import scala.io.Source

/**
  * REST calls against the web service as the program builds it (WebServiceWithUserManagement with the
  * instrument's user management, the root dispatcher, the event log and the global history service),
  * bound on a free local port.
  */
class RestServiceTest {
  private[this] var system: ActorSystem = _
  private[this] var service: WebServiceWithUserManagement = _
  private[this] var port: Int = _
  private[this] var root: ActorRef = _
  private[this] var historyService: ActorRef = _
  private[this] var userManagement: InstrumentControllerUserManagement = _

  private[this] val temperature = "Temperature"

  @Before def setUp(): Unit = {
    val dir = Files.createTempDirectory("rest").toFile.getCanonicalPath
    system = ActorSystem("RestServiceTest", ConfigFactory.parseString(
      s"""com.renvaro.controller.persistence {
         |  EventLogPersistenceDatabase.storagePath = "$dir"
         |  HistoryPersistenceDatabase.storagePath = "$dir"
         |  AuthPersistenceDatabase.storagePath = "$dir"
         |}""".stripMargin).withFallback(ConfigFactory.load()))
    // Marked with history available, so the global history service samples Temperature, which the
    // history part of the first test waits for.
    val metadata = VariableMetadata[Double]("Temperature.", writeable = true, historyKind = WithHistoryAvailable[Double])(ValueType.DoubleValueType)
    // The root domain has Temperature as its only child, starting at 37.
    val definition = DomainDefinition("Root.", Seq(
      ChildDefinition(ChildReference(temperature), VariableDefinition(metadata, VariableValue(37.0)(ValueType.DoubleValueType)))))(MutableDomainActorFactoryProvider)
    lazy val informationModelRoot: ActorRef = root
    val eventLog = new BpcEventLogComponent(system, informationModelRoot)
    // The root dispatcher gets the definition, the event log actor and an actor that ignores every
    // message.
    root = system.actorOf(RootDispatcher.props(definition, eventLog.eventLogActor, Props(new Actor { def receive = Actor.emptyBehavior })))
    // as the start's EventLogStarter and HistoryInitStarter do once all unit models are ready
    eventLog.eventLogActor ! AllUnitModelsReady(EmptyConfig)
    // The history initialization actor is handed the service first and then the ready signal, the
    // same order as at system start.
    historyService = system.actorOf(GlobalHistoryService.props(root))
    val historyInit = system.actorOf(HistoryInitializationActor.props)
    historyInit ! DeliverHistoryActor(historyService)
    historyInit ! AllUnitModelsReady(EmptyConfig)

    val localization = new ICULocalizationComponent { implicit lazy val localization: ICULocalization = new ICULocalization }.localization
    userManagement = new InstrumentControllerUserManagement(system, root, eventLog.eventSink, system.dispatcher, localization)
    // Found by binding port 0 and closing the socket, so the port is free only until something
    // else takes it.
    port = freePort
    service = new WebServiceWithUserManagement(system, root, userManagement, BpcValues.symbolListRegistry,
      Files.createTempDirectory("statics").toFile, Some(historyService), unitPath = Path.empty, devicePath = Path.empty,
      isEngineeringBuild = false, productionAccessEnabled = false, defaultProvider = SecurityProviderConstants.JvmSecurityProvider)(NopLoggerFactory)
    bind(service, port)
  }

  /**
   * Blocks until the binding completes its promise, failing after 20 s.
   */
  private[this] def bind(service: SprayServiceBindingComponent, port: Int): Unit = {
    val bound = Promise[Int]()
    service.serviceBinding.get.startRestart(port, Seq.empty, bound)(system.dispatcher)
    Await.result(bound.future, 20.seconds)
  }

  private[this] def freePort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  @After def tearDown(): Unit = {
    service.serviceBinding.foreach(_.stop())
    TestKit.shutdownActorSystem(system)
  }

  /**
   * Basic credentials for user 0 with the default service password: the Base64 of user, colon and
   * password, encoded in UTF-8.
   */
  private[this] val service0 = "Basic " + Base64.getEncoder.encodeToString(("0:" + new String(DefaultAuthenticationComponent.DefaultServicePassword)).getBytes("UTF-8"))

  /** Sends a request; answers the status, the body and the Location header. */
  private[this] def call(method: String, path: String, body: Option[String] = None, auth: Option[String] = Some(service0), port: Int = port): (Int, String, String) = {
    val connection = new URL(s"http://localhost:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    // Redirects are not followed, so a 307 and its Location header reach the caller.
    connection.setInstanceFollowRedirects(false)
    connection.setRequestMethod(method)
    auth.foreach(connection.setRequestProperty("Authorization", _))
    body.foreach { json =>
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/json")
      connection.getOutputStream.write(json.getBytes("UTF-8"))
    }
    val code = connection.getResponseCode
    // Wrapped in an Option because the error stream can be null when the response has no body; the
    // body then reads as empty.
    val stream = Option(if (code < 400) connection.getInputStream else connection.getErrorStream)
    (code, stream.fold("")(Source.fromInputStream(_, "UTF-8").mkString), connection.getHeaderField("Location"))
  }

  @Test def itemsTypesAndHistories(): Unit = {
    val (readCode, read, _) = call("GET", s"/v1/items/$temperature")
    assertEquals(read, 200, readCode)
    assertTrue(read, read.contains("37"))

    // Write body with the value type's name and the value nested in an object.
    val write = s"""{"valueType":"${ValueType.DoubleValueType.name}","value":{"value":40.5}}"""
    val (writeCode, written, _) = call("POST", s"/v1/items/$temperature", Some(write))
    assertEquals(written, 200, writeCode)
    assertTrue(written, written.contains("40.5"))
    assertTrue(call("GET", s"/v1/items/$temperature")._2.contains("40.5"))

    // without credentials the session is anonymous, which may not write remotely: a challenge
    val (anonymousCode, _, _) = call("POST", s"/v1/items/$temperature", Some(write), auth = None)
    // Missing items are answered with 404 even for an authenticated session.
    assertEquals(401, anonymousCode)
    assertEquals(404, call("GET", "/v1/items/Nothing")._1)

    val (typesCode, types, _) = call("GET", "/v1/types")
    assertEquals(types, 200, typesCode)
    assertTrue(types, types.contains(ValueType.DoubleValueType.name))
    // A single type is found by the same name the listing shows.
    assertEquals(200, call("GET", s"/v1/types/${ValueType.DoubleValueType.name}")._1)

    // the system history answers a path once its sampling has started
    val from = DateTime.now(DateTimeZone.UTC).minusMinutes(1)
    val deadline = 20.seconds.fromNow
    // Asks the history service directly; it counts as sampled once the answer is HistoricalData
    // with at least one track.
    def sampled = Await.result(historyService.ask(HistoryQuery(Set(Path(temperature).canonicalized), from))(Timeout(5.seconds)), 5.seconds) match {
      case data: HistoricalData => data.tracks.nonEmpty
      case _ => false
    }
    // Polls every 200 ms for up to 20 s. If the deadline passes, the test goes on and the REST
    // assertions decide.
    while (!sampled && deadline.hasTimeLeft()) Thread.sleep(200)
    // from is in UTC, so its ISO string ends in Z and contains no plus sign that the query string
    // would need encoded.
    val (historyCode, history, _) = call("GET", s"/v1/histories/$temperature?from=$from")
    assertEquals(history, 200, historyCode)
    assertTrue(history, history.contains(temperature))
    // A from value that is not a timestamp is answered with 400.
    assertEquals(400, call("GET", s"/v1/histories/$temperature?from=yesterday")._1)
  }

  @Test def eventsQueryAdjacentAndAcknowledge(): Unit = {
    implicit val timeout: Timeout = Timeout(10.seconds)
    // The event has an unassigned id, which the log replaces when it stores it, and unacknowledged
    // notification data on the first channel type.
    val event = Event.Default(EventTypeId("4711"), EventSubclass("test"), EventKind.Single, Priority.Warn, EventId.Unassigned,
      "pump stalled", DateTime.now(DateTimeZone.UTC), Some(UnknownSubjectId), Path(temperature).canonicalized, None, None,
      EventVisibility.General, Some(NotificationData(hasBeenAcknowledged = false, None, None, Set(NotificationChannel.Type.all.head))), None, Nil)
    // the event log may store the add together with its own start-up event
    val EventsStored(storedEvents) = Await.result(root ? AddEvent(event, ack = true), 10.seconds)
    // The stored copy carries the id the log assigned, which the calls below use.
    val stored = storedEvents.find(_.message == "pump stalled").get

    val (queryCode, query, _) = call("GET", "/v1/events?take=10&count=true")
    assertEquals(query, 200, queryCode)
    assertTrue(query, query.contains("pump stalled"))
    val (adjacentCode, adjacent, _) = call("GET", s"/v1/events/${stored.id.sequenceNumber}/adjacent")
    assertEquals(adjacent, 200, adjacentCode)
    // Filters for ids below the stored event's id, so the event must not be in the result.
    val (olderCode, older, _) = call("GET", "/v1/events?filter=" + URLEncoder.encode(s"""{"name":"id","op":"<","val":${stored.id.sequenceNumber}}""", "UTF-8"))
    assertEquals(older, 200, olderCode)
    assertFalse(older, older.contains("pump stalled"))
    // A filter that is not JSON, an unknown operator and an unparseable timestamp are each
    // answered with 400; the messages name the operator and echo the bad value.
    assertEquals(400, call("GET", "/v1/events?filter=notjson")._1)
    val (badOperatorCode, badOperator, _) = call("GET", "/v1/events?filter=" + URLEncoder.encode("""{"name":"id","op":"~","val":1}""", "UTF-8"))
    assertEquals(badOperator, 400, badOperatorCode)
    assertTrue(badOperator, badOperator.contains("Operator ~ is not a ComparisonOperator"))
    val (badTimeCode, badTime, _) = call("GET", "/v1/events?filter=" + URLEncoder.encode("""{"name":"timestamp","op":">","val":"yesterday"}""", "UTF-8"))
    assertEquals(badTime, 400, badTimeCode)
    assertTrue(badTime, badTime.contains("yesterday"))
    // remote sessions may not acknowledge (RemoteAccessRestrictions); the local service client's session may
    assertEquals(403, call("POST", "/v1/events/acknowledge")._1)
    // A second, local service on its own port; its session may acknowledge without credentials.
    val localPort = freePort
    val local = new LocalServiceClientService(system, root, userManagement, BpcValues.symbolListRegistry,
      Files.createTempDirectory("statics").toFile, Some(historyService), unitPath = Path.empty, devicePath = Path.empty, isEngineeringBuild = false)(NopLoggerFactory)
    bind(local, localPort)
    // The local service is stopped even when the assertion fails.
    try assertEquals(200, call("POST", "/v1/events/acknowledge", auth = None, port = localPort)._1)
    finally local.serviceBinding.foreach(_.stop())
    // Checks through the root itself that the acknowledgement reached the stored event.
    val afterAck = Await.result((root ? EventQuery()).mapTo[EventQueryResult], 10.seconds).events
    assertTrue(afterAck.toString, afterAck.exists(e => e.id == stored.id && e.notificationDataOpt.exists(_.hasBeenAcknowledged)))
  }

  @Test def staticClientRedirectAndXsl(): Unit = {
    // The root path needs no credentials and redirects with 307 to the static index page.
    val (rootCode, _, location) = call("GET", "/", auth = None)
    assertEquals(307, rootCode)
    assertTrue(location, location.endsWith("/static/index.html"))
    val (indexCode, index, _) = call("GET", "/static/index.html", auth = None)
    assertEquals(200, indexCode)
    assertTrue(index, index.contains("<html"))
    // The stylesheet is also served without credentials.
    val (xslCode, xsl, _) = call("GET", "/v1/vendorinformationmodel.xsl", auth = None)
    assertEquals(200, xslCode)
    assertTrue(xsl, xsl.contains("stylesheet"))
  }
}
