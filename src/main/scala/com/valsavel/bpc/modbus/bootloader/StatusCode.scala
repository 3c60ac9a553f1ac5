/*
 * Wraps a single bootloader status byte in a value class, with named constants for the known codes
 * and a readable toString. Equality compares the wrapped byte, so any byte can be wrapped and
 * still matched against the constants.
 */
package com.valsavel.bpc.modbus.bootloader

case class StatusCode(private val underlying: Byte) extends AnyVal {
  def byteValue: Byte = underlying
  override def toString: String = StatusCode.toString(this)
}
object StatusCode {
  val Success: StatusCode                = StatusCode(0)
  val BootloaderLocked: StatusCode       = StatusCode(1)
  val VerifyError: StatusCode            = StatusCode(2)
  val LengthError: StatusCode            = StatusCode(3)
  val DataError: StatusCode              = StatusCode(4)
  val CommandError: StatusCode           = StatusCode(5)
  val DeviceError: StatusCode            = StatusCode(6)
  val VersionError: StatusCode           = StatusCode(7)
  val ChecksumError: StatusCode          = StatusCode(8)
  val ArrayIdError: StatusCode           = StatusCode(9)
  val RowError: StatusCode               = StatusCode(10)
  /**
   * No constant is defined for bytes 11 or 14, so those print through the fallback case below.
   */
  val ApplicationError: StatusCode       = StatusCode(12)
  val ApplicationActiveError: StatusCode = StatusCode(13)
  val UnknownError: StatusCode           = StatusCode(15)

  /**
   * Each case compares by case-class equality on the byte, so a separately built StatusCode(4)
   * still matches DataError.
   */
  private def toString(statusCode: StatusCode): String = statusCode match {
    case Success                => "Success"
    case BootloaderLocked       => "BootloaderLocked"
    case VerifyError            => "VerifyError"
    case LengthError            => "LengthError"
    case DataError              => "DataError"
    case CommandError           => "CommandError"
    case DeviceError            => "DeviceError"
    case VersionError           => "VersionError"
    case ChecksumError          => "ChecksumError"
    case ArrayIdError           => "ArrayIdError"
    case RowError               => "RowError"
    case ApplicationError       => "ApplicationError"
    case ApplicationActiveError => "ApplicationActiveError"
    case UnknownError           => "UnknownError"
    // StatusCode(11) prints as "UnknownStatusCode(11)"; Byte is signed, so StatusCode(-1) prints
    // "UnknownStatusCode(-1)".
    case _                      => s"UnknownStatusCode(${statusCode.byteValue})"
  }
}
