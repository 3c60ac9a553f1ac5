/*
 * Supplies implicit Slick column mappings that store domain values such as limits, decimals,
 * unsigned integers, paths, durations, symbols and value types as strings or wider signed numbers.
 * It must be mixed in with the registry and Slick components, because the symbol and value-type
 * mappings look names up in those registries on every read and write. Most mappings throw
 * SlickException when a stored string cannot be mapped back.
 */
package com.renvaro.controller.persistence

import java.math.BigInteger

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{Limit, SymbolList, SymbolListRegistryComponent, ValueType, ValueTypeRegistryComponent}
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.utils.collection.immutable._
import com.renvaro.controller.utils.unsigned._
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.variables.{NoneLmt, LowLmt, HighLmt, ConstantLmt}
import slick.SlickException

import scala.reflect.ClassTag

trait CommonSlickColumnMapping {
  this: ValueTypeRegistryComponent with SymbolListRegistryComponent with SlickComponent ⇒
  import driver.api._

  private val symbolListSeparator = '#'
  private val SymbolPattern = "([^#]+)#(.+)".r

  /**
   * Builds both directions from the listed values: each value is paired with its string, and the
   * inverted map reads it back, with an unmatched string falling to the default that throws.
   */
  protected def byStringColumnType[A: ClassTag](values: A*)(toString: A ⇒ String) = {
    def missingString(s: String) = throw new SlickException(s"Mapping for $s was not found")

    val toStringMap = values.map(a ⇒ (a, toString(a))).toMap
    val fromStringMap = toStringMap.inverted

    MappedColumnType.base[A, String](
      toStringMap,
      fromStringMap.withDefault(missingString))
  }

  protected[this] def toStringColumnType[A: ClassTag](values: A*) = byStringColumnType[A](values:_*)(_.toString)

  // default column type mappings
  implicit val limitColumnType = toStringColumnType[Limit](NoneLmt, LowLmt, HighLmt, ConstantLmt)

  /**
   * Stores the unscaled digits and the scale so the exact scale survives, e.g. 12.50 becomes
   * "1250E2" and is split at E back into 1250 with scale 2.
   */
  implicit val customBigDecimalColumnType = MappedColumnType.base[BigDecimal, String](
    b ⇒ b.underlying.unscaledValue + "E" + b.underlying.scale,
    s ⇒ {
      val assembly = s.split("E")
      BigDecimal(new java.math.BigDecimal(new BigInteger(assembly(0)), assembly(1).toInt))
    })

  /**
   * Each unsigned type goes into the next wider signed type so its whole range fits, while ULong
   * uses Long of the same width.
   */
  implicit val uByteColumnType = MappedColumnType.base[UByte, Short](
    u ⇒ u.toShort,
    _.toUByte)

  implicit val uShortColumnType = MappedColumnType.base[UShort, Int](
    u ⇒ u.toInt,
    _.toUShort)

  implicit val uIntColumnType = MappedColumnType.base[UInt, Long](
    u ⇒ u.toLong,
    _.toUInt)

  implicit val uLongColumnType = MappedColumnType.base[ULong, Long](
    u ⇒ u.toLong,
    _.toULong)

  implicit val pathColumnType = MappedColumnType.base[Path, String](
    Path.Formatter.toString,
    pathString ⇒ Path.Formatter.fromString(pathString)
      .getOrElse(throw new SlickException(s"$pathString is not a valid 'Path'.")))

  implicit val durationColumnType = MappedColumnType.base[Duration, Long](
    _.getMillis,
    Duration.millis)

  /**
   * Writes "listName#symbolName" and fails on a symbol whose list is unregistered, so lists must
   * be registered before their symbols are stored.
   */
  implicit val SymbolListColumnType = MappedColumnType.base[SymbolList#Symbol, String](
    symbol ⇒ {
      val listName = symbolListRegistry.nameForSymbolList(symbol.list).getOrElse(
        throw new SlickException(s"Mapping for $symbol was not found (unregistered symbol list)"))
      val name = symbol.name
      s"$listName$symbolListSeparator$name"
    },
    {
        // The list name stops at the first '#', so it cannot contain one, while the symbol name
        // may.
        case SymbolPattern(registeredName, symbolName) ⇒
          symbolListRegistry.symbolListForName(registeredName).map(_(symbolName)).getOrElse(
            throw new SlickException(s"Mapping for $symbolName was not found"))
        case s ⇒
          throw new SlickException(s"Mapping for $s was not found (could not separate list from symbol)")
      }
  )

  /**
   * Lazy so the registry is consulted on first use rather than while the trait is still
   * initializing.
   */
  private lazy val allValueTypes = valueTypeRegistry.all.toSeq

  implicit lazy val valueTypeColumnType = byStringColumnType[ValueType[_]](allValueTypes:_*)(_.name)
}
