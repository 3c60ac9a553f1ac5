/*
 * Provides implicit UI formatters for Int, UInt, Long, Double, Float, durations and
 * QualitativeQuantification symbols, grouped in a trait so a class can mix them in or import them
 * from the Implicits object. Int, Long, Double and Float formatters are each built from a parser
 * that reads empty input as zero. The symbol formatter formats with a fixed map of symbols to
 * labels and parses with the inverse of that map. An unknown symbol or label throws
 * IllegalArgumentException.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import com.renvaro.controller.common.informationmodel.symbollists.QualitativeQuantification
import com.renvaro.controller.common.informationmodel.symbollists.QualitativeQuantification._
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.utils.collection.immutable.MapUtils
import com.renvaro.controller.utils.unsigned.UInt
import java.util.Locale

trait DefaultUiFormatters {

  implicit val durationFormatter = new DurationFormatter()

  // Empty input is read as zero
  private[this] def stringToInt(source: String): Int = if (source.isEmpty) 0 else source.toInt

  implicit case object IntFormatter extends NumericFormatter[Int](stringToInt)
  /**
   * Formatting ignores fraction digits, units and locale and returns the plain toString;
   * normalized always throws UnsupportedOperationException.
   */
  implicit case object UIntFormatter extends UiFormatter[UInt] {
    def format(value: UInt, fractionalDigitsOpt: Option[Int], engineeringUnitsOpt: Option[EngineeringUnit], locale: Locale): String =
      value.toString

    /**
     * The locale is ignored, and unlike the numeric parsers above there is no check that turns
     * empty input into zero.
     */
    def fromString(source: String, locale: Locale): UInt = UInt(source)

    def normalized(valueString: String): String = throw new UnsupportedOperationException("Normalization is not supported")
  }

  // Empty input is read as zero
  private[this] def stringToLong(source: String): Long = if (source.isEmpty) 0L else source.toLong

  implicit case object LongFormatter extends NumericFormatter[Long](stringToLong)

  // Empty input is read as zero
  private[this] def stringToDouble(source: String): Double = if (source.isEmpty) 0.0 else source.toDouble

  implicit case object DoubleFormatter extends NumericFormatter[Double](stringToDouble)

  // Empty input is read as zero
  private[this] def stringToFloat(source: String): Float = if (source.isEmpty) 0.0f else source.toFloat

  implicit case object FloatFormatter extends NumericFormatter[Float](stringToFloat)

  /**
   * Both helpers take a locale but never use it, so the labels are the same in every locale.
   */
  implicit val qualitativeQuantificationUiFormatter: UiFormatter[QualitativeQuantification.Symbol] = {

    def symbolToString(value: QualitativeQuantification.Symbol, l: Locale, forwardMappings: Map[QualitativeQuantification.Symbol,String]): String =
    {
      // getOrElse evaluates its default only when it is needed, so the throw happens only for a
      // symbol missing from the map.
      forwardMappings.getOrElse(value, throw new IllegalArgumentException(s"Don't know how to format symbol '${value}'"))
    }

    def stringToSymbol(value: String, l: Locale, reverseMappings: Map[String,QualitativeQuantification.Symbol]): QualitativeQuantification.Symbol =
    {
      reverseMappings.getOrElse(value, throw new IllegalArgumentException(s"Invalid or unknown QualitativeQuantification symbol string '${value}'"))
    }

    // Labels must stay distinct so the inverted map can parse each one back. For example, "Very
    // High" parses to VeryHigh, but "very high" is not a key and throws.
    val forwardMappings: Map[QualitativeQuantification.Symbol,String] = Map(
      (VeryLow,    "Very Low"),
      (Low,        "Low"),
      (Ok,         "Ok"),
      (High,       "High"),
      (VeryHigh,   "Very High")
    )
    val reverseMappings: Map[String, QualitativeQuantification.Symbol] = MapUtils.inverted(forwardMappings)

    // The underscores fix each helper's map argument, leaving a two-argument function for the
    // symbol and locale.
    new SymbolUiFormatter[QualitativeQuantification.type, QualitativeQuantification.Symbol](
      symbolToString(_, _, forwardMappings), stringToSymbol(_, _, reverseMappings))
  }
}

/**
 * Importing Implicits._ brings every formatter above into implicit scope.
 */
object Implicits extends DefaultUiFormatters
