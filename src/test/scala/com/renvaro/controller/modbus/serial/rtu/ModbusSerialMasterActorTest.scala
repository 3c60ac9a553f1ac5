/*
 * Runs the serial Modbus master against a Modbus RTU slave, played by a thread on the other end of
 * a socat pseudo-terminal pair. setUp starts socat and waits for both links before creating the
 * actor system. The test starts the slave thread, connects the master and reads two holding
 * registers, then repeats the request to get a reply with a broken check. tearDown stops the
 * system and socat and removes the master link.
 */
package com.renvaro.controller.modbus.serial.rtu

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.serial.{ConnectionSettings, Parity, SerialPortId, StopBits}
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.modbus.serial.SerialPortOpener
import com.renvaro.controller.modbus.serialization.DefaultSerialModbusRtuSerializingComponent
import com.renvaro.controller.utils.unsigned.UByte
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.concurrent.duration._

/**
  * The master on one end of a socat pseudo-terminal pair, a Modbus RTU slave on the other end.
  */
class ModbusSerialMasterActorTest {

  private[this] var system: ActorSystem = _
  private[this] var socat: Process = _
  private[this] val dir = Files.createTempDirectory("modbus").toFile
  /**
   * The master link's name ends in the process id modulo 10, so pid 12345 gives /dev/ttyUSB95.
   */
  private[this] val masterTty = s"/dev/ttyUSB9${ProcessHandle.current().pid() % 10}"
  private[this] val slaveTty = new File(dir, "slave").getPath

  /**
   * Computes the frame check bit by bit, starting from 0xFFFF and shifting each byte in low bit
   * first.
   */
  private[this] def crc(bytes: Seq[Byte]): Int = bytes.foldLeft(0xFFFF) { (crc, b) =>
    (0 until 8).foldLeft(crc ^ (b & 0xFF)) { (c, _) => if ((c & 1) != 0) (c >>> 1) ^ 0xA001 else c >>> 1 }
  }

  private[this] def frame(pdu: Seq[Byte], corrupt: Boolean = false): Array[Byte] = {
    // Corruption flips one bit in each check byte, and the check is appended low byte first.
    val c = crc(pdu) ^ (if (corrupt) 0x0101 else 0)
    (pdu ++ Seq((c & 0xFF).toByte, (c >> 8).toByte)).toArray
  }

  /** Answers FC03 requests on unit 1 with register i holding 100 + i, the second one with a bad CRC. */
  private[this] def startSlave(): Unit = {
    val thread = new Thread(() => {
      val in = new FileInputStream(slaveTty)
      val out = new FileOutputStream(slaveTty)
      var answered = 0
      // Each request is eight bytes: unit, function, start, count and check, with the 16-bit
      // fields high byte first. Partial reads are gathered until all eight bytes arrive.
      while (answered < 2) {
        val request = Array.ofDim[Byte](8)
        var read = 0
        while (read < 8) read += in.read(request, read, 8 - read)
        val start = ((request(2) & 0xFF) << 8) | (request(3) & 0xFF)
        val count = ((request(4) & 0xFF) << 8) | (request(5) & 0xFF)
        // Register i holds 100 + start + i, so start 10 and count 2 give 110 and 111. The reply
        // echoes the unit, uses function 3 and a byte count of 2 × count.
        val data = (0 until count).flatMap { i => val v = 100 + start + i; Seq((v >> 8).toByte, v.toByte) }
        // Only the second answer, where answered is 1, gets a corrupted check, and the loop ends
        // after two answers.
        out.write(frame(Seq(request(0), 3.toByte, (2 * count).toByte) ++ data, corrupt = answered == 1))
        out.flush()
        answered += 1
      }
    })
    // A daemon thread does not keep the JVM running once the tests end.
    thread.setDaemon(true)
    thread.start()
  }

  @Before def setUp(): Unit = {
    socat = new ProcessBuilder("socat", s"pty,raw,echo=0,link=$masterTty", s"pty,raw,echo=0,link=$slaveTty").start()
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 50 ms for up to 5 s, and carries on even if the links have not appeared.
    while (!(new File(masterTty).exists && new File(slaveTty).exists) && System.currentTimeMillis() < deadline) Thread.sleep(50)
    system = ActorSystem("ModbusSerialMasterActorTest")
  }

  @After def tearDown(): Unit = {
    TestKit.shutdownActorSystem(system)
    socat.destroy()
    new File(masterTty).delete()
  }

  @Test def readsRegistersAndReportsAChecksumError(): Unit = {
    startSlave()
    val settings = ConnectionSettings(SerialPortId(masterTty), 115200, 8, Parity.None, StopBits.Two)
    val client = TestProbe()(system)
    val master = system.actorOf(ModbusSerialMasterActor.props(DefaultSerialModbusRtuSerializingComponent, settings, SerialPortOpener.Default))

    client.send(master, Connect)
    client.expectMsg(10.seconds, Connected)

    val request = ReadHoldingRegistersRequest(UnitAddress(UByte(1.toByte)), RegisterAddress(10), 2)
    client.send(master, request)
    client.expectMsgType[ReadHoldingRegistersResponse](5.seconds) match {
      case ReadHoldingRegistersResponse(values) => assertEquals(Seq(110, 111), values.map(_.asInt))
    }

    client.send(master, request)
    client.expectMsgType[ChecksumError](5.seconds)
  }
}
