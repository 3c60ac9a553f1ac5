/*
 * Converts bootloader command results to and from a byte stream: one status code byte, then a
 * one-byte data length, then the data for that command. ResultSerializing sets the order of the
 * first two fields and passes the rest of the stream to per-result subclasses. When writing, the
 * subclass writes the length byte itself along with its data. On failure, the decoders read only
 * the fields the declared length covers and set the rest to zero.
 */
package com.valsavel.bpc.modbus.bootloader.serializing

import java.io.{InputStream, OutputStream}

import com.renvaro.controller.modbus.serialization.Serializing
import com.renvaro.controller.utils.unsigned._
import com.valsavel.bpc.modbus.bootloader._
import com.valsavel.bpc.modbus.bootloader.CommandResult._

import scala.annotation.elidable

/**
 * By the time a subclass runs, the status and length have already been read, so it starts reading
 * at the first data byte.
 */
abstract class ResultSerializing[C <: CommandResult] extends Serializing[C] {

  /**
   * dataLength is the value as received, and implementations use it to decide which fields are
   * present.
   */
  protected[this] def deserializeResultData(status : StatusCode, dataLength : UByte, in: InputStream) : C

  final override def deserializeFrom(in: InputStream): C = {
    val status = ResultSerializing.statusCodeSerializing.deserializeFrom(in)
    val dataLength = Serializing.uByte.deserializeFrom(in)
    deserializeResultData(status,dataLength, in)
  }

  /**
   * Must write the data-length byte and then the data, because serializeTo writes only the status
   * code before calling this.
   */
  protected[this] def serializeData(value: C, out: OutputStream): Unit

  final override def serializeTo(value: C, out: OutputStream): Unit = {
    ResultSerializing.statusCodeSerializing.serializeTo(value.statusCode, out)
    serializeData(value, out)
  }
}

object ResultSerializing {

  /**
   * The status code is sent as one signed byte, wrapped into StatusCode on read and unwrapped with
   * byteValue on write.
   */
  private val statusCodeSerializing: Serializing[StatusCode] = Serializing.byte.biMap(underlying => StatusCode(underlying))(_.byteValue)

  /**
   * The version is three unsigned bytes, most significant first. Decoding depends on Scala
   * evaluating constructor arguments left to right, which keeps the bytes in that order.
   */
  private val bootloaderVersionSerializing: Serializing[CommandResult.BootloaderVersion] = new Serializing[CommandResult.BootloaderVersion] {
    override def serializeTo(value: CommandResult.BootloaderVersion, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(value.mostSignificantByte, out)
      Serializing.uByte.serializeTo(value.middleByte, out)
      Serializing.uByte.serializeTo(value.leastSignificantByte, out)
    }
    override def deserializeFrom(in: InputStream): CommandResult.BootloaderVersion = {
      CommandResult.BootloaderVersion(Serializing.uByte.deserializeFrom(in),Serializing.uByte.deserializeFrom(in),Serializing.uByte.deserializeFrom(in))
    }
  }

  @elidable(elidable.ASSERTION)
  private[this] def assertResultDataSize(dataLength: UByte, expected : Int): Unit ={
    assert(dataLength.byteValue == expected, s"Data length was $dataLength byte(s) but expected $expected")
  }

  /**
   * Used for results that carry only a status: the incoming length is ignored, no data bytes are
   * read, and writing emits a length of zero.
   */
  class StatusCodeOnlySerializing[C <: CommandResult](resultFactory: StatusCode => C) extends ResultSerializing[C] {
    override protected[this] def deserializeResultData(status: StatusCode, dataLength: UByte, in: InputStream) : C = {
      resultFactory(status)
    }

    override protected[this] def serializeData(value: C, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(ZeroBytes, out)
    }
  }

  object VerifyApplicationChecksumSerializing extends ResultSerializing[VerifyApplication] {
    override protected[this] def deserializeResultData(status: StatusCode, dataLength: UByte, in: InputStream): VerifyApplication = {
      // On success one checksum byte is read without checking dataLength. On error it is read only
      // when the length is exactly 1, so an error with length 0 gives checksum 0.
      if (status == StatusCode.Success) {
        CommandResult.VerifyApplication(status, Serializing.byte.deserializeFrom(in))
      } else {
        val checksumResult = if (dataLength.byteValue == 1) Serializing.byte.deserializeFrom(in) else 0.toByte
        CommandResult.VerifyApplication(status, checksumResult)
      }
    }

    override protected[this] def serializeData(value: VerifyApplication, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(OneByte, out)
      Serializing.byte.serializeTo(value.checkSumResult, out)
    }
  }

  object GetFlashSizeSerializing extends ResultSerializing[GetFlashSize] {
    override protected[this] def deserializeResultData(status: StatusCode, dataLength: UByte, in: InputStream): GetFlashSize = {
      if (status == StatusCode.Success) {
        CommandResult.GetFlashSize(status, Serializing.uShort.deserializeFrom(in), Serializing.uShort.deserializeFrom(in))
      } else {
        // error responses may carry only part of the data; missing rows default to zero
        val firstRow = if (dataLength.byteValue >= 2) Serializing.uShort.deserializeFrom(in) else 0.toUShort
        // The last row is read only when all four bytes are present, so a length of 2 gives the
        // first row and a last row of 0.
        val lastRow = if (dataLength.byteValue == 4) Serializing.uShort.deserializeFrom(in) else 0.toUShort
        CommandResult.GetFlashSize(status, firstRow, lastRow)
      }
    }

    override protected[this] def serializeData(value: GetFlashSize, out: OutputStream): Unit = {
      // Always writes the full four-byte payload of two unsigned shorts, even for error results.
      Serializing.uByte.serializeTo(4.toUByte, out)
      Serializing.uShort.serializeTo(value.firstRowNumber, out)
      Serializing.uShort.serializeTo(value.lastRowNumber, out)
    }
  }

  object VerifyRowSerializing extends ResultSerializing[VerifyRow] {
    override protected[this] def deserializeResultData(status: StatusCode, dataLength: UByte, in: InputStream): VerifyRow = {
      // Follows the same rule as the application checksum: one byte on success, and on error only
      // when the length is exactly 1.
      if (status == StatusCode.Success) {
        CommandResult.VerifyRow(status, Serializing.byte.deserializeFrom(in))
      } else {
        val rowChecksum = if (dataLength.byteValue == 1) Serializing.byte.deserializeFrom(in) else 0.toByte
        CommandResult.VerifyRow(status, rowChecksum)
      }
    }

    override protected[this] def serializeData(value: VerifyRow, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(OneByte, out)
      Serializing.byte.serializeTo(value.rowChecksum, out)
    }
  }

  /**
   * These results carry only a status, so they reuse the zero-length format.
   */
  object ProgramRowSerializing extends StatusCodeOnlySerializing(new ProgramRow(_))
  object EraseRowSerializing extends StatusCodeOnlySerializing(new EraseRow(_))
  object SyncBootloaderSerializing extends StatusCodeOnlySerializing(new SyncBootloader(_))
  object SendDataSerializing extends StatusCodeOnlySerializing(new SendData(_))

  object StartBootloadingSerializing extends ResultSerializing[StartBootloading] {
    override protected[this] def deserializeResultData(status: StatusCode, dataLength: UByte, in: InputStream): StartBootloading = {
      // Success reads eight bytes: a four-byte int silicon ID, one revision byte and three version
      // bytes.
      if (status == StatusCode.Success) {
        CommandResult.StartBootloading(status, Serializing.int.deserializeFrom(in), Serializing.byte.deserializeFrom(in), bootloaderVersionSerializing.deserializeFrom(in))
      } else {
        // A field is read only when the length reaches its end. A length of 4 gives the ID, 5 adds
        // the revision, and the version needs exactly 8. For example, a length of 5 gives the ID
        // and revision with an all-zero version.
        val silId = if (dataLength.byteValue >= 4) Serializing.int.deserializeFrom(in) else 0
        val silRev = if (dataLength.byteValue >= 5) Serializing.byte.deserializeFrom(in) else 0.toByte
        val btlVersion = {
          val zeroVer = CommandResult.BootloaderVersion(0.toUByte,0.toUByte,0.toUByte)
          if (dataLength.byteValue == 8) bootloaderVersionSerializing.deserializeFrom(in) else zeroVer
        }

        CommandResult.StartBootloading(status, silId, silRev, btlVersion)
      }
    }

    override protected[this] def serializeData(value: StartBootloading, out: OutputStream): Unit = {
      // Length 8 matches the 4 + 1 + 3 bytes written below.
      Serializing.uByte.serializeTo(8.toUByte, out)
      Serializing.int.serializeTo(value.siliconId, out)
      Serializing.byte.serializeTo(value.siliconRevision, out)
      bootloaderVersionSerializing.serializeTo(value.bootloaderVersion, out)
    }
  }

  object ExitBootloaderSerializing extends StatusCodeOnlySerializing(new ExitBootloader(_))
}
