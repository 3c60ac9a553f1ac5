package com.valsavel.bpc.app

import java.io.File
import java.net.{HttpURLConnection, ServerSocket, URL}
import java.nio.file.Files
import java.util.Base64

import com.typesafe.config.ConfigFactory
import com.renvaro.controller.cloud.CertificateStateMonitorActorTest
import com.renvaro.controller.common.informationmodel.auth.authentication.DefaultAuthenticationComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.utils.logging.NopLogger
import com.valsavel.bpc.BoardStandIn
import com.valsavel.bpc.realm.BpcLeftUnitRealm
import com.valsavel.controller.common.systeminformation.EepromAccess
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source
import scala.util.Try

/** Starts the program as its main does, against the boards' stand-in, with every address on this machine. */
class BpcInstrumentControllerAppTest {

  /**
   * Binds to port 0 so the operating system picks a free port, then closes the socket and returns
   * its number for the program to bind.
   */
  private[this] def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * Returns the status code and body. Bodies of codes 400 and above come from the error stream.
   * Any exception, such as a refused connection while the program is still starting, becomes None.
   */
  private[this] def http(url: String, body: Option[String] = None, headers: Map[String, String] = Map.empty): Option[(Int, String)] = Try {
    val c = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    c.setConnectTimeout(2000); c.setReadTimeout(10000)
    headers.foreach { case (k, v) => c.setRequestProperty(k, v) }
    body.foreach { b => c.setDoOutput(true); c.getOutputStream.write(b.getBytes("UTF-8")) }
    val code = c.getResponseCode
    code -> Source.fromInputStream(if (code < 400) c.getInputStream else c.getErrorStream, "UTF-8").mkString
  }.toOption

  /**
   * Evaluates f once, then again each second until it gives Some or the deadline passes. It
   * returns the last result, which is None on timeout.
   */
  private[this] def eventually[A](within: FiniteDuration)(f: => Option[A]): Option[A] = {
    val deadline = within.fromNow
    var result = f
    while (result.isEmpty && deadline.hasTimeLeft()) { Thread.sleep(1000); result = f }
    result
  }

  @Test def startsAndAnswersRestAndOpc(): Unit = {
    BoardStandIn.start()
    val run = Files.createTempDirectory("bpc-start").toFile
    Map(
      "com.valsavel.bpc.remote.hostname" -> "127.0.0.1",
      "com.valsavel.bpc.remote.port" -> "0",
      "com.valsavel.bpc.app.applicationSecret" -> "start-test-secret",
      "com.valsavel.bpc.storage.storageRoot" -> new File(run, "data").getPath,
      "com.renvaro.controller.cloud.externalConfigPath" -> new File(run, "cloud.conf").getPath
    ).foreach { case (k, v) => System.setProperty(k, v) }
    // All four persistence databases share one db directory under the run folder.
    Seq("EventLog", "History", "Auth", "Immediate").foreach { db =>
      System.setProperty(s"com.renvaro.controller.persistence.${db}PersistenceDatabase.storagePath", new File(run, "db").getPath)
    }
    // the cloud settings file names the device certificate's files
    val (pem, key) = (new File(run, "device.pem"), new File(run, "device-key.pem"))
    // Points the cloud settings at the device certificate and key files under the run folder.
    Files.write(new File(run, "cloud.conf").toPath, s"""com.renvaro.controller.cloud { leafPublicPemFilePath = "$pem", leafPrivateKeyFilePath = "$key" }""".getBytes("UTF-8"))
    // Drops cached configuration so the properties set above are seen when main loads its
    // configuration.
    ConfigFactory.invalidateCaches()
    val (webPort, opcPort) = (freePort(), freePort())

    // main returns while the program is still starting up, so readiness is checked by polling
    // below.
    BpcInstrumentControllerApp.main(Array("--web-port", webPort.toString, "--opc-port", opcPort.toString))
    val app = BpcInstrumentControllerApp
    try {
      // a first start switches remote access on once the settings are restored; the services follow
      val name = eventually(4.minutes)(http(s"http://localhost:$webPort/v1/items/Name").filter(_._1 == 200))
      assertTrue("unit models ready", app.isUnitModelReady)
      assertTrue("REST answers: " + name, name.exists(_._2.contains("\"path\":\"Name\"")))

      val status = http(s"http://localhost:$opcPort/",
        Some("""<?xml version="1.0"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body><GetStatus xmlns="http://opcfoundation.org/webservices/XMLDA/1.0/"/></soap:Body></soap:Envelope>"""),
        Map("Content-Type" -> "text/xml", "SOAPAction" -> "\"http://opcfoundation.org/webservices/XMLDA/1.0/GetStatus\""))
      assertTrue("OPC GetStatus answers: " + status, status.exists(_._2.contains("ServerState=\"running\"")))

      // an OPC client's write is stamped in the OPC service's node
      val stamp = s"http://localhost:$webPort/v1/items/Network/RemoteAccess/Services/ai-opcxml/LastRemoteAccessTimestamp"
      // Before any OPC write the timestamp has no value yet, which is reported as
      // badWaitingForInitialData.
      assertTrue("stamp waits for a write: " + http(stamp), http(stamp).exists(r => r._1 == 200 && r._2.contains("\"quality\":\"badWaitingForInitialData\"")))
      // The item name is the left unit's path of the Name element, written with the string Left.
      // The reply is ignored and the effect is checked through REST.
      http(s"http://localhost:$opcPort/",
        Some(s"""<?xml version="1.0"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema"><soap:Body><Write xmlns="http://opcfoundation.org/webservices/XMLDA/1.0/" ReturnValuesOnReply="false"><ItemList><Items ItemName="${BpcLeftUnitRealm.resolvePath(BaseElements.NameElement)}"><Value xsi:type="xsd:string">Left</Value></Items></ItemList></Write></soap:Body></soap:Envelope>"""),
        Map("Content-Type" -> "text/xml", "SOAPAction" -> "\"http://opcfoundation.org/webservices/XMLDA/1.0/Write\""))
      assertTrue("stamp after the write: " + http(stamp), eventually(10.seconds)(http(stamp).filter(r => r._1 == 200 && r._2.contains("\"quality\":\"good\""))).isDefined)

      // the controller module: its own EEPROM values, and its memory and partition figures (behind the service login)
      val module = s"http://localhost:$webPort/v1/items/Devices/1/Components/CpuBoard/Components/InstrumentControllerSom"
      val subject = SessionData.defaultSystem.subjectId
      // Expected values are read from the EEPROM directly. TypeId and SerialNumber compare as
      // quoted JSON strings and IncarnationNumber as a bare number, each expected as the last
      // field of the JSON object.
      Seq("TypeId" -> s""""${EepromAccess.moduleId(NopLogger, subject).value}"""", "SerialNumber" -> s""""${EepromAccess.moduleSerial(NopLogger, subject).value}"""",
        "IncarnationNumber" -> EepromAccess.incarnationNumber(NopLogger, subject).value.toString).foreach { case (node, value) =>
        assertTrue(node + ": " + http(s"$module/General/$node"), eventually(10.seconds)(http(s"$module/General/$node").filter(r => r._2.contains("\"quality\":\"good\"") && r._2.contains(s""""value":$value}"""))).isDefined)
      }
      // Basic authentication as user 0 with the default service password, which the OS figures
      // below are read with.
      val service = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(("0:" + new String(DefaultAuthenticationComponent.DefaultServicePassword)).getBytes("UTF-8"))))
      Seq("Memory/freeMemory", "Storage/Filesystem/boot/total_space").foreach { node =>
        assertTrue(node, eventually(20.seconds)(http(s"$module/Components/OS/Internal/$node", headers = service).filter(_._2.contains("\"quality\":\"good\""))).isDefined)
      }
      // a device certificate for the system's id, its key encrypted with the device-bound key: the start hands the
      // certificate monitor the JVM's security provider, so the certificate turns Valid
      val systemId = "\"value\":\"([^\"]*)\"".r.findFirstMatchIn(http(s"http://localhost:$webPort/v1/items/Id").get._2).get.group(1)
      // Installs a certificate for that id at the pem and key paths, with its key encrypted using
      // the program's encryption key.
      CertificateStateMonitorActorTest.install(pem, key, systemId, app.encryptionKey)
      val certificateState = s"http://localhost:$webPort/v1/items/Network/RemoteAccess/Extensions/Cloud/CertificateState"
      assertTrue("certificate: " + http(certificateState), eventually(30.seconds)(http(certificateState).filter(_._2.contains("\"value\":\"Valid\""))).isDefined)
    } finally {
      // Terminates the program's actor system whether or not the checks passed, waiting up to 30
      // seconds.
      Await.ready(app.actorSystem.terminate(), 30.seconds)
    }
  }
}
