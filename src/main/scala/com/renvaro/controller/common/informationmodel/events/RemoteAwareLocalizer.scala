/*
 * Provides RemoteAwareLocalizer instances that turn event argument values into display strings.
 * Implicit derivations cover any type that has both a SimpleValueType and a Formatter, and
 * sequences of such types. The named objects and classes cover numbers, durations, booleans,
 * channels, subjects and timestamps, and must be passed explicitly. The integer, Double and Float
 * localizers pass the locale on to ValueFormatter, while the simple-value, duration, boolean,
 * channel, subject and date-time ones ignore it.
 */
package com.renvaro.controller.common.informationmodel.events

import java.util.Locale

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import org.joda.time.{DateTime, Duration}
import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.common.informationmodel.ui.format.ValueFormatter
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.unsigned.{UShort, UInt}

trait RemoteAwareLocalizer[A] extends Localizer[A]

object RemoteAwareLocalizer {
	import Formatter._

	class SimpleValueTypeLocalizer[A : SimpleValueType](implicit formatter: Formatter[A]) extends RemoteAwareLocalizer[A] {
		/**
		 * The locale is ignored, so the output depends only on the implicit Formatter.
		 */
		def format(a: A, locale: Locale): String = formatter.toString(a)
	}
	/**
	 * Lets the compiler supply a localizer for any A that has both a SimpleValueType and a
	 * Formatter in implicit scope.
	 */
	implicit def simpleValueTypeLocalizer[A](implicit svt: SimpleValueType[A], formatter: Formatter[A]): SimpleValueTypeLocalizer[A] = new SimpleValueTypeLocalizer[A]()(svt, formatter)

	class SeqValueTypeLocalizer[A : SeqValueType](implicit scalarTypeLocalizer: RemoteAwareLocalizer[A]) extends RemoteAwareLocalizer[Seq[A]] {
		/**
		 * Each element is formatted with the same locale and the results are joined in braces. For
		 * example, elements rendered as "1" and "2" give "{1; 2}", and an empty sequence gives
		 * "{}".
		 */
		def format(values: Seq[A], locale: Locale): String = values.map(a => scalarTypeLocalizer.format(a, locale)).mkString("{", "; ", "}")
	}
	/**
	 * The element localizer must be a SimpleValueTypeLocalizer, so only sequences whose elements
	 * qualify for simpleValueTypeLocalizer are derived implicitly.
	 */
	implicit def seqValueTypeLocalizer[A](implicit svt: SeqValueType[A], scalarLocalizer: SimpleValueTypeLocalizer[A]): SeqValueTypeLocalizer[A] = new SeqValueTypeLocalizer[A]()(svt, scalarLocalizer)

	/**
	 * Maps the two Channel symbols to adverbs. Any other symbol throws UnhandledSymbolException
	 * instead of producing text.
	 */
	val ChannelLocalizer: RemoteAwareLocalizer[SymbolList.Symbol] = new RemoteAwareLocalizer[SymbolList.Symbol] {
		def format(a: SymbolList.Symbol, locale: Locale): String = a match {
			case Channel.Remote => "remotely"
			case Channel.Local => "locally"
			case s => throw new UnhandledSymbolException(s)
		}
	}

	object ByteRemoteAwareLocalizer extends RemoteAwareLocalizer[Byte] {
		/**
		 * Passing None for fractionalDigits leaves the digit handling to ValueFormatter for these
		 * whole-number types.
		 */
		def format(a: Byte, locale: Locale): String = ValueFormatter.formatValue(a, fractionalDigits = None, locale = locale)
	}
	object UIntRemoteAwareLocalizer extends RemoteAwareLocalizer[UInt] {
		def format(a: UInt, locale: Locale): String = ValueFormatter.formatValue(a, fractionalDigits = None, locale = locale)
	}
	object IntRemoteAwareLocalizer extends RemoteAwareLocalizer[Int] {
		def format(a: Int, locale: Locale): String = ValueFormatter.formatValue(a, fractionalDigits = None, locale = locale)
	}

	object UShortRemoteAwareLocalizer extends RemoteAwareLocalizer[UShort] {
		def format(a: UShort, locale: Locale): String = ValueFormatter.formatValue(a, fractionalDigits = None, locale = locale)
	}
	object ShortRemoteAwareLocalizer extends RemoteAwareLocalizer[Short] {
		def format(a: Short, locale: Locale): String = ValueFormatter.formatValue(a, fractionalDigits = None, locale = locale)
	}

	object DurationRemoteAwareLocalizer extends RemoteAwareLocalizer[Duration] {
		/**
		 * Unlike the numeric localizers, these Duration variants never pass the locale to
		 * ValueFormatter.
		 */
		def format(a: Duration, locale: Locale): String = ValueFormatter.formatDurationWithUnit(a, None)
	}

	object MinutesRemoteAwareLocalizer extends RemoteAwareLocalizer[Duration] {
		def format(a: Duration, locale: Locale): String = ValueFormatter.formatMinutes(a)
	}
	object DaysWeeksRemoteAwareLocalizer extends RemoteAwareLocalizer[Duration] {
		def format(a: Duration, locale: Locale): String = ValueFormatter.formatDaysWeeks(a)
	}
	object TimeDaysRemoteAwareLocalizer extends RemoteAwareLocalizer[Duration] {
		def format(a: Duration, locale: Locale): String = ValueFormatter.formatTimeDays(a)
	}

	// appends the given unit to the formatted duration regardless of locale
	class LocaleAgnosticDurationLocalizer(eu: String = "h") extends RemoteAwareLocalizer[Duration] {
		/**
		 * The number and the unit are always separated by one space. With the default unit, a
		 * duration rendered as "2" becomes "2 h".
		 */
		def format(a: Duration, locale: Locale): String = ValueFormatter.formatDurationWithoutUnit(a) + " " + eu
	}

	case class DoubleRemoteAwareLocalizer(fracionalDigits: Int) extends RemoteAwareLocalizer[Double] {
		/**
		 * The digit count is always wrapped in Some, so every value of this localizer uses that
		 * fixed precision.
		 */
		def format(a: Double, locale: Locale): String = ValueFormatter.formatDouble(a, Some(fracionalDigits), locale = locale)
	}

	case class FloatRemoteAwareLocalizer(fracionalDigits: Int = 1) extends RemoteAwareLocalizer[Float] {
		/**
		 * The Float is widened to Double, and one fractional digit is used unless another count is
		 * given.
		 */
		def format(a: Float, locale: Locale): String = ValueFormatter.formatDouble(a, Some(fracionalDigits), locale = locale)
	}

	object BooleanOnOffRemoteAwareLocalizer extends RemoteAwareLocalizer[Boolean] {
		def format(a: Boolean, locale: Locale): String = a match {
			case true => "on"
			// Any false value yields "off".
			case _ => "off"
		}
	}

	class SubjectRemoteAwareLocalizer[A <: SubjectComponent#Subject] extends RemoteAwareLocalizer[A] {
		/**
		 * Renders only the subject's identifier string, whatever the locale.
		 */
		def format(a: A, locale: Locale): String = a.subjectId.string
	}

	object DefaultDateTimeRemoteAwareLocalizer extends RemoteAwareLocalizer[DateTime] {
		/**
		 * Uses one fixed date-time formatter, so the locale has no effect on the output.
		 */
		def format(a: DateTime, locale: Locale): String = Formatter.DefaultDateTimeFormatter.toString(a)
	}

	object DefaultCommaSeparatedDateTimeRemoteAwareLocalizer extends RemoteAwareLocalizer[DateTime] {
		def format(a: DateTime, locale: Locale): String = Formatter.DefaultCommaSeparatedDateTimeFormatter.toString(a)
	}
}
