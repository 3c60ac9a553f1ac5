/*
 * Encodes and decodes the bodies of four register transactions (read holding registers, write
 * single register, write multiple registers and combined read/write) for a serial RTU link, in
 * both directions. Master-side objects write a request body led by its function code, state how
 * many reply bytes to expect, and name the deserializer that rebuilds the reply. Slave-side
 * classes read a request body and name the serializer that writes the reply. Every field goes
 * through the shared codecs imported from Serializing, sized by the RTU Constants. The partial
 * function at the end picks the master serializer for a request by its runtime type and binds the
 * two together.
 */
package com.renvaro.controller.modbus.serialization

import java.io.{InputStream, OutputStream}
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.modbus.serial.rtu.Constants
import Constants._
import scala.collection.immutable.Seq
import Serializing._

/**
 * Callers get a master-side serializer already bound to a request, but only for request types on
 * which the partial function is defined.
 */
trait SerialModbusRtuSerializingComponent {
  def appliedTransactionSerializerByRequest: PartialFunction[Request, AppliedMasterTransactionSerializing[Request]]
}

/**
 * The nested master and response objects are stateless singletons; only the slave request handlers
 * are classes, each carrying the unit address given at construction.
 */
object DefaultSerialModbusRtuSerializingComponent extends SerialModbusRtuSerializingComponent {

  object TransactionSerializing {
    object Master {
      object Request {

        /**
         * The body is function code, starting address, then the count as a short. The reply holds
         * function code, a byte count and the registers, so a request for 10 registers expects
         * FunctionCodeLength + ByteCountLength + 10 * RegisterLength bytes.
         */
        object ReadHoldingRegistersSerializing extends MasterTransactionSerializing[ReadHoldingRegistersRequest, ReadHoldingRegistersResponse] {
          override def responseDeserializer: ResponseDeserializer[ReadHoldingRegistersResponse] = Response.ReadHoldingRegistersDeserializer
          override def expectedResponseLength(request: ReadHoldingRegistersRequest): Int = FunctionCodeLength + ByteCountLength + (request.numberOfRegisters * RegisterLength)
          override def serializeTo(request: ReadHoldingRegistersRequest, out: OutputStream) {
            functionCode.serializeTo(FunctionCode.ReadHoldingRegisters, out)
            registerAddress.serializeTo(request.startingAddress, out)
            short.serializeTo(request.numberOfRegisters.toShort, out)
          }
        }

        /**
         * The body is function code, address and value. The reply echoes address and value, so its
         * expected length has no byte count field.
         */
        object WriteSingleRegisterSerializing extends MasterTransactionSerializing[WriteSingleRegisterRequest, WriteSingleRegisterResponse] {
          override def serializeTo(request: WriteSingleRegisterRequest, out: OutputStream) {
            functionCode.serializeTo(FunctionCode.WriteSingleRegister, out)
            registerAddress.serializeTo(request.address, out)
            registerValue.serializeTo(request.registerValue, out)
          }
          override def expectedResponseLength(request: WriteSingleRegisterRequest): Int = FunctionCodeLength + RegisterAddressLength + RegisterLength
          override def responseDeserializer: ResponseDeserializer[WriteSingleRegisterResponse] = Response.WriteSingleRegisterDeserializer
        }

        object WriteMultipleRegistersSerializing extends MasterTransactionSerializing[WriteMultipleRegistersRequest, WriteMultipleRegistersResponse] {
          override def serializeTo(request: WriteMultipleRegistersRequest, out: OutputStream) {
            functionCode.serializeTo(FunctionCode.WriteMultipleRegisters, out)
            // The register count and the byte count are both derived from the number of values
            // supplied, not taken from the request, so the header describes the payload written
            // after it.
            val numRegisters: Short = request.registerValues.size.toShort
            val numBytes: Byte = (numRegisters * RegisterLength).toByte
            registerAddress.serializeTo(request.startingAddress, out)
            short.serializeTo(numRegisters, out)
            byte.serializeTo(numBytes, out)
            // Values are written in sequence order, and the slave side reads them back in that
            // same order.
            for (value <- request.registerValues) registerValue.serializeTo(value, out)
          }
          /**
           * The reply only echoes the starting address and the register count, so its length does
           * not depend on how many values were written.
           */
          override def expectedResponseLength(request: WriteMultipleRegistersRequest): Int = FunctionCodeLength + RegisterAddressLength + RegisterCountLength
          override def responseDeserializer: ResponseDeserializer[WriteMultipleRegistersResponse] = Response.WriteMultipleRegistersDeserializer
        }

        /**
         * The read window (start, quantity) comes before the write window (start, count, byte
         * count, values), and the slave class below reads the fields back in that same order.
         */
        object ReadWriteMultipleRegisters extends MasterTransactionSerializing[ReadWriteMultipleRegistersRequest, ReadWriteMultipleRegistersResponse] {
          override def serializeTo(request: ReadWriteMultipleRegistersRequest, out: OutputStream) {
            functionCode.serializeTo(FunctionCode.ReadWriteMultipleRegisters, out)
            // This count and byte count describe only the values to write; readQuantity travels
            // separately as its own field.
            val numRegisters: Short = request.registerValues.size.toShort
            val numBytes: Byte = (numRegisters * RegisterLength).toByte
            registerAddress.serializeTo(request.readStartingAddress, out)
            short.serializeTo(request.readQuantity.toShort, out)
            registerAddress.serializeTo(request.writeStartingAddress, out)
            short.serializeTo(numRegisters, out)
            byte.serializeTo(numBytes, out)
            for (value <- request.registerValues) registerValue.serializeTo(value, out)
          }
          /**
           * The reply carries only the registers read, so its length depends on readQuantity and
           * not on the written values. Reading 4 registers expects FunctionCodeLength +
           * ByteCountLength + 4 * RegisterLength bytes.
           */
          override def expectedResponseLength(request: ReadWriteMultipleRegistersRequest): Int = FunctionCodeLength + ByteCountLength + request.readQuantity * RegisterLength
          override def responseDeserializer: ResponseDeserializer[ReadWriteMultipleRegistersResponse] = Response.ReadWriteMultipleRegistersDeserializer
        }

      }

      object Response {
        /**
         * Reads only the exception code. The stream must already be past the function code, which
         * none of these deserializers read.
         */
        object ExceptionDeserializer extends ResponseDeserializer[ExceptionResponse] {
          override def deserializeFrom(in: InputStream): ExceptionResponse = ExceptionResponse(exceptionCode.deserializeFrom(in))
        }

        object ReadHoldingRegistersDeserializer extends ResponseDeserializer[ReadHoldingRegistersResponse] {
          override def deserializeFrom(in: InputStream): ReadHoldingRegistersResponse = {
            // the byte count is transmitted as an unsigned byte
            val numOfRegisters = (byte.deserializeFrom(in) & 0xff) / RegisterLength
            // Exactly numOfRegisters values are consumed. For example, a raw byte of -56 becomes
            // 200 after masking, and 200 / RegisterLength registers are then read. A byte count of
            // 0 yields an empty sequence and reads nothing more.
            ReadHoldingRegistersResponse(for (i <- (0 until numOfRegisters)) yield registerValue.deserializeFrom(in))
          }
        }

        /**
         * Reads the echoed address, then the value, in the order WriteSingleRegisterSerializer
         * writes them.
         */
        object WriteSingleRegisterDeserializer extends ResponseDeserializer[WriteSingleRegisterResponse] {
          override def deserializeFrom(in: InputStream): WriteSingleRegisterResponse = {
            val address = registerAddress.deserializeFrom(in)
            val value = registerValue.deserializeFrom(in)
            WriteSingleRegisterResponse(address, value)
          }
        }

        /**
         * Reads the echoed starting address, then the register count through the uShort codec, the
         * same codec WriteMultipleRegistersSerializer writes it with.
         */
        object WriteMultipleRegistersDeserializer extends ResponseDeserializer[WriteMultipleRegistersResponse] {
          override def deserializeFrom(in: InputStream): WriteMultipleRegistersResponse = {
            val address = registerAddress.deserializeFrom(in)
            val numOfRegisters = uShort.deserializeFrom(in)
            WriteMultipleRegistersResponse(address, numOfRegisters)
          }
        }

        object ReadWriteMultipleRegistersDeserializer extends ResponseDeserializer[ReadWriteMultipleRegistersResponse] {
          override def deserializeFrom(in: InputStream): ReadWriteMultipleRegistersResponse = {
            // Same byte-count handling as the holding-registers reply: the count byte is masked to
            // its unsigned value and divided by RegisterLength to get how many values follow.
            val numRegisters = (byte.deserializeFrom(in) & 0xff) / RegisterLength
            val registers: Seq[RegisterValue] = for (i <- 0 until numRegisters) yield registerValue.deserializeFrom(in)
            ReadWriteMultipleRegistersResponse(registers)
          }
        }
      }
    }
    /**
     * The request body carries no unit address, so each handler stamps its constructor's
     * unitAddress onto every request it decodes.
     */
    object Slave {
      object Request {
        class ReadHoldingRegistersSerializing(override val unitAddress: UnitAddress) extends SlaveTransactionSerializing[ReadHoldingRegistersRequest, ReadHoldingRegistersResponse] {
          /**
           * Reading starts at the starting address. No function code is read here, so the caller
           * must have consumed it already.
           */
          override def deserializeFrom(in: InputStream): ReadHoldingRegistersRequest = {
            val startingAddress = registerAddress.deserializeFrom(in)
            // The count is read as a signed short and passed through unchanged as the request's
            // register count.
            val numberOfRegisters = short.deserializeFrom(in)
            ReadHoldingRegistersRequest(unitAddress, startingAddress, numberOfRegisters)
          }
          override def responseSerializer: ResponseSerializer[ReadHoldingRegistersResponse] = Response.ReadHoldingRegistersSerializer
        }

        class WriteSingleRegisterSerializing(override val unitAddress: UnitAddress) extends SlaveTransactionSerializing[WriteSingleRegisterRequest, WriteSingleRegisterResponse] {
          override def deserializeFrom(in: InputStream): WriteSingleRegisterRequest = {
            val address = registerAddress.deserializeFrom(in)
            val regValue = registerValue.deserializeFrom(in)
            WriteSingleRegisterRequest(unitAddress, address, regValue)
          }
          override def responseSerializer: ResponseSerializer[WriteSingleRegisterResponse] = Response.WriteSingleRegisterSerializer
        }

        class WriteMultipleRegistersSerializing(override val unitAddress: UnitAddress) extends SlaveTransactionSerializing[WriteMultipleRegistersRequest, WriteMultipleRegistersResponse] {
          override def deserializeFrom(in: InputStream): WriteMultipleRegistersRequest = {
            val startingAddress = registerAddress.deserializeFrom(in)
            val numRegisters = short.deserializeFrom(in)
            // The byte count is read only to move the stream past it; the loop below is driven by
            // numRegisters alone.
            val numOfBytes = byte.deserializeFrom(in)
            // A zero or negative register count gives an empty range, so no values are read.
            val registerValues: Seq[RegisterValue] = for (i <- 0 until numRegisters) yield registerValue.deserializeFrom(in)
            WriteMultipleRegistersRequest(unitAddress, startingAddress, registerValues)
          }
          override def responseSerializer: ResponseSerializer[WriteMultipleRegistersResponse] = Response.WriteMultipleRegistersSerializer
        }

        class ReadWriteMultipleRegistersSerializing(override val unitAddress: UnitAddress) extends SlaveTransactionSerializing[ReadWriteMultipleRegistersRequest, ReadWriteMultipleRegistersResponse] {
          override def deserializeFrom(in: InputStream): ReadWriteMultipleRegistersRequest = {
            val readStartingAddress = registerAddress.deserializeFrom(in)
            val readQuantity = short.deserializeFrom(in)
            val writeStartingAddress = registerAddress.deserializeFrom(in)
            val numRegisters = short.deserializeFrom(in)
            // numBytes is consumed to keep the stream aligned. The value loop uses numRegisters,
            // and readQuantity is kept in the request for building the reply.
            val numBytes = byte.deserializeFrom(in)
            val regValues: Seq[RegisterValue] = for (i <- 0 until numRegisters) yield registerValue.deserializeFrom(in)
            ReadWriteMultipleRegistersRequest(unitAddress, readStartingAddress, readQuantity, writeStartingAddress, regValues)
          }
          override def responseSerializer: ResponseSerializer[ReadWriteMultipleRegistersResponse] = Response.ReadWriteMultipleRegistersSerializer
        }

      }
      /**
       * Reply bodies are written without the function code. Each serializer writes its fields in
       * the order the matching master deserializer reads them.
       */
      object Response {
        object ExceptionSerializer extends ResponseSerializer[ExceptionResponse] {
          override def serializeTo(value: ExceptionResponse, out: OutputStream): Unit = exceptionCode.serializeTo(value.exceptionCode, out)
        }

        object ReadHoldingRegistersSerializer extends ResponseSerializer[ReadHoldingRegistersResponse] {
          override def serializeTo(value: ReadHoldingRegistersResponse, out: OutputStream) {
            // The byte count is derived from the values held, and the master divides it by
            // RegisterLength to recover how many registers follow.
            val byteCount: Byte = (value.registerValues.length * RegisterLength).toByte
            byte.serializeTo(byteCount, out)
            for (v <- value.registerValues) registerValue.serializeTo(v, out)
          }
        }

        object WriteSingleRegisterSerializer extends ResponseSerializer[WriteSingleRegisterResponse] {
          override def serializeTo(value: WriteSingleRegisterResponse, out: OutputStream) {
            // The address is written first, then the value, matching
            // WriteSingleRegisterDeserializer.
            registerAddress.serializeTo(value.address, out)
            registerValue.serializeTo(value.registerValue, out)
          }
        }

        object WriteMultipleRegistersSerializer extends ResponseSerializer[WriteMultipleRegistersResponse] {
          override def serializeTo(value: WriteMultipleRegistersResponse, out: OutputStream) {
            registerAddress.serializeTo(value.address, out)
            // The count is converted with toUShort so it goes through the same uShort codec the
            // master reads it with.
            uShort.serializeTo(value.numberOfRegisters.toUShort, out)
          }
        }

        object ReadWriteMultipleRegistersSerializer extends ResponseSerializer[ReadWriteMultipleRegistersResponse] {
          override def serializeTo(value: ReadWriteMultipleRegistersResponse, out: OutputStream) {
            // Only the values read go back to the master. The leading byte count tells it how many
            // register values to consume.
            val numBytes: Byte = (value.registerValues.size * RegisterLength).toByte
            byte.serializeTo(numBytes, out)
            for (v <- value.registerValues) registerValue.serializeTo(v, out)
          }
        }

      }
    }
  }

  /**
   * Dispatches on the request's runtime type to the matching master serializer and binds it to the
   * request. Requests of any other type are outside the domain: isDefinedAt returns false for
   * them, and applying the function throws a MatchError, so callers can test first or use lift.
   */
  override def appliedTransactionSerializerByRequest: PartialFunction[Request, AppliedMasterTransactionSerializing[Request]] = locally {
    case r: ReadHoldingRegistersRequest => InvariantAppliedMasterTransactionSerializing(r)(TransactionSerializing.Master.Request.ReadHoldingRegistersSerializing)
    case r: WriteSingleRegisterRequest => InvariantAppliedMasterTransactionSerializing(r)(TransactionSerializing.Master.Request.WriteSingleRegisterSerializing)
    case r: WriteMultipleRegistersRequest => InvariantAppliedMasterTransactionSerializing(r)(TransactionSerializing.Master.Request.WriteMultipleRegistersSerializing)
    case r: ReadWriteMultipleRegistersRequest => InvariantAppliedMasterTransactionSerializing(r)(TransactionSerializing.Master.Request.ReadWriteMultipleRegisters)
  }
}
