package com.valsavel.bpc.modbus.bootloader

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.utils.unsigned._
import com.valsavel.bpc.BoardStandIn
import com.renvaro.controller.common.serial.{ConnectionSettings, Parity, SerialPortId, StopBits}
import com.renvaro.controller.modbus.serial.SerialPortOpener
import com.renvaro.controller.modbus.serial.rtu.ModbusSerialMasterActor
import com.valsavel.bpc.modbus.bootloader.serializing.BootloaderProtocolSerializingExtension
import com.valsavel.bpc.modbus.bootloader.Api.Internal.{ProgrammingFailed, ProgrammingProgressed, ProgrammingSuccess}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Id
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.duration._

class BootloaderTest {
  import BootloaderTest._

  /**
   * Returns the outcome message; fishForMessage fails the test if no non-progress message arrives
   * within 60 seconds.
   */
  private[this] def program(unit: Int) = {
    // the mainboard's bus as BpcSerialModbusSettings sets it up, on the stand-in's port
    val bus = ConnectionSettings(SerialPortId(new java.io.File(BoardStandIn.start(), "ttyDM").getPath), 115200, 8, Parity.None, StopBits.Two)
    // .get throws if no available bootloadable has this PSoC id, failing the test before anything
    // is sent.
    val mainboardFirmware = Bootloadable(BootloadableUtils.availableBootloadables.find(_.psocId == Id(0x10)).get)
    val probe = TestProbe()(system)
    // The map gives firmware only to the requested unit address, narrowed from Int to an unsigned
    // byte.
    system.actorOf(BootloaderActor.props(bus.serialPortId, probe.ref, ModbusSerialMasterActor.props(BootloaderProtocolSerializingExtension, bus, SerialPortOpener.Default),
      Map(UnitAddress(unit.toUByte) -> mainboardFirmware)))
    probe.fishForMessage(60.seconds) {
      case _: ProgrammingProgressed => false
      case _ => true
    }
  }

  @Test def programsTheMainboardWithItsFirmwareFromTheManifest(): Unit = {
    program(1) match {
      case ProgrammingSuccess(_, unit, size) => assertEquals(1, unit.shortValue.toInt); assertEquals(4 * 64, size)
      case other => fail(s"expected success, got $other")
    }
  }

  @Test def failsForAnAbsentUnit(): Unit = {
    // Nothing answers at unit 2, so the actor must end with ProgrammingFailed rather than success.
    assertTrue(program(2).isInstanceOf[ProgrammingFailed])
  }
}

object BootloaderTest {
  BoardStandIn.start()
  // a pseudo-terminal on a busy machine answers slower than the boards' RS485 line
  val system = ActorSystem("BootloaderTest", com.typesafe.config.ConfigFactory.parseString(
    "com.renvaro.controller.modbus.serial.rtu.readTimeout = 500").withFallback(com.typesafe.config.ConfigFactory.load()))

  @AfterClass def shutdown(): Unit = TestKit.shutdownActorSystem(system)
}
