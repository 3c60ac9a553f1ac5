/*
 * Reads device identity and configuration values from one file each under a fixed EEPROM
 * directory, and writes a few of them back. Readers pass a path to the imported
 * `deviceInfoOrDefault`, which returns a `VariableValue` of the given `ValueType` and may be given
 * a parse function, or to `optDeviceInfo`, which returns an `Option`. Writers open a
 * `FileOutputStream` on the same path, write UTF-8 text and log any `IOException` instead of
 * rethrowing it. Encodings must match in both directions, for example the 0/1 production access
 * flag.
 */
package com.valsavel.controller.common.systeminformation

import java.io.{File, FileOutputStream, IOException}

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess.Cmd
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.io.IOUtils.withCloseable
import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.controller.common.systeminformation.api.SystemInformationAccess
import org.joda.time.DateTime

/**
 * EEPROM access
 */
object EepromAccess extends SystemInformationAccess {

  /**
   * Absolute paths, one value per file. The write methods open these without append mode, so each
   * write replaces the whole file content.
   */
  private[this] object Filenames {
    val ModuleId = "/device_info/eeprom/ModuleID"
    val ModuleSerial = "/device_info/eeprom/ModuleSerial"
    val TouchPanelId = "/device_info/eeprom/TOUCHPANELID"
    val TouchPanelLot = "/device_info/eeprom/TOUCHPANELLOT"
    val AiModuleId = "/device_info/eeprom/AI-ModuleID"
    val DeviceSerial = "/device_info/eeprom/DeviceSerial"
    val DeviceTypeId = "/device_info/eeprom/TypeID"
    val IncarnationNumber = "/device_info/eeprom/IncarnationNumber"
    val LastPowerFail = "/device_info/eeprom/LastPowerFail"
    val SystemRestartFlag = "/device_info/eeprom/SystemRestartFlag"
    val PsocFirmwareRevision = "/device_info/eeprom/PSoCFirmwareRevision"
    val PowerFailMode = "/device_info/eeprom/PowerFailMode"
    val ProductionAccessFile = "/device_info/eeprom/ProductionAccess"
    val EepromKeyStorage = "/device_info/eeprom/Cert_Keys"
    val IMX6Serial ="/device_info/eeprom/Imx6Serial"
  }
  import Utils._
  import Filenames._
  
  override def moduleId(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(ModuleId, ValueType.StringValueType)
  }

  override def moduleSerial(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(ModuleSerial, ValueType.StringValueType)
  }

  override def touchPanelId(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(TouchPanelId,  ValueType.StringValueType)
  }

  override def touchPanelLot(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(TouchPanelLot, ValueType.StringValueType)
  }

  override def aiModuleId(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(AiModuleId, ValueType.StringValueType)
  }
  
  /**
   * Defaults `subjectId` to the default system session's subject so callers without one in
   * implicit scope can read the serial. It then delegates to `deviceSerial`.
   */
  def eepromDeviceSerial(implicit logger: Logger, subjectId: SubjectId = SessionData.defaultSystem.subjectId) = deviceSerial
  
  override def deviceSerial(implicit logger: Logger, subjectId: SubjectId): VariableValue[String] = {
    deviceInfoOrDefault(DeviceSerial, ValueType.StringValueType)
  }

  /**
   * Same delegation as `eepromDeviceSerial`, with the default subject, for the device type id.
   */
  def eepromDeviceTypeId(implicit logger: Logger, subjectId: SubjectId = SessionData.defaultSystem.subjectId) = deviceTypeId
  
  override def deviceTypeId(implicit logger: Logger, subjectId: SubjectId) : VariableValue[String] = {
    deviceInfoOrDefault(DeviceTypeId, ValueType.StringValueType)
  }

  /**
   * The value is stored as its UTF-8 bytes with no terminator or newline, which is the form the
   * string readers above get back. An `IOException` on open or write is logged and swallowed, so
   * the caller gets no signal of failure.
   */
  override def storeDeviceSerial(newValue: String)(implicit logger: Logger) : Unit = {
    try {
      withCloseable(new FileOutputStream(new File(DeviceSerial))) { outputStream =>
        val bytes = newValue.getBytes(Utf8)
        outputStream.write(bytes)
        outputStream.flush()
      }
    } catch {
      case ioe: IOException =>
        logger.error(s"Unable to write new serial number ${newValue} due to $ioe.", ioe)
    }
  }

  override def storeDeviceTypeId(newValue: String)(implicit logger: Logger): Unit = {
    try {
      withCloseable(new FileOutputStream(new File(DeviceTypeId))) { outputStream =>
        val bytes = newValue.getBytes(Utf8)
        outputStream.write(bytes)
        outputStream.flush()
      }
    } catch {
      case ioe: IOException =>
        logger.error(s"Unable to write device type id ${newValue} due to $ioe.", ioe)
    }
  }

  override def incarnationNumber(implicit logger: Logger, subjectId: SubjectId) : VariableValue[Int] = {
    // The file holds decimal text; `_.toInt` turns "42" into 42 before it is wrapped as an
    // `IntValueType` value.
    deviceInfoOrDefault(IncarnationNumber, ValueType.IntValueType, _.toInt)
  }

  override def lastPowerFail(implicit logger: Logger): Option[DateTime] = {
    // The file stores seconds since the epoch, so they are scaled to milliseconds: "1000" becomes
    // 1000000 ms.
    def fn( s: String ) = new DateTime( s.toLong * 1000l )
    // A stored 0 gives a time of 0 ms, which is treated as "no power fail recorded" and turned
    // into `None`.
    optDeviceInfo( LastPowerFail, fn ).filterNot( _.getMillis == 0 )
  }

  override def isSystemRestarted(implicit logger: Logger) : Boolean = {
    // Only a stored 1 means restarted. Any other integer, or `None` from `optDeviceInfo`, gives
    // false.
    optDeviceInfo( SystemRestartFlag, (_: String).toInt ).fold(false)(_ == 1)
  }

  override def psocFirmwareRevision(implicit logger: Logger): Option[Int] = {
    optDeviceInfo(PsocFirmwareRevision, (_: String).toInt)
  }

  /**
   * Reads and parses the same file as `psocFirmwareRevision` and returns the same result under
   * another name.
   */
  def PSocFirmwareVersion(implicit logger: Logger): Option[Int] = {
    optDeviceInfo(PsocFirmwareRevision, (_: String).toInt)
  }
  override def writePowerFailMode( value: Int )(implicit logger: Logger): Unit = {
    try {
      withCloseable( new FileOutputStream( new File(PowerFailMode) ) ) { outputStream => 
	/**
	 * Written as decimal text, for example 3 becomes "3", rather than as a raw byte.
	 */
	val bytes = value.toString.getBytes(Utf8)
	outputStream.write(bytes)
	outputStream.flush()
      }
    } catch {
      case ioe: IOException =>
	logger.error(s"Unable to write power fail mode: $value due to $ioe.", ioe)
    }
  }

  // The mapping runs opposite to what one might expect: 0 means Enabled and 1 means Disabled. Any
  // other integer maps to Error. Text that is not an integer makes `toInt` throw
  // `NumberFormatException`.
  private[this] def convertStringToProductionAccess(productionAccessString: String): ProductionAccess.State.Symbol = {
    if (productionAccessString.toInt == 0) {
      ProductionAccess.State.Enabled
    }
    else if (productionAccessString.toInt == 1) {
      ProductionAccess.State.Disabled
    }
    else {
      ProductionAccess.State.Error
    }
  }

  // Default-subject wrapper around `productionAccess`, like `eepromDeviceSerial`.
  def eepromProductionAccess(implicit logger: Logger, subjectId: SubjectId = SessionData.defaultSystem.subjectId): VariableValue[ProductionAccess.State.Symbol] =
    productionAccess
  
  override def productionAccess(implicit logger: Logger, subjectId: SubjectId): VariableValue[ProductionAccess.State.Symbol] = {
    deviceInfoOrDefault(ProductionAccessFile, ProductionAccess.State.ValueType, convertStringToProductionAccess)
  }

  // Same as `productionAccessValue`, under an `eeprom`-prefixed name.
  def eepromProductionAccessValue(implicit logger: Logger): Option[ProductionAccess.State.Symbol] = {
    productionAccessValue
  }
  
  override def productionAccessValue(implicit logger: Logger): Option[ProductionAccess.State.Symbol] = {
    optDeviceInfo(ProductionAccessFile, convertStringToProductionAccess)
  }

  override def writeProductionAccess( cmd: Cmd.Symbol )(implicit logger: Logger ) : Unit = {
    try {
      withCloseable( new FileOutputStream( new File( ProductionAccessFile ) ) ) { outputStream =>
	// Disable writes "1" and every other command writes "0", so a later read through
	// `convertStringToProductionAccess` yields Disabled or Enabled and never Error.
	outputStream.write(
	  (if (cmd == Cmd.Disable) "1" else "0").getBytes( Utf8 )
	)
      }
    }
    catch {
      case ioe: IOException =>
	logger.error( s"Unable to set production access to ${cmd.name} due to $ioe", ioe )
    }
  }
 
  override def cpuSerial(implicit logger: Logger): Option[String] = {
    // Returned as the raw file text, without a parse function.
    optDeviceInfo(IMX6Serial)
  }

  override def secretKey(implicit logger: Logger): Option[String] = {
    optDeviceInfo(EepromKeyStorage)
  }

  override def writeSecretKey( value: String )(implicit logger: Logger): Unit = {
    try {
      val bytes = value.getBytes(Utf8)
      // The limit applies to the UTF-8 byte count, not the character count, so multi-byte
      // characters reach 128 sooner. It is checked before opening, which truncates the stored key.
      if (bytes.length > 128) throw new IOException("too many bytes written to KeyStorage")
      withCloseable( new FileOutputStream( new File( EepromKeyStorage ) ) ) { outputStream =>
        outputStream.write(bytes)
      }
    }
    catch {
      case ioe: IOException =>
        // The message names only the file path and the exception, so the key value itself is not
        // logged.
        logger.error(s"Unable to write to $EepromKeyStorage: ", ioe)
    }
  }
}
