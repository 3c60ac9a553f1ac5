/*
 * Formats symbols of a symbol list for display by handing each direction to one of the two
 * functions given at construction, while normalization returns its input unchanged. The
 * companion's generic formatter supplies a renderer that prints the symbol's name and a parser
 * that always throws, so formatters built that way can only display.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * SymbolUiFormatter
  *
  * @param symbolToString Converting symbol to string
  * @param stringToSymbol Converting string to symbol
  * @tparam A Symbol list type
  * @tparam B Symbol type of the list
  */
final case class SymbolUiFormatter[
    A <: SymbolList,
    B <: A#Symbol
](
  symbolToString: (B, Locale) => String,
  stringToSymbol: (String, Locale) => B
) extends UiFormatter[B] {

  def format(
    value: B,
    fractionalDigitsOpt: Option[Int],
    engineeringUnitsOpt: Option[EngineeringUnit],
    locale: Locale
  ): String = symbolToString(value, locale)

  def fromString(source: String, locale: Locale): B = stringToSymbol(
    source,
    locale
  )

  /**
   * Returns the text unchanged, unlike StringUiFormatter, whose normalized throws.
   */
  def normalized(valueString: String): String = valueString

}

object SymbolUiFormatter {

  /**
   * The locale is taken only to match the constructor's function shape and is not used, so every
   * locale yields the same name.
   */
  private def symbolToString[A <: SymbolList, B <: A#Symbol](
    value: B,
    locale: Locale
  ): String =
    value.name

  private def stringToSymbol[A <: SymbolList, B <: A#Symbol](
    value: String,
    locale: Locale
  ): B =
    throw new UnsupportedOperationException("Deserialization not supported")

  /**
   * Both type parameters come only from the call site, because no argument fixes them.
   */
  def genericSymbolFormatter[
      A <: SymbolList,
      B <: A#Symbol
  ]: UiFormatter[B] = SymbolUiFormatter[A, B](symbolToString[A, B], stringToSymbol[A, B])
}
