/*
 * Combines formatting, parsing and canonicalizing of one value type into a single UiFormatter
 * trait. The companion object mixes in DefaultUiFormatters and re-exports the package's formatter
 * types and companion objects, so callers can reach them all through UiFormatter. Most formatters
 * come as a type alias paired with a val, because a type alias alone does not expose the companion
 * object.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * There are no members of its own here; mixing UiInputCanonicalizer in beside the other two traits
 * satisfies its self-type, which needs both format and fromString.
 */
trait UiFormatter[T] extends
    UiPresentableFormatter[T] with
    UiInputParser[T] with
    UiInputCanonicalizer[T] {

}

object UiFormatter extends DefaultUiFormatters {
  /**
   * NumericFormatter and ShortPeriodFormatter are exposed only as types, with no val for their
   * companions.
   */
  type NumericFormatter[A] = com.renvaro.controller.common.informationmodel.ui.format.NumericFormatter[A]

  type ShortPeriodFormatter = com.renvaro.controller.common.informationmodel.ui.format.ShortPeriodFormatter

  type DurationFormatter = com.renvaro.controller.common.informationmodel.ui.format.DurationFormatter
  val DurationFormatter = com.renvaro.controller.common.informationmodel.ui.format.DurationFormatter

  type GenericCommaSeparatedDateTimeFormatter =
    com.renvaro.controller.common.informationmodel.ui.format.GenericCommaSeparatedDateTimeFormatter
  val GenericCommaSeparatedDateTimeFormatter =
    com.renvaro.controller.common.informationmodel.ui.format.GenericCommaSeparatedDateTimeFormatter

  type GenericDateTimeShortFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericDateTimeShortFormatter
  val GenericDateTimeShortFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericDateTimeShortFormatter

  type GenericTimeShortFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericTimeShortFormatter
  val GenericTimeShortFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericTimeShortFormatter

  type GenericUiTimeFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericUiTimeFormatter
  val GenericUiTimeFormatter = com.renvaro.controller.common.informationmodel.ui.format.GenericUiTimeFormatter

  type PeriodFormatterWithShortUnits = com.renvaro.controller.common.informationmodel.ui.format.PeriodFormatterWithShortUnits
  val PeriodFormatterWithShortUnits = com.renvaro.controller.common.informationmodel.ui.format.PeriodFormatterWithShortUnits

  type SimpleDateFormatUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.SimpleDateFormatUiFormatter
  val SimpleDateFormatUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.SimpleDateFormatUiFormatter

  type SingularPluralUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.SingularPluralUiFormatter
  val SingularPluralUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.SingularPluralUiFormatter

  /**
   * The alias repeats the bound that B must be a Symbol of the SymbolList A.
   */
  type SymbolUiFormatter[A <: SymbolList, B <: A#Symbol] =
    com.renvaro.controller.common.informationmodel.ui.format.SymbolUiFormatter[A, B]
  val SymbolUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.SymbolUiFormatter

  val StringUiFormatter = com.renvaro.controller.common.informationmodel.ui.format.StringUiFormatter

  /**
   * This refers to the same StringUiFormatter object as the val above, under a second name.
   */
  val NoOpStringFormatter = com.renvaro.controller.common.informationmodel.ui.format.StringUiFormatter

  val SecondsFormatter = com.renvaro.controller.common.informationmodel.ui.format.SecondsFormatter

  val UiDateFormatter = com.renvaro.controller.common.informationmodel.ui.format.UiDateFormatter
}
