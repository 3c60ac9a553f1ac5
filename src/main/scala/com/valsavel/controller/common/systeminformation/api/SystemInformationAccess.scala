/*
 * Declares as abstract methods the device's identity values, persistent settings and stored
 * secret, with no implementation here. Methods returning VariableValue need both an implicit
 * logger and a subject id, while those returning Option, Boolean or Unit need only the logger. The
 * provider trait hands one implementation to whatever mixes it in.
 */
package com.valsavel.controller.common.systeminformation.api

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess.Cmd
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import org.joda.time.DateTime

/**
 * Access to the device's identity and persistent system values (EEPROM, CPU serial).
 */
trait SystemInformationAccess {
  def moduleId(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def moduleSerial(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def touchPanelId(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def touchPanelLot(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def aiModuleId(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def deviceSerial(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  def deviceTypeId(implicit logger: Logger, subjectId: SubjectId): VariableValue[String]
  /**
   * Store and write methods return Unit, so callers see nothing of the outcome except what the
   * logger records.
   */
  def storeDeviceSerial(newValue: String)(implicit logger: Logger): Unit
  def storeDeviceTypeId(newValue: String)(implicit logger: Logger): Unit
  def incarnationNumber(implicit logger: Logger, subjectId: SubjectId): VariableValue[Int]
  def lastPowerFail(implicit logger: Logger): Option[DateTime]
  def isSystemRestarted(implicit logger: Logger): Boolean
  def psocFirmwareRevision(implicit logger: Logger): Option[Int]
  def writePowerFailMode(value: Int)(implicit logger: Logger): Unit
  /**
   * Gives the same production access state as productionAccessValue, but as a VariableValue
   * instead of an Option.
   */
  def productionAccess(implicit logger: Logger, subjectId: SubjectId): VariableValue[ProductionAccess.State.Symbol]
  def productionAccessValue(implicit logger: Logger): Option[ProductionAccess.State.Symbol]
  /**
   * Takes a command symbol, not a state symbol, so what is written differs in type from what the
   * two readers above return.
   */
  def writeProductionAccess(cmd: Cmd.Symbol)(implicit logger: Logger): Unit
  def cpuSerial(implicit logger: Logger): Option[String]
  def secretKey(implicit logger: Logger): Option[String]
  def writeSecretKey(value: String)(implicit logger: Logger): Unit
}

/**
 * Supplies the [[SystemInformationAccess]] to whatever mixes it in.
 */
trait SystemInformationAccessProvider {
  /**
   * As an abstract val it is still null while earlier trait initializers run, before the
   * implementing class assigns it, so those initializers must not read it.
   */
  val systemInformationAccess: SystemInformationAccess
}
