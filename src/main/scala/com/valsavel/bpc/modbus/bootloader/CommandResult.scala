/*
 * Models the typed replies of bootloader commands as a sealed family of results, each holding a
 * StatusCode plus any command-specific fields, and gives the number of response bytes to expect
 * for a CommandCode.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.utils.unsigned.{UByte, UShort}

/**
 * Sealed, so pattern matches over results get exhaustiveness checks against the cases declared
 * here.
 */
sealed abstract class CommandResult {
  val statusCode: StatusCode
}

object CommandResult {

  /**
   * The status code takes one byte, added once to every length from resultLength.
   */
  private[bootloader] val StatusCodeLength = 1

  // Expected response length in bytes for the given command, including the status code
  def resultLength(code: CommandCode) = StatusCodeLength + (code match {
    case CommandCode.VerifyApplicationChecksum => 2
    case CommandCode.StartBootloading => 9
    case CommandCode.GetFlashSize => 5
    case CommandCode.VerifyRow => 2
    // Any command code not matched above expects 1 + 1 = 2 bytes; GetFlashSize, by contrast,
    // expects 1 + 5 = 6.
    case _ => 1
  })

  final case class GetFlashSize(statusCode: StatusCode, firstRowNumber: UShort, lastRowNumber: UShort) extends CommandResult
  final case class SyncBootloader(statusCode: StatusCode) extends CommandResult
  final case class SendData(statusCode: StatusCode) extends CommandResult
  final case class StartBootloading(statusCode: StatusCode, siliconId: Int, siliconRevision: Byte, bootloaderVersion: BootloaderVersion) extends CommandResult
  final case class ProgramRow(statusCode: StatusCode) extends CommandResult
  /**
   * Not a CommandResult itself; it is held inside StartBootloading.
   */
  final case class BootloaderVersion(mostSignificantByte: UByte, middleByte: UByte, leastSignificantByte: UByte)
  final case class VerifyRow(statusCode: StatusCode, rowChecksum: Byte) extends CommandResult
  final case class ExitBootloader(statusCode: StatusCode) extends CommandResult
  final case class VerifyApplication(statusCode: StatusCode, checkSumResult: Byte) extends CommandResult
  final case class EraseRow(statusCode: StatusCode) extends CommandResult
}
