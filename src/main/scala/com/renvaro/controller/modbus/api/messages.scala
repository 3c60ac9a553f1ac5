package com.renvaro.controller.modbus.api

import collection.immutable.Seq
import com.renvaro.controller.utils.unsigned.{UShort}

/**
 * Sealed, so every direct subtype must be declared in this file and matches on Message are checked
 * for exhaustiveness. Request and Response are not sealed, so their subclasses may live elsewhere.
 */
sealed trait Message

case object Connect extends Message
case object Connected extends Message
case object Disconnect extends Message
case object Disconnected extends Message
case object Ready extends Message

abstract trait Request extends Message {
  def unit: UnitAddress

  /**
   * Each concrete request fixes Resp to its own response class, so code that sends a request can
   * name the matching reply type as req.Resp.
   */
  type Resp <: Response
}

abstract trait Response extends Message

/**
 * No range check is made here. numberOfRegisters is a plain Int.
 */
final case class ReadHoldingRegistersRequest(unit: UnitAddress, startingAddress: RegisterAddress, numberOfRegisters: Int) extends Request {
  type Resp = ReadHoldingRegistersResponse
}
final case class ReadHoldingRegistersResponse(registerValues: Seq[RegisterValue]) extends Response

final case class WriteSingleRegisterRequest(unit: UnitAddress, address: RegisterAddress, registerValue: RegisterValue) extends Request {
  type Resp = WriteSingleRegisterResponse
}
final case class WriteSingleRegisterResponse(address: RegisterAddress, registerValue: RegisterValue) extends Response

final case class WriteMultipleRegistersRequest(unit: UnitAddress, startingAddress: RegisterAddress, registerValues: Seq[RegisterValue]) extends Request {
  type Resp = WriteMultipleRegistersResponse
}
/**
 * The quantity echoed back is a UShort, while the request counts are Int.
 */
final case class WriteMultipleRegistersResponse(address: RegisterAddress, numberOfRegisters: UShort) extends Response

final case class ReadWriteMultipleRegistersRequest(unit: UnitAddress, readStartingAddress: RegisterAddress, readQuantity: Int, writeStartingAddress: RegisterAddress,
                                                   registerValues: Seq[RegisterValue]) extends Request {
  type Resp = ReadWriteMultipleRegistersResponse
}
final case class ReadWriteMultipleRegistersResponse(registerValues: Seq[RegisterValue]) extends Response

/**
 * Carries a code reported by the device, unlike ErrorResponse, which wraps a ChecksumError.
 */
final case class ExceptionResponse(exceptionCode: ExceptionCode) extends Response

final case class ErrorResponse(error: ChecksumError) extends Response

/**
 * Holds the request it refers to, so a receiver can tell which request it concerns.
 */
final case class Busy(request: Request) extends Message
case class ConnectionFailed(cause: Throwable) extends Message
case class SendingFailed(request: Request, exception: Throwable) extends Message {
  /**
   * The request is interpolated through its case-class toString, so the text lists all of its
   * fields. A null exception message appears as "null".
   */
  val message = s"Send failed for function code ${request} : ${exception.getMessage}."
}
/**
 * Exception codes are returned from a slave to a master to indicate that the
 * requested function can not be performed.
 *
 * @constructor Create an exception code with the given ''byte'' value
 * @param underlying Byte value that represents the exception code
 */
final case class ExceptionCode(underlying: Byte) extends AnyVal {
  /**
   * Matches on the byte with guards against the companion's constants. Any code without a
   * constant, such as 0x07 or 0x09, falls through to the last case, e.g. ExceptionCode(0x07)
   * prints "Unknown Exception Code: 7".
   */
  override def toString = {
    this.underlying match {
      case _ if underlying == ExceptionCode.IllegalFunction.underlying                        => "IllegalFunction"
      case _ if underlying == ExceptionCode.IllegalDataAddress.underlying                     => "IllegalDataAddress"
      case _ if underlying == ExceptionCode.IllegalDataValue.underlying                       => "IllegalDataValue"
      case _ if underlying == ExceptionCode.SlaveDeviceFailure.underlying                     => "SlaveDeviceFailure"
      case _ if underlying == ExceptionCode.Acknowledge.underlying                            => "Acknowledge"
      case _ if underlying == ExceptionCode.SlaveDeviceBusy.underlying                        => "SlaveDeviceBusy"
      case _ if underlying == ExceptionCode.MemoryParityError.underlying                      => "MemoryParityError"
      case _ if underlying == ExceptionCode.GatewayPathUnavailable.underlying                 => "GatewayPathUnavailable"
      case _ if underlying == ExceptionCode.GatewayTargetDeviceFailedToRespond.underlying     => "GatewayTargetDeviceFailedToRespond"
      case _                                                                                  => s"Unknown Exception Code: $underlying"
    }
  }
}

/**
 * Each constant is built from an Int literal that fits in a Byte, so no explicit conversion is
 * needed. No constants exist for 0x07 and 0x09.
 */
object ExceptionCode {

  /**
   * '''Function code received in the query is not an allowable action for the server.'''
   * This may be because the function code is only applicable to newer devices,
   * and was not implemented in the unit selected.
   * It could also indicate that the server is in the wrong state
   * to process a request of this type, for example because it is unconfigured
   * and is being asked to return register values.
   */
  val IllegalFunction                   = ExceptionCode(0x01)

  /**
   * '''Data address of some or all the required entities are not allowable.'''
   * ''' or combination of the requested address and the number of itemsis not allowable for the server.'''
   */
  val IllegalDataAddress                = ExceptionCode(0x02)

  /**
   * '''A value contained in the query data field is not an allowable value for the server.'''
   * This indicates a fault in the structure of the remainder of a complex request,
   * such as that the implied length is incorrect.
   * It specifically does NOT mean that a data item submitted for storage in a register
   * has a value outside the expectation of the application program,
   * since the MODBUS protocol is unaware of the significance of any particular value of any particular register.
   */
  val IllegalDataValue                  = ExceptionCode(0x03)

  /**
   * '''An unrecoverable error occurred while the server was attempting to perform the requested action on its own.'''
   */
  val SlaveDeviceFailure                = ExceptionCode(0x04)

  /**
   * '''Specialized use in conjunction with programming commands.'''
   *
   * The server has accepted the request and is processing it,
   * but a long duration of time will be required to do so.
   * This response is returned to prevent a timeout error from occurring in the client.
   * The client should next proceed to poll the server to determine when
   * it completes processing the request
   */
  val Acknowledge                       = ExceptionCode(0x05)

  /**
   * '''Specialized use in conjunction with programming commands.'''
   *
   * The server is engaged in processing a long-duration program command.
   * The client should retransmit the message later when the server is free.
   */
  val SlaveDeviceBusy                   = ExceptionCode(0x06)

  /*
   * '''Specialized use in conjunction with function codes 20 and 21 and reference type 6, to indicate
   * that the extended file area failed to pass a consistency check.'''
   *
   * The server attempted to read record ile, but detected a parity error in the memory.
   * The client can retry the request, but service may be required on the server device.
   */
  val MemoryParityError                 = ExceptionCode(0x08)

  /**
   * '''Specialized use in conjunction with gateways, indicates that the gateway was unable
   * to allocate an internal communication path from the input port to the output port for processing the request.'''
   *
   * Usually means that the gateway is misconfigured or overloaded
   */
  val GatewayPathUnavailable            = ExceptionCode(0x0a)

  /**
   * '''Specialized use in conjunction with gateways, indicates that no response was obtained from the target device.'''
   *
   * Usually means that the device is not present on the network.
   */
  val GatewayTargetDeviceFailedToRespond  = ExceptionCode(0x0b)
}
