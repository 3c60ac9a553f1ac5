/*
 * Checks that the device serial, type id and production access written in the model reach the
 * EEPROM files and come back in a later model. withEepromFiles saves the three files before the
 * body and afterwards restores or deletes them, because the tests use the real directory. start
 * builds an InstrumentModel and attaches the persistence component to its root. A second start
 * with a new model name acts as the next program start. Assertions poll through the model's await
 * until the files or values match.
 */
package com.valsavel.bpc.eeprompersistence

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path => FilePath, Paths}

import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, GeneralElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{ProductionAccess, Quality}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.realm.BpcDeviceRealm
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The EEPROM persistence as the start joins it (startEepromPersistence): device serial, type id and production access
 * written in the model are stored in the EEPROM files and restored into the model at the next start.
 */
class BpcEepromPersistenceComponentTest {
  /**
   * This is an absolute path on the host, so the tests need write access to it.
   */
  private[this] val Eeprom = Paths.get("/device_info/eeprom")
  private[this] val general = BpcDeviceRealm.basePath / BaseElements.GeneralElementName
  private[this] val serialPath = general / GeneralElements.SerialNumberElement
  private[this] val typeIdPath = general / ComponentElements.TypeIdElement
  private[this] val access = Path.empty / BaseElements.NetworkElement / NetworkElements.ProductionAccessElement

  private[this] def file(name: String): FilePath = Eeprom.resolve(name)
  private[this] def content(name: String): String = new String(Files.readAllBytes(file(name)), UTF_8)
  private[this] def put(name: String, value: String): Unit = Files.write(file(name), value.getBytes(UTF_8))

  /** Runs body with the EEPROM files as the test leaves them, restoring what was there afterwards. */
  private[this] def withEepromFiles(body: => Unit): Unit = {
    Files.createDirectories(Eeprom)
    // None marks a file that was absent before the test, so the finally block deletes it instead
    // of leaving a test value behind.
    val saved = Seq("DeviceSerial", "TypeID", "ProductionAccess").map(n => n -> (if (Files.exists(file(n))) Some(Files.readAllBytes(file(n))) else None))
    // Restoring runs even when the body fails, so a failed assertion leaves the host's files as
    // they were.
    try body finally saved.foreach {
      case (n, Some(bytes)) => Files.write(file(n), bytes)
      case (n, None) => Files.deleteIfExists(file(n))
    }
  }

  /** A start of the program as far as the EEPROM persistence goes: the model, then startEepromPersistence. */
  private[this] def start(name: String): InstrumentModel = {
    val model = new InstrumentModel(name)
    new BpcEepromPersistenceComponent(model.system, model.root)
    model
  }

  @Test def modelValuesAreStoredInTheEepromAndRestoredAtTheNextStart(): Unit = withEepromFiles {
    // The files are seeded before the model starts, so the first values in the model can only come
    // from them; a ProductionAccess of 0 reads back as Enabled.
    put("DeviceSerial", "SV000001"); put("TypeID", "76000001"); put("ProductionAccess", "0")
    val first = start("EepromPersistenceFirst")
    try {
      assertTrue("EEPROM values in the model", first.await(first.read(serialPath) == "SV000001" && first.read(typeIdPath) == "76000001" &&
        first.read(access / FunctionSubElements.StateElement) == ProductionAccess.State.Enabled))
      first.write(serialPath, "SV004711")
      first.write(typeIdPath, "76004711")
      // The command is written with its own value type. Disable is expected to reach the file as
      // 1, while the seeded 0 stood for Enabled.
      first.write(access / FunctionSubElements.CmdElement, ProductionAccess.Cmd.Disable)(ProductionAccess.Cmd.ValueType)
      assertTrue("model values in the EEPROM", first.await(content("DeviceSerial") == "SV004711" && content("TypeID") == "76004711" &&
        content("ProductionAccess") == "1"))
      // Once the command has been carried out, the command element reads back as Nothing.
      assertTrue("command reset", first.await(first.read(access / FunctionSubElements.CmdElement) == ProductionAccess.Cmd.Nothing))
    } finally first.shutdown()

    // The first model is already shut down, so this model can only take its values from the EEPROM
    // files.
    val next = start("EepromPersistenceNext")
    try {
      assertTrue("restored at the next start", next.await(next.read(serialPath) == "SV004711" && next.read(typeIdPath) == "76004711" &&
        next.read(access / FunctionSubElements.StateElement) == ProductionAccess.State.Disabled))
    } finally next.shutdown()
  }

  @Test def missingEepromFileGivesBadQuality(): Unit = withEepromFiles {
    // Only the serial file is removed; the other two keep whatever the host had.
    Files.deleteIfExists(file("DeviceSerial"))
    val model = start("EepromPersistenceMissing")
    implicit val timeout: Timeout = Timeout(5.seconds)
    // Asks the root directly instead of using read so that the value's quality is visible too. Any
    // other reply gives None, which keeps the await polling.
    def serial = Await.result(model.root ? AddressedV2(serialPath, SessionData.defaultSystem, Read), 5.seconds) match {
      case ReadResponse(_, vv: VariableValue[_]) => Some(vv)
      case _ => None
    }
    // A missing file is expected to give an empty value with Bad quality rather than no value at
    // all.
    try assertTrue(model.await(serial.exists(vv => vv.quality == Quality.Bad && vv.value == "")))
    finally model.shutdown()
  }
}
