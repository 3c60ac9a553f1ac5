/*
 * Converts internal-model values to and from Modbus register sequences, with one formatter per
 * InternalModelType marker that fixes the register count and hands the bit-level encoding to
 * ModbusRegistersFormatter. Most formatters are implicit objects typed by the marker's singleton
 * type, so a codec can be resolved implicitly from the value and marker types. Fixed-length
 * strings share StringNFormatter. Symbol lists use SymbolFormatter, which needs a SymbolList
 * instance and is built explicitly.
 */
package com.renvaro.controller.common.synchronization.formatter.modbus

import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.modbus.api.{ModbusRegistersFormatter, RegisterValue}
import com.renvaro.controller.common.synchronization.formatter.{InternalModelTypeFormatter, InternalModelTypeFormatterOps}
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType._
import org.joda.time.Duration
import com.renvaro.controller.utils.unsigned.{UInt, UShort}

import scala.collection.immutable.Seq

object RegistersFormatter extends InternalModelTypeFormatterOps {

  /**
   * The length is counted in characters. For example, a length of 20 yields 10 registers, and
   * every subclass shown passes an even length.
   */
  abstract class StringNFormatter[B <: InternalModelType[String]](length: Int) extends InternalModelTypeFormatter[String, B] {
    // two characters per register
    override val numRegisters: Int = length / 2

    override def toRegisters(value: String): Seq[RegisterValue] = {
      // The require throws IllegalArgumentException for a string longer than length, such as 9
      // characters given to String8Formatter. padTo never shortens a sequence, so it could not
      // bring an over-long conversion back to length >> 1 registers.
      require(value.length <= length)
      // pad with zero registers up to the fixed string size
      ModbusRegistersFormatter.convertString(value).padTo(length >> 1, RegisterValue(0))
    }

    /**
     * The decoder receives the character length rather than numRegisters, so it is bounded by the
     * same fixed size the encoder pads to.
     */
    override def fromRegisters(registers: Seq[RegisterValue]): Option[String] = ModbusRegistersFormatter.parseStringN(length, registers)
  }

  /**
   * Each object binds one string marker type to its fixed character length. For example,
   * ImTypeString12 values occupy 12 / 2 = 6 registers.
   */
  implicit object String8Formatter extends StringNFormatter[ImTypeString8.type](8)
  implicit object String10Formatter extends StringNFormatter[ImTypeString10.type](10)
  implicit object String12Formatter extends StringNFormatter[ImTypeString12.type](12)
  implicit object String20Formatter extends StringNFormatter[ImTypeString20.type](20)

  /**
   * A version string takes a single register, unlike the StringN formatters, so it uses the
   * dedicated version codec instead of character packing.
   */
  implicit object VersionFormatter extends InternalModelTypeFormatter[String, ImTypeVersion.type] {
    override val numRegisters: Int = 1

    override def toRegisters(value: String): Seq[RegisterValue] = ModbusRegistersFormatter.convertVersionString(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[String] = ModbusRegistersFormatter.parseVersionString(registers)
  }

  implicit object ByteFormatter extends InternalModelTypeFormatter[Byte, ImTypeByte.type] {
    override val numRegisters: Int = 1

    /**
     * A Byte is written and read through the unsigned 8-bit codec and fills one whole register.
     */
    override def toRegisters(value: Byte): Seq[RegisterValue] = ModbusRegistersFormatter.convert8BitUInteger(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Byte] = ModbusRegistersFormatter.parse8BitUInteger(registers)
  }

  implicit object ShortFormatter extends InternalModelTypeFormatter[Short, ImTypeShort.type] {
    override val numRegisters: Int = 1

    override def toRegisters(value: Short): Seq[RegisterValue] = ModbusRegistersFormatter.convert16BitInteger(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Short] = ModbusRegistersFormatter.parse16BitInteger(registers)
  }

  implicit object UShortFormatter extends InternalModelTypeFormatter[UShort, ImTypeUnsignedShort.type] {
    override val numRegisters: Int = 1

    /**
     * Both directions reuse the signed 16-bit codec, converting with toShort on the way out and
     * wrapping the parsed Short in UShort on the way back.
     */
    override def toRegisters(value: UShort): Seq[RegisterValue] = ModbusRegistersFormatter.convert16BitInteger(value.toShort)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[UShort] = ModbusRegistersFormatter.parse16BitInteger(registers).map(UShort(_: Short))
  }

  implicit object IntFormatter extends InternalModelTypeFormatter[Int, ImTypeInt.type] {
    /**
     * 32-bit values span two registers, and the word order between them is set by
     * ModbusRegistersFormatter.
     */
    override val numRegisters: Int = 2

    override def toRegisters(value: Int): Seq[RegisterValue] = ModbusRegistersFormatter.convert32BitInteger(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Int] = ModbusRegistersFormatter.parse32BitInteger(registers)
  }

  implicit object UIntFormatter extends InternalModelTypeFormatter[UInt, ImTypeUnsignedInt.type] {
    override val numRegisters: Int = 2

    /**
     * Encoding goes through the signed 32-bit converter after toInt, while decoding uses the
     * dedicated unsigned 32-bit parser rather than mapping a signed result the way UShortFormatter
     * does.
     */
    override def toRegisters(value: UInt): Seq[RegisterValue] = ModbusRegistersFormatter.convert32BitInteger(value.toInt)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[UInt] = ModbusRegistersFormatter.parse32BitUInteger(registers)
  }

  implicit object FloatFormatter extends InternalModelTypeFormatter[Float, ImTypeFloat.type] {
    override val numRegisters: Int = 2

    override def toRegisters(value: Float): Seq[RegisterValue] = ModbusRegistersFormatter.convert32BitFloatIEEE754(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Float] = ModbusRegistersFormatter.parse32BitFloatIEEE754(registers)
  }

  implicit object DurationFormatter extends InternalModelTypeFormatter[Duration, ImTypeDuration.type] {
    override val numRegisters: Int = 2

    override def toRegisters(value: Duration): Seq[RegisterValue] = ModbusRegistersFormatter.convertDurationMillis(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Duration] = ModbusRegistersFormatter.parseDurationMillis(registers)
  }

  /**
   * This formatter has the same value type and register count as DurationFormatter. The two differ
   * only in the codec they call: the millisecond variant for ImTypeDuration and the seconds
   * variant for ImTypeDurationSeconds.
   */
  implicit object DurationSecondsFormatter extends InternalModelTypeFormatter[Duration, ImTypeDurationSeconds.type] {
    override val numRegisters: Int = 2

    override def toRegisters(value: Duration): Seq[RegisterValue] = ModbusRegistersFormatter.convertDurationSeconds(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Duration] = ModbusRegistersFormatter.parseDurationSeconds(registers)
  }

  implicit object BooleanFormatter extends InternalModelTypeFormatter[Boolean, ImTypeBoolean.type] {
    override val numRegisters: Int = 1

    override def toRegisters(value: Boolean): Seq[RegisterValue] = ModbusRegistersFormatter.convertBoolean(value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[Boolean] = ModbusRegistersFormatter.parseBoolean(registers)
  }

  /**
   * The formatter needs a SymbolList to turn register numbers back into symbols, so it takes one
   * as a constructor parameter. The symbol's value goes out as one unsigned 16-bit register.
   */
  case class SymbolFormatter[A <: SymbolList#Symbol, B <: InternalModelType[A]](symbolList: SymbolList) extends InternalModelTypeFormatter[A, B] {
    override def numRegisters: Int = 1

    override def toRegisters(value: A): Seq[RegisterValue] = ModbusRegistersFormatter.convert16BitUInteger(value.value)

    override def fromRegisters(registers: Seq[RegisterValue]): Option[A] = {
      // The parsed number is looked up in symbolList. Because A is erased, the cast is not checked
      // at runtime, and the result is whatever Symbol the list returns for that number.
      ModbusRegistersFormatter.parse16BitUInteger(registers).map(symbol => symbolList(symbol).asInstanceOf[A])
    }
  }

}
