/*
 * Checks that the CPU-module synchronisation writes memory and storage values into the model, and
 * that an overlong secret key leaves the stored key in place. The first test gathers the writes
 * sent to a probe and keys them by their last path element. The second works on the EEPROM
 * directly, starting from the key already stored there.
 */
package com.valsavel.controller.common.systeminformation

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Write}
import com.renvaro.controller.common.informationmodel.patterns.{MemoryElemets, MmcElements}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.{Logger, NopLogger}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class SystemInformationTest {

  @Test def memoryAndStorageValuesAreWrittenToTheModel(): Unit = {
    implicit val system: ActorSystem = ActorSystem("SystemInformationTest")
    try {
      val model = TestProbe()
      SystemInformation.startSynchronizingCpuModule(system, model.ref, BaseElements.DeviceElement.toPath)(NopLogger)
      // receiveWhile stops after 5 seconds, after 2 seconds without a message, or at the first
      // message that isn't a Write; toMap keeps the last write for each element.
      val writes = model.receiveWhile(5.seconds, 2.seconds) {
        case AddressedV2(path, _, Write(value: VariableValue[_])) => path.last -> value
      }.toMap

      val maxMemory = writes(MemoryElemets.maxMemory)
      // Compared with this JVM's own maximum memory, which works only because the test runs in the
      // same process.
      assertEquals(Runtime.getRuntime.maxMemory, maxMemory.value)
      assertEquals(Quality.Good, maxMemory.quality)
      // the SD card's identity comes from sysfs; without the card the value is written with bad quality
      val serial = writes(MmcElements.SerialElement)
      // Good quality is expected exactly when the serial file of either block device can be read.
      assertEquals(new java.io.File("/sys/class/block/mmcblk0/device/serial").canRead || new java.io.File("/sys/class/block/mmcblk1/device/serial").canRead,
        serial.quality == Quality.Good)
    } finally TestKit.shutdownActorSystem(system)
  }

  @Test def anOverlongSecretKeyLeavesTheStoredKeyInPlace(): Unit = {
    implicit val logger: Logger = NopLogger
    // the stored key, or one of the length the program's first start stores
    val stored = EepromAccess.secretKey.filter(_.nonEmpty).getOrElse { EepromAccess.writeSecretKey("k" * 127); "k" * 127 }
    // 129 characters, two more than the fallback key above; the write must leave the stored key
    // unchanged.
    EepromAccess.writeSecretKey("k" * 129)
    assertTrue("the stored key is kept", EepromAccess.secretKey.contains(stored))
  }
}
