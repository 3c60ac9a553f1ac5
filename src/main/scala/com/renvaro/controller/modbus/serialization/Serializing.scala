/*
 * Stream-based binary codecs for Modbus values, plus the transaction contracts that use them. The
 * primitive Byte, Short and Int codecs read and write the most significant byte first. biMap wraps
 * those primitives to build the domain codecs without new byte handling.
 * SlaveTransactionSerializing parses a request and supplies the reply serializer.
 * MasterTransactionSerializing writes a request, reports the expected response length and supplies
 * the response deserializer. The applied variant binds one request value to its serializing, and
 * the response type follows that request's Resp member.
 */
package com.renvaro.controller.modbus
package serialization

import api._
import com.renvaro.controller.utils.unsigned._
import java.io.{InputStream, OutputStream}

trait Deserializer[A] {
  def deserializeFrom(in: InputStream): A
}

trait Serializer[A] {
  def serializeTo(value: A, out: OutputStream): Unit
}

trait Serializing[A] extends Serializer[A] with Deserializer[A] { thisSerialzer =>
  // Derives a serializer for B by converting to and from A
  final def biMap[B] (aToB: A => B)(bToA: B => A): Serializing[B] = new Serializing[B] {
    def serializeTo(value: B, out: OutputStream): Unit = {
      thisSerialzer.serializeTo(bToA(value), out)
    }

    def deserializeFrom(in: InputStream): B = {
      aToB(thisSerialzer.deserializeFrom(in))
    }
  }
}

object Serializing {
  object byte extends Serializing[Byte] {
    def deserializeFrom(in: InputStream): Byte = {
      // The int from read is narrowed to its low eight bits, so 0xC8 becomes the signed byte -56.
      val read = in.read.toByte
      read
    }

    def serializeTo(value: Byte, out: OutputStream): Unit = {
      out.write(value)
    }
  }

  object short extends Serializing[Short] {
    def deserializeFrom(in: InputStream): Short = {
      // High byte first: reading 0x12 then 0x34 gives 0x1200 | 0x0034 = 0x1234, and masking keeps
      // each read to one unsigned byte.
      val firstByte = ((in.read & 0xff) << 8).toShort
      val secondByte = (in.read & 0xff).toShort
      (firstByte | secondByte).toShort
    }

    def serializeTo(value: Short, out: OutputStream): Unit = {
      // The unsigned shift of a sign-extended short still yields the right byte, e.g. -2 gives
      // 0xFF then 0xFE.
      out.write(value >>> 8 & 0xff)
      out.write(value & 0xff)
    }
  }

  object int extends Serializing[Int] {
    /**
     * Scala evaluates the operands left to right, so the first byte read lands in bits 24 to 31.
     */
    def deserializeFrom(in: InputStream): Int = {
      ((in.read & 0xff) << 24) | ((in.read & 0xff) << 16) | ((in.read & 0xff) << 8) | (in.read & 0xff)
    }

    def serializeTo(value: Int, out: OutputStream): Unit = {
      out.write(value >>> 24 & 0xff)
      out.write(value >>> 16 & 0xff)
      out.write(value >>> 8 & 0xff)
      out.write(value & 0xff)
    }
  }

  /**
   * The unsigned variants reuse the signed codecs, so the bytes on the wire are unchanged and only
   * their interpretation differs.
   */
  val uByte : Serializing[UByte] = byte.biMap(_.toUByte)(x => x.byteValue)
  val uShort: Serializing[UShort] = short.biMap(_.toUShort)(x => x.shortValue)
  val functionCode: Serializing[FunctionCode] = byte.biMap(FunctionCode.apply)(x => x.byteValue)
  /**
   * Register addresses travel as two big-endian bytes and unit addresses as one.
   */
  val registerAddress: Serializing[RegisterAddress] = uShort.biMap(registerAddress => RegisterAddress(registerAddress))(x => x.uShortValue)
  val unitAddress: Serializing[UnitAddress] = uByte.biMap(unitAddress => UnitAddress(unitAddress))(x => x.uByteValue)
  val registerValue: Serializing[RegisterValue] = short.biMap(RegisterValue.apply)(x => x.underlying)
  val errorCode: Serializing[ErrorCode] = byte.biMap(b => ErrorCode(b))(x => x.byteValue)
  val exceptionCode: Serializing[ExceptionCode] = byte.biMap(ExceptionCode.apply)(x => x.underlying)

}

/**
 * Parses an incoming request for the unit at unitAddress and provides the serializer for its
 * reply.
 */
trait SlaveTransactionSerializing[Req <: Request, Resp <: Response] extends Deserializer[Req] {
  def unitAddress: UnitAddress
  def deserializeFrom(in: InputStream): Req
  def responseSerializer: ResponseSerializer[Resp]
}

trait ResponseSerializer[Resp <: Response] extends Serializer[Resp]

trait ResponseDeserializer[Resp <: Response] extends Deserializer[Resp]

/**
 * Writes a request, then reports how many response bytes to read before they go to
 * responseDeserializer.
 */
trait MasterTransactionSerializing[Req <: Request, Resp <: Response] extends Serializer[Req] {
  def serializeTo(request: Req, out: OutputStream): Unit
  def expectedResponseLength(request: Req):Int
  def responseDeserializer: ResponseDeserializer[Resp]
}

/**
 * Covariant in Req so transactions for different request types can share one element type, while
 * the response type stays tied to the specific request value.
 */
trait AppliedMasterTransactionSerializing[+Req <: Request] {
  val request: Req
  def serializeTo(out: OutputStream): Unit
  def expectedResponseLength: Int
  def responseDeserializer: ResponseDeserializer[request.Resp]
}

trait InvariantAppliedMasterTransactionSerializing[Req <: Request] extends AppliedMasterTransactionSerializing[Req] {
  /**
   * Typed with this instance's own request.Resp, so the three final forwarders stay consistent
   * with that request.
   */
  protected[this] val transactionSerializing: MasterTransactionSerializing[Req, request.Resp]
  final def serializeTo(out: OutputStream): Unit = transactionSerializing.serializeTo(request, out)

  final def expectedResponseLength: Int = transactionSerializing.expectedResponseLength(request)

  final def responseDeserializer: ResponseDeserializer[request.Resp] = transactionSerializing.responseDeserializer
}

object InvariantAppliedMasterTransactionSerializing {
  def apply[Req <: Request](request: Req)(transactionSerializer: MasterTransactionSerializing[Req, request.Resp]): InvariantAppliedMasterTransactionSerializing[Req] = {
    // local aliases, since the anonymous class's members shadow the parameters
    val r: request.type = request
    val ts = transactionSerializer
    // The singleton type r.type keeps request.Resp equal to the Resp that the caller's serializer
    // was typed with.
    new InvariantAppliedMasterTransactionSerializing[Req] {
      override val request: r.type = r
      override val transactionSerializing: MasterTransactionSerializing[Req, request.Resp] = ts
    }
  }
}
