/*
 * Checks that the remote settings actor writes the NTP server into /etc/ntp.conf and comments the
 * server lines out when automatic time is turned off. It also checks that a freshly started actor
 * reads both settings back from that file. The test edits the real file, so it saves the file's
 * bytes first and restores or deletes the file after the actor system is shut down.
 */
package com.valsavel.bpc.settings

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.valsavel.bpc.settings.RemoteSettings.{AutoTime, NtpServer, RequestAutoTime, RequestNtpServerName}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._

class RemoteSettingsActorTest {

  private[this] val NtpConf = Paths.get("/etc/ntp.conf")

  @Test def ntpServerChangeIsWrittenToTheNtpConfigAndReadBack(): Unit = {
    // None when the file is absent, so the cleanup deletes the file the actor created instead of
    // writing old content back.
    val saved = if (Files.exists(NtpConf)) Some(Files.readAllBytes(NtpConf)) else None
    implicit val system: ActorSystem = ActorSystem("RemoteSettingsActorTest")
    try {
      val probe = TestProbe()
      val settings = system.actorOf(RemoteSettingsActor.props, "DateTimeSettingsActor")
      // Akka keeps the order of messages from one sender to one actor, so the reply to the request
      // reflects both earlier settings.
      settings.tell(AutoTime(true), probe.ref)
      settings.tell(NtpServer("ntp.test.local"), probe.ref)
      settings.tell(RequestNtpServerName, probe.ref)
      probe.expectMsg(5.seconds, NtpServer("ntp.test.local"))

      val lines = Files.readAllLines(NtpConf, UTF_8).asScala
      // The chosen server must be the first line, and the other server line must still be there.
      assertEquals("server ntp.test.local iburst", lines.head)
      assertTrue(lines.contains("server 127.127.1.0 iburst"))

      // automatic time off comments the servers out; a new actor reads the state back from the file
      settings.tell(AutoTime(false), probe.ref)
      settings.tell(RequestAutoTime, probe.ref)
      probe.expectMsg(AutoTime(false))
      assertTrue(Files.readAllLines(NtpConf, UTF_8).asScala.head.startsWith("#server ntp.test.local"))
      // Left unnamed so that it doesn't clash with the first actor's name, which is still taken.
      val restarted = system.actorOf(RemoteSettingsActor.props)
      restarted.tell(RequestNtpServerName, probe.ref)
      probe.expectMsg(NtpServer("ntp.test.local"))
      restarted.tell(RequestAutoTime, probe.ref)
      probe.expectMsg(AutoTime(false))
    } finally {
      // The actors stop before the file is put back, so none of them can rewrite the file
      // afterwards.
      TestKit.shutdownActorSystem(system)
      saved match {
        case Some(bytes) => Files.write(NtpConf, bytes)
        case None => Files.deleteIfExists(NtpConf)
      }
    }
  }
}
