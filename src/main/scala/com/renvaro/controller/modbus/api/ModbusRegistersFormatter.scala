/*
 * Converts between typed values (integers, floats, booleans, version strings, text, Joda durations
 * and date-times) and sequences of 16-bit Modbus register values. Each parse method reads from the
 * front of a register sequence and returns None when there are too few registers; each convert
 * method builds the matching register sequence. 32-bit values are stored high word first across
 * two registers. Text is packed two characters per register, high byte first, with a space padding
 * odd lengths; parseStringN removes that padding again.
 */
package com.renvaro.controller.modbus.api
import org.joda.time.format.DateTimeFormatter
import org.joda.time.{DateTime, Duration}
import com.renvaro.controller.utils.unsigned.UInt
import com.renvaro.controller.utils.logging.Logger

import scala.collection.immutable.Seq
import scala.collection.mutable.ArrayBuffer

object ModbusRegistersFormatter {
  val logger = Logger(getClass)

  def parse8BitUInteger( registers: Seq[RegisterValue]):Option[Byte] = {
    // An empty sequence gives None; toByte keeps only the low 8 bits of the first register's
    // asInt.
    registers.headOption.collectFirst{case registerValue => registerValue.asInt.toByte}
  }

  def parse16BitInteger(registers: Seq[RegisterValue]): Option[Short] = {
    registers.headOption.collectFirst{case registerValue =>  registerValue.underlying}
  }

  def parse16BitUInteger(registers: Seq[RegisterValue]): Option[Int] = {
    registers.headOption.collectFirst{case registerValue =>  registerValue.asInt}
  }

  def parse32BitInteger(registers: Seq[RegisterValue]):Option[Int] = {
      if(registers.size >= 2) {
        // The first register is the high word and any registers after the second are ignored; for
        // example, registers 0x0001 and 0x0002 give 0x00010002 = 65538.
        Some((registers.head.asInt <<16 | (registers(1).asInt & 0xFFFF)) & 0xFFFFFFFF)
      } else { None }
  }

  def parse32BitUInteger(registers:Seq[RegisterValue]):Option[UInt] = {
    // The same 32 bits are reinterpreted as unsigned.
    parse32BitInteger(registers).map(value => UInt(value))
  }

  // conversion from IEEE 754 bit representation
  def parse32BitFloatIEEE754(registers:Seq[RegisterValue]):Option[Float] = {
    // {int,float}BitsToFloat doesn't actually change the memory representation,
    // it just compels the compiler to treat it as the converted type
    parse32BitInteger(registers).map(java.lang.Float.intBitsToFloat)
  }

  def parseVersionString(registers: Seq[RegisterValue]): Option[String] = {
    registers.headOption.map(_.asVersionString) //parse first 2 Byte
  }

  private[this] def parseString(registers: Seq[RegisterValue]): Option[String] = {
    // Always Some, and an empty string for no registers.
    Some(registers.map{registerValue => registerValue.asString}.mkString)
  }

  def parseStringN(length: Int, registers: Seq[RegisterValue]):Option[String] = {
    // Exactly ceil(length / 2) registers are required, so length 5 needs 3; any other count throws
    // IllegalArgumentException.
    require(registers.size == (if (length % 2 == 0) length / 2 else length / 2 + 1))
    parseString(registers).map{text =>
      // For an odd length, the last character is the padding space that convertString added.
      val parsedText = if(length % 2 == 0) text else text.init // remove last char (padding added in convertString)
      // Disallowed characters become '_' with a warning, and the text is cut at the first NUL.
      parsedText.iterator.map {
        case c  if isAllowedChar(c) => c
        case c => logger.warn(s"Tried to write prohibited Char to Firmware ($text). Replaced '$c'(${c.toInt}) with '_'.");'_'
      }.takeWhile(_ != Char.MinValue).mkString // trim all Chars after the String-Terminator
    }
  }

  def parseDurationMillis(registers: Seq[RegisterValue]): Option[Duration] = {
    parse32BitInteger(registers).map(value => Duration.millis(value))
  }

  def parseDurationSeconds(registers: Seq[RegisterValue]): Option[Duration] = {
    parse32BitInteger(registers).map(value => Duration.standardSeconds(value))
  }

  def parseDurationString(registers: Seq[RegisterValue]): Option[Duration] = {
    // Expects the ISO period text that convertDurationString writes, such as "PT1.500S"; malformed
    // text makes Joda throw.
    parseString(registers).map(text => Duration.parse(text.trim))
  }

  def parseDateTime(registers: Seq[RegisterValue], dateTimeFormatter: DateTimeFormatter):Option[DateTime] = {
    parseString(registers).map(dateTimeFormatter.parseDateTime)
  }

  def parseBoolean(registers: Seq[RegisterValue]): Option[Boolean] = {
    // Only a low byte of 0 or 1 gives a result; any other value gives None.
    parse8BitUInteger(registers).collect{
      case 0 => false
      case 1 => true
    }
  }

  def convert16BitInteger(in: Short): Seq[RegisterValue] = {
    Seq(RegisterValue(in))
  }

  def convert8BitUInteger(in: Byte): Seq[RegisterValue] = {
    convert16BitInteger(in.toShort)
  }

  def convert16BitUInteger(in: Int): Seq[RegisterValue] = {
    convert16BitInteger((in & 0xFFFF).toShort)
  }

  def convert32BitInteger(in: Int): Seq[RegisterValue] = {
    // Inverse of parse32BitInteger, high half first; 65538 becomes registers 1 and 2.
    Seq(RegisterValue((in >> 16).toShort & 0xFFFF), RegisterValue(in.toShort & 0xFFFF))
  }

  def convert32BitUInteger(in: UInt): Seq[RegisterValue] = {
    convert32BitInteger(in.toInt)
  }

  // conversion to IEEE 754 bit representation
  def convert32BitFloatIEEE754(in: Float): Seq[RegisterValue] = {
    convert32BitInteger(java.lang.Float.floatToIntBits(in))
  }

  def convertVersionString(in: String): Seq[RegisterValue] = {
    val Extractor = "^(\\d+)\\.(\\d+)$".r
    in match {
      // "2.10" becomes (2 << 8) | 10 = 0x020A in a single register; a part outside 0..255 or a
      // non-matching string throws.
      case Extractor(major, minor) if 0<=major.toInt && major.toInt<=255 && 0<=minor.toInt && minor.toInt<=255 =>  convert16BitInteger(((major.toInt << 8) | minor.toInt).toShort)
      case _=> throw new IllegalArgumentException("Invalid version string: " + in)
    }
  }

  private[this] def isAllowedChar(c: Char):Boolean ={
    // Allows NUL and printable ASCII from 32 to 126.
    c == Char.MinValue || c > 31 && c < 127
  }

  def convertString(in: String): Seq[RegisterValue] = {
    if(in.isEmpty) {
      Seq.empty
    } else {
    val convert: ArrayBuffer[Char] = in.map{char =>
        if (!isAllowedChar(char)) {
          logger.error(s"Tried to write prohibited Char to Firmware ($in). Replaced '$char' (${char.toInt}) " +
            s" with '_'.")
          '_'
        }
        else char
      }(collection.breakOut)
      // "abc" is padded to "abc ", which produces registers 0x6162 and 0x6320.
      val paddedConvert = if(convert.length % 2 == 0) convert else convert += ' '  // padding in case of odd length
      paddedConvert.sliding(2,2).toSeq.map(array => RegisterValue((array.head << 8 | array.last).toShort))(collection.breakOut)
    }
  }

  def convertDurationMillis(in: Duration) : Seq[RegisterValue] = {
    convert32BitInteger(in.getMillis.toInt)
  }

  def convertDurationSeconds(in: Duration): Seq[RegisterValue] = {
    // getStandardSeconds drops any sub-second part.
    convert32BitInteger(in.getStandardSeconds.toInt)
  }

  def convertDurationString(in: Duration): Seq[RegisterValue] = {
    convertString(in.toString)
  }

  def convertDateTime(in: DateTime, dateTimeFormatter: DateTimeFormatter): Seq[RegisterValue] = {
    convertString(dateTimeFormatter.print(in))
  }

  def convertBoolean(in: Boolean): Seq[RegisterValue] = {
    // Writes 1 or 0, the only values parseBoolean accepts.
    convert16BitInteger((if(in) 1 else 0).toShort)
  }
}
