/*
 * Wraps a raw bootloader command byte in a value class and names the nine known codes, so that
 * logs can show a readable name next to the byte. Any byte not among these codes prints as
 * IllegalCommandCode.
 */
package com.valsavel.bpc.modbus.bootloader

final case class CommandCode(private val underlying: Byte) extends AnyVal {
  def byteValue: Byte = underlying
  override def toString = CommandCode.toString(this)
}

object CommandCode {
  val VerifyApplicationChecksum = new CommandCode(0x31)
  val GetFlashSize = new CommandCode(0x32)
  val EraseRow = new CommandCode(0x34)
  val SyncBootloader = new CommandCode(0x35)
  val SendData = new CommandCode(0x37)
  val StartBootloading = new CommandCode(0x38)
  val ProgramRow = new CommandCode(0x39)
  val VerifyRow = new CommandCode(0x3a)
  val ExitBootloader = new CommandCode(0x3b)

  import scala.Predef.{any2stringadd => _, _}

  /**
   * Each case matches on the wrapped byte, because case class equality is structural. The byte
   * prints in decimal, so EraseRow (0x34) renders as "EraseRow (52)".
   */
  def toString(in: CommandCode) = {
    in match {
      case VerifyApplicationChecksum => s"VerifyApplicationChecksum (${in.byteValue})"
      case GetFlashSize => s"GetFlashSize (${in.byteValue})"
      case EraseRow => s"EraseRow (${in.byteValue})"
      case SyncBootloader => s"SyncBootloader (${in.byteValue})"
      case SendData => s"SendData (${in.byteValue})"
      case StartBootloading => s"StartBootloading (${in.byteValue})"
      case ProgramRow => s"ProgramRow (${in.byteValue})"
      case VerifyRow => s"VerifyRow (${in.byteValue})"
      case ExitBootloader => s"ExitBootloader (${in.byteValue})"
      case x => s"IllegalCommandCode (${x.byteValue})"
    }
  }
}
