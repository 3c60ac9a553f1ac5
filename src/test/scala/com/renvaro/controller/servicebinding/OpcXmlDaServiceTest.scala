/*
 * Posts OPC XML-DA SOAP envelopes to a SimpleOpcService bound to a FakeInformationModel and checks
 * the status codes and bodies. setUp creates the actor system, picks a port, builds the service
 * and blocks until the binding's promise completes; tearDown stops the binding and shuts the
 * system down. The single test runs browse, read, write, subscribe and polled refresh in that
 * order, because the refresh expects the written 40.5 and needs the handle from the subscription.
 */
package com.renvaro.controller.servicebinding

import java.net.{HttpURLConnection, ServerSocket, URL}

import akka.actor.ActorSystem
import akka.testkit.TestKit
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent
import com.renvaro.controller.common.servicebinding.opc.SimpleOpcService
import com.renvaro.controller.utils.logging.NopLoggerFactory
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}
import scala.io.Source

/**
  * OPC XML-DA operations as SOAP requests against the service bound on a free local port.
  */
class OpcXmlDaServiceTest {
  private[this] var system: ActorSystem = _
  private[this] var service: SimpleOpcService = _
  private[this] var port: Int = _

  @Before def setUp(): Unit = {
    system = ActorSystem("OpcXmlDaServiceTest")
    // Binds port 0 to learn a free port and closes the socket at once; the port stays free only
    // until something else takes it.
    port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    // The service serves the fake model with Unit as its unit path and a symbol list registry
    // taken from an anonymous component.
    service = new SimpleOpcService(system, system.actorOf(FakeInformationModel.props), { val c = new ControllerSymbolListRegistryComponent { val symbolListRegistry = new ControllerSymbolListRegistry }; c.symbolListRegistry },
      Path("Unit"), Path.empty, isEngineeringBuild = false)(NopLoggerFactory)
    val bound = Promise[Int]()
    // startRestart completes bound once listening. Waiting up to 20 s keeps the first request from
    // racing the bind, and a timeout fails setUp.
    service.serviceBinding.get.startRestart(port, Seq.empty, bound)(system.dispatcher)
    Await.result(bound.future, 20.seconds)
  }

  @After def tearDown(): Unit = {
    service.serviceBinding.foreach(_.stop())
    TestKit.shutdownActorSystem(system)
  }

  private[this] def soap(operation: String, body: String): (Int, String) = {
    val connection = new URL(s"http://localhost:$port/").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
    // The SOAPAction header names the operation inside quotes, as SOAP requires.
    connection.setRequestProperty("SOAPAction", "\"http://opcfoundation.org/webservices/XMLDA/1.0/" + operation + "\"")
    val envelope =
      s"""<?xml version="1.0" encoding="utf-8"?>
         |<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
         |<soap:Body>$body</soap:Body></soap:Envelope>""".stripMargin
    connection.getOutputStream.write(envelope.getBytes("UTF-8"))
    val code = connection.getResponseCode
    // HttpURLConnection throws from getInputStream for codes of 400 and above, so error bodies are
    // read from the error stream.
    val stream = if (code < 400) connection.getInputStream else connection.getErrorStream
    (code, Source.fromInputStream(stream, "UTF-8").mkString)
  }

  private[this] val ns = "xmlns=\"http://opcfoundation.org/webservices/XMLDA/1.0/\""

  @Test def readWriteBrowseAndPolledRefresh(): Unit = {
    val (browseCode, browse) = soap("Browse", s"""<Browse $ns ItemName="Unit" ReturnAllProperties="false"/>""")
    assertEquals(browse, 200, browseCode)
    assertTrue(browse, browse.contains("Temperature"))

    val (readCode, read) = soap("Read", s"""<Read $ns><ItemList><Items ItemName="Unit/Temperature"/></ItemList></Read>""")
    assertEquals(read, 200, readCode)
    // The value may be written either as 37 or as 37.0.
    assertTrue(read, read.contains(">37<") || read.contains(">37.0<"))

    val (writeCode, write) = soap("Write",
      s"""<Write $ns ReturnValuesOnReply="true"><ItemList><Items ItemName="Unit/Temperature"><Value xsi:type="xsd:double">40.5</Value></Items></ItemList></Write>""")
    assertEquals(write, 200, writeCode)
    assertTrue(write, write.contains("40.5"))

    val (subscribeCode, subscribe) = soap("Subscribe",
      s"""<Subscribe $ns ReturnValuesOnReply="true"><ItemList><Items ItemName="Unit/Temperature" ReqType="xsd:double"/></ItemList></Subscribe>""")
    assertEquals(subscribe, 200, subscribeCode)
    // Takes the ServerSubHandle attribute from the reply; if there is none, the test fails and
    // shows the reply.
    val handle = """ServerSubHandle="([^"]+)"""".r.findFirstMatchIn(subscribe).map(_.group(1)).getOrElse(fail(subscribe).toString)
    val (refreshCode, refresh) = soap("SubscriptionPolledRefresh",
      s"""<SubscriptionPolledRefresh $ns ReturnAllItems="true"><ServerSubHandles>$handle</ServerSubHandles></SubscriptionPolledRefresh>""")
    assertEquals(refresh, 200, refreshCode)
    // The refresh returns the value written earlier, which the fake model still holds.
    assertTrue(refresh, refresh.contains("40.5"))

    val (unknownCode, _) = soap("NoSuchOperation", s"""<NoSuchOperation $ns/>""")
    // An operation the service does not know is answered with status 400.
    assertEquals(400, unknownCode)
  }
}
