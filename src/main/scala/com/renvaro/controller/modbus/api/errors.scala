/*
 * Defines the failure values a Modbus response can yield, each with a readable message, plus
 * checksum outcomes; ChecksumError is both kinds. The ExceptionResponsePDU companion gives two
 * extractors: one for an already-built BadResponse, one that recognises an exception frame in raw
 * PDU bytes.
 */
package com.renvaro.controller.modbus.api

sealed trait BadResponse {
  val message : String
}

sealed trait ChecksumResult

case class UnparseablePDU(unitId : Int, functionCode : Byte) extends BadResponse {
  val message: String = s"Response PDU for function $functionCode and unit $unitId could not be parsed."
}

case class UnexpectedResponse(data : Array[Byte]) extends BadResponse {
  /**
   * mkString without a separator joins decimal byte values, so bytes 1 and 23 both print as "123".
   */
  val message: String = s"Unexpected response with data: ${data.mkString}"
}

case class UnexpectedFunction(functionCode: FunctionCode) extends BadResponse {
  val message: String = s"Unexpected function code: $functionCode while reading response data"
}

case class ExceptionResponsePDU(errorCode : Byte, exceptionCode : Byte) extends BadResponse {
  val message: String = s"ExceptionResponse with error code '$errorCode' and exception code '$exceptionCode'"
}
object ExceptionResponsePDU {
  /**
   * Any other BadResponse variant yields None, so a match falls through to later cases.
   */
  def unapply(eval : BadResponse) : Option[(Byte, Byte)] = eval match {
    case pdu : ExceptionResponsePDU => Some((pdu.errorCode, pdu.exceptionCode))
    case _ => None
  }

  def unapply(pdu : Array[Byte]) : Option[(Byte, Byte)] = {
    /* Exception type response may only contain 2 bytes
     * and errorCode needs to be > 0x80 (error bit was set)
     */
    if(pdu.length != 2
      || pdu(0) < 0x81.toByte
      || pdu(0) > 0xAB.toByte) {
      None
    } else {
      Some((pdu(0), pdu(1)))
    }
  }
}

case object ChecksumOk extends ChecksumResult

final case class ChecksumError(expectedChecksum : Int, receivedChecksum: Int) extends BadResponse with ChecksumResult {
  val message: String = s"CRC Error during reading on bus detected. Expected $expectedChecksum but got $receivedChecksum."
}
