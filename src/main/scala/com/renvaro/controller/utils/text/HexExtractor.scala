/*
 * Pattern-matching extractors that accept a string of at most a per-type number of hex digits and
 * convert its value to a signed or unsigned integer type.
 */
package com.renvaro.controller
package utils
package text

import unsigned._
import Implicits._

// Matches hex strings of at most `length` digits and converts their value
sealed abstract class HexExtractor[T<:AnyVal](length:Int)(convert : Long=>T) {
  def unapply(arg : String) : Option[T] =
    // The digit limit is checked first, so "1FF" fails to match HexByte because 3 exceeds 2.
    if (arg.length <= length && arg.isHexString)
      Some(convert(arg.asHexToLong))
    else None
}
object HexByte extends HexExtractor[Byte](2) (_.toByte)
object HexUByte extends HexExtractor[UByte](2) (_.toUByte)
object HexShort extends HexExtractor[Short](4) (_.toShort)
object HexUShort extends HexExtractor[UShort](4)(_.toUShort)
object HexInt extends HexExtractor[Int](8)(_.toInt)
object HexUInt extends HexExtractor[UInt](8)(_.toUInt)
object HexLong extends HexExtractor[Long](16)(x=>identity(x))
object HexULong extends HexExtractor[ULong](16)(_.toULong)
