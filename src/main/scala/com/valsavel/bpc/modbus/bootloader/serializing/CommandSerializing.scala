/*
 * Converts bootloader commands to and from bytes, framed as a one-byte command code, a one-byte
 * data length and that many data bytes. The base class fixes this frame: serializeTo writes the
 * code and then delegates the length and body to each subclass. deserializeFrom reads only the
 * length, so the stream must already be past the code byte. Each command code has one object that
 * fills in the body, and the fixed-length commands reject a wrong length with
 * CommandDeserializationException.
 */
package com.valsavel.bpc.modbus.bootloader.serializing

import java.io._

import com.renvaro.controller.modbus.serialization.Serializing
import com.renvaro.controller.utils.unsigned.{SignedIntOps, UByte, UShort}
import com.valsavel.bpc.modbus.bootloader._

import scala.annotation.elidable
import scala.annotation.elidable._

abstract sealed class CommandSerializing[C <: Command](val commandCode: CommandCode) extends Serializing[C] {
  /**
   * Reads the length byte and passes it to the subclass; the command code is not read here.
   */
  final override def deserializeFrom(in: InputStream): C = {
    val dataLength = Serializing.uByte.deserializeFrom(in)
    deserializeCommandData(dataLength, in)
  }

  protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): C

  /**
   * Writes the code first, and the subclass writes the length byte itself, since only it knows the
   * body size.
   */
  final override def serializeTo(value: C, out: OutputStream): Unit = {
    CommandSerializing.commandCodeSerializing.serializeTo(value.commandCode, out)
    serializeCommandData(value, out)
  }

  protected[this] def serializeCommandData(value: C, out: OutputStream): Unit
}

object CommandSerializing {
  /**
   * Reads one signed byte and wraps it in CommandCode; writing unwraps it again through byteValue.
   */
  val commandCodeSerializing: Serializing[CommandCode] = Serializing.byte.biMap(new CommandCode(_))(_.byteValue)

  /**
   * Used for commands that have no body: reading checks that the length is zero and returns the
   * given shared command instance, and writing emits only the ZeroBytes length.
   */
  abstract sealed class NoDataCommandSerializing[C <: Command](commandCode: CommandCode, command: C) extends CommandSerializing[C](commandCode) {
    protected[this] override def deserializeCommandData(dataLength: UByte, in: InputStream): C = {
      requireLength(commandCode, dataLength, 0)
      command
    }

    protected[this] override def serializeCommandData(value: C, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(ZeroBytes, out)
    }
  }

  object StartBootloadingSerializing extends NoDataCommandSerializing(CommandCode.StartBootloading, Command.StartBootloading)

  object GetFlashSizeSerializing extends CommandSerializing[Command.GetFlashSize](CommandCode.GetFlashSize) {
    /**
     * The body is a single unsigned array id, so the length must be 1.
     */
    override protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): Command.GetFlashSize = {
      requireLength(commandCode, dataLength, 1)
      Command.GetFlashSize(Serializing.uByte.deserializeFrom(in))
    }

    override protected[this] def serializeCommandData(value: Command.GetFlashSize, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(OneByte, out)
      Serializing.uByte.serializeTo(value.arrayId, out)
    }
  }

  object SendDataSerializing extends CommandSerializing[Command.SendData](CommandCode.SendData) {
    /**
     * The length byte is the chunk size, so a length of 16 reads 16 bytes and a length of 0 gives
     * an empty chunk; readFully throws EOFException if the stream ends first.
     */
    override protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): Command.SendData = {
      val chunk = new Array[Byte](dataLength.intValue)
      val dis = new DataInputStream(in)
      dis.readFully(chunk)
      Command.SendData(chunk)
    }

    override protected[this] def serializeCommandData(value: Command.SendData, out: OutputStream): Unit = {
      // The chunk size is written as an unsigned byte, followed by the raw chunk.
      Serializing.uByte.serializeTo(value.chunk.length.toUByte, out)
      out.write(value.chunk)
    }
  }

  object ProgramRowSerializing extends CommandSerializing[Command.ProgramRow](CommandCode.ProgramRow) {
    /**
     * The length counts the one-byte array id, the two-byte row id and the data, so a 64-byte
     * chunk arrives as 67 and is read back as 67 - 3 = 64 bytes.
     */
    override protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): Command.ProgramRow = {
      val arrayId = Serializing.uByte.deserializeFrom(in)
      val rowId = Serializing.uShort.deserializeFrom(in)
      // the data length includes the array id and the row id
      val data = new Array[Byte](dataLength.intValue - 3)
      val dis = new DataInputStream(in)
      dis.readFully(data)
      Command.ProgramRow(arrayId, rowId, data)
    }

    override protected[this] def serializeCommandData(value: Command.ProgramRow, out: OutputStream): Unit = {
      // Mirrors the read side: adds 3 for the array id and row id ahead of the chunk.
      Serializing.uByte.serializeTo((value.lastChunk.length + 3).toUByte, out)
      Serializing.uByte.serializeTo(value.arrayId, out)
      Serializing.uShort.serializeTo(value.rowId, out)
      out.write(value.lastChunk)
    }
  }

  object EraseRowSerializing extends CommandSerializing[Command.EraseRow](CommandCode.EraseRow) {
    /**
     * A length of 3 covers the array id byte and the two-byte row id with no data; VerifyRow uses
     * the same layout.
     */
    override protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): Command.EraseRow = {
      requireLength(commandCode, dataLength, 3)
      Command.EraseRow(Serializing.uByte.deserializeFrom(in), Serializing.uShort.deserializeFrom(in))
    }

    override protected[this] def serializeCommandData(value: Command.EraseRow, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(3.toUByte, out)
      Serializing.uByte.serializeTo(value.arrayId, out)
      Serializing.uShort.serializeTo(value.rowId, out)
    }
  }

  object VerifyRowSerializing extends CommandSerializing[Command.VerifyRow](CommandCode.VerifyRow) {
    override protected[this] def deserializeCommandData(dataLength: UByte, in: InputStream): Command.VerifyRow = {
      requireLength(commandCode, dataLength, 3)
      Command.VerifyRow(Serializing.uByte.deserializeFrom(in), Serializing.uShort.deserializeFrom(in))
    }

    override protected[this] def serializeCommandData(value: Command.VerifyRow, out: OutputStream): Unit = {
      Serializing.uByte.serializeTo(3.toUByte, out)
      Serializing.uByte.serializeTo(value.arrayId, out)
      Serializing.uShort.serializeTo(value.rowId, out)
    }
  }

  /**
   * Pairs the VerifyApplicationChecksum code with the Command.VerifyApplication instance.
   */
  object VerifyApplicationChecksumSerializing extends NoDataCommandSerializing(CommandCode.VerifyApplicationChecksum, Command.VerifyApplication)

  object ExitBootloaderSerializing extends NoDataCommandSerializing(CommandCode.ExitBootloader, Command.ExitBootloader)

  object SyncBootloaderSerializing extends NoDataCommandSerializing(CommandCode.SyncBootloader, Command.SyncBootloader)

  @elidable(ASSERTION)
  private[this] def assertCommand(commandCode: CommandCode, expectedCommandCode: CommandCode): Unit = {
  }

  /**
   * Compares the raw byte value of the length with the expected count and throws on any mismatch.
   */
  private[this] def requireLength(commandCode: CommandCode, dataLength: UByte, expectedDataLength: Int): Unit = {
    if (dataLength.byteValue != expectedDataLength) throw new CommandDeserializationException(s"Invalid data length for command $commandCode. Expected $expectedDataLength but got $dataLength")
  }
}

/**
 * Because it is an IOException, callers that catch stream failures from the reads above also catch
 * length mismatches.
 */
case class CommandDeserializationException(msg: String) extends IOException(msg)
