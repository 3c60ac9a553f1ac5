/*
 * Extension methods for hex text: bytes print as two uppercase digits, byte arrays join them with
 * colons, and strings are tested for hex digits or parsed into a Long, where 16-digit values with
 * the top bit set wrap to negative.
 */
package com.renvaro.controller.utils.text

object Implicits {
  implicit class ByteOps(private val underlying: Byte) extends AnyVal {
    /**
     * A negative byte prints as unsigned, so -1 gives "FF".
     */
    def toHexAscii: String = f"$underlying%02X"
  }

  implicit class ByteArrayOps(private val array: Array[Byte]) extends AnyVal {
    /**
     * Array(1, -1) gives "01:FF"; an empty array gives "".
     */
    def asHexString: String = array.map(_.toHexAscii).mkString(":")
  }

  implicit class CharOps(private val underlying: Char) extends AnyVal {
    def isHexDigit: Boolean = ('0' <= underlying && underlying <= '9') ||
      ('a' <= underlying && underlying <= 'f') ||
      ('A' <= underlying && underlying <= 'F')
  }

  implicit class StringOps(private val underlying: String) extends AnyVal {
    def isHexString: Boolean = {
      underlying.forall(_.isHexDigit)
    }

    private[this] def trimZeros: String = underlying.dropWhile(_ == '0') match {
      case ""      => "0"
      case trimmed => trimmed
    }

    /**
     * Empty or all-zero input yields 0, and "FFFFFFFFFFFFFFFF" yields -1; more than 16 significant
     * digits or any non-hex character makes Long.valueOf throw NumberFormatException.
     */
    def asHexToLong: Long = {
      val trimmedLeadingZeros = trimZeros
      if (trimmedLeadingZeros.length == 16) {
        val (first, rest) = trimmedLeadingZeros.splitAt(2)
        val mostSignificantByte = java.lang.Long.valueOf(first.toString, 16)
        // With the top bit set the full value overflows Long.valueOf, so the top byte is shifted in separately
        if (mostSignificantByte > 127) mostSignificantByte << 56 | java.lang.Long.valueOf(rest, 16)
        else java.lang.Long.valueOf(trimmedLeadingZeros, 16)
      } else {
        java.lang.Long.valueOf(trimmedLeadingZeros, 16)
      }
    }
  }
}
