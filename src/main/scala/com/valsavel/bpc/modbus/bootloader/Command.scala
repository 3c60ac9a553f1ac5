/*
 * Models bootloader requests as a closed set of values, each tied to one CommandCode through the
 * parent constructor; being sealed, matches over Command can be checked for exhaustiveness.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.utils.unsigned.{UShort, UByte}

sealed abstract class Command(val commandCode: CommandCode)

object Command {

  case object VerifyApplication extends Command(CommandCode.VerifyApplicationChecksum)

  final case class GetFlashSize(arrayId: UByte) extends Command(CommandCode.GetFlashSize)

  final case class EraseRow(arrayId: UByte, rowId: UShort) extends Command(CommandCode.EraseRow)

  case object SyncBootloader extends Command(CommandCode.SyncBootloader)

  /**
   * Equality and hashCode of this case class compare the Array by reference, so two instances with
   * equal bytes are not equal.
   */
  final case class SendData(chunk: Array[Byte]) extends Command(CommandCode.SendData)

  case object StartBootloading extends Command(CommandCode.StartBootloading)

  /**
   * The same reference-based equality applies to lastChunk here.
   */
  final case class ProgramRow(arrayId: UByte, rowId: UShort, lastChunk: Array[Byte]) extends Command(CommandCode.ProgramRow)

  final case class VerifyRow(arrayId: UByte, rowId: UShort) extends Command(CommandCode.VerifyRow)

  case object ExitBootloader extends Command(CommandCode.ExitBootloader)
}
