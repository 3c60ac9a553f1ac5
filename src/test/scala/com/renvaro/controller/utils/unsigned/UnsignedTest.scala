/*
 * Pins down the unsigned number types' arithmetic, ordering, printing and parsing at their bounds.
 */
package com.renvaro.controller.utils.unsigned

import org.junit.Assert._
import org.junit.Test

class UnsignedTest {

  @Test def arithmeticWrapsAtTheWidthOfTheResult(): Unit = {
    // Adding two UBytes yields a UInt, so 255 + 1 is 256, whereas UByte.Numeric.plus keeps the
    // UByte width and wraps to 0.
    assertEquals(UInt(256), UByte.MaxValue + 1.toUByte)
    assertEquals(UByte.MinValue, UByte.Numeric.plus(UByte.MaxValue, 1.toUByte))
    assertEquals(UInt.MinValue, UInt.MaxValue + UInt(1))
    // UInt plus Long widens to ULong: 4294967295 + 1 is 2^32.
    assertEquals(ULong(1L) << 32, UInt.MaxValue + 1L)
    // Division treats the operands as unsigned: (2^64 - 1) / 2 is 2^63 - 1.
    assertEquals("9223372036854775807", (ULong.MaxValue / ULong(2L)).toString)
    assertEquals(ULong(1L), ULong.MaxValue % ULong(2L))
  }

  @Test def orderingIsUnsigned(): Unit = {
    assertTrue(UShort.MaxValue > UShort(1))
    assertTrue(UInt.MaxValue > UInt(0))
    assertTrue(ULong.MaxValue > ULong(Long.MaxValue))
    assertEquals(Seq(0, 1, 255).map(UByte(_)), Seq(255, 0, 1).map(UByte(_)).sorted(UByte.Numeric))
  }

  @Test def boundsPrintAndParseAsUnsignedNumbers(): Unit = {
    assertEquals(Seq("255", "65535", "4294967295", "18446744073709551615"),
      Seq(UByte.MaxValue, UShort.MaxValue, UInt.MaxValue, ULong.MaxValue).map(_.toString))
    assertEquals(BigInt("18446744073709551615"), ULong.MaxValue.toBigInt)
    assertEquals(UInt.MaxValue, "4294967295".toUInt)
    val uint = ("^" + UInt.RangePattern + "$").r.pattern
    assertTrue(Seq("0", "7", "4294967295", "3999999999").forall(uint.matcher(_).matches))
    // The pattern admits decimal numbers from 0 up to the maximum only, without leading zeros or a
    // sign.
    assertFalse(Seq("4294967296", "01", "-1", "9999999999").exists(uint.matcher(_).matches))
    val ulong = ("^" + ULong.RangePattern + "$").r.pattern
    assertTrue(ulong.matcher("18446744073709551615").matches && !ulong.matcher("18446744073709551616").matches)
  }
}
