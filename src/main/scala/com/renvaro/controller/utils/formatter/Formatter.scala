package com.renvaro.controller.utils.formatter

import scala.annotation.tailrec
import scala.{ Enumeration ⇒ ScalaEnumeration }
import scala.collection.generic.CanBuildFrom
import scala.util.control.Exception._
import org.joda.time._
import org.joda.time.format.{ DateTimeFormatter ⇒ JodaDateTimeFormatter, _ }
import com.renvaro.controller.utils.unsigned._
import com.renvaro.controller.utils.types.{ ProperSerializable, ImplicitResolving }
import com.renvaro.controller.utils.time.localTimeZone
import scala.util.Try

/** 
 * Formatter that can both parse and format instances of a certain type. "Unparseable" strings 
 * are represented using None. Formatters can not only format instances of a type, but they
 * can also be used as extractors.
 * 
 * Formatter can be used as `toString` by using `apply`, and as `fromString` using `unapply`
 * (or using the extractor syntax). 
 *
 * Examples:
 * {{{
 * scala> Formatter.StringFormatter fromString "hello"
 * Some("hello")
 * scala> Formatter.StringFormatter toString "hello"
 * "hello"
 *
 * scala> Formatter.BooleanFormatter fromString "true"
 * Some(true)
 * scala> Formatter.BooleanFormatter fromString "false"
 * Some(false)
 * scala> Formatter.BooleanFormatter fromString "trash"
 * None
 *
 * scala> Formatter.BooleanFormatter toString true
 * "true"
 *
 * scala> val Formatter.UShortFormatter(value) = "7"
 * value: UShort = 7
 *
 * scala> Formatter.UShortFormatter toString value
 * "7"
 * }}}
 */
trait Formatter[A] extends ProperSerializable {
  def toString(a: A): String
  def fromString(string: String): Option[A]
  
  /**
   * The default function receives the string that failed to parse, so it can build a fallback from
   * it.
   */
  def fromStringOrElse(string: String, default: String ⇒ A): A =
    fromString(string) getOrElse default(string)

  final def apply  (a: A): String = toString(a)
  /**
   * Lets any formatter be used in pattern matching, for example `case IntFormatter(n) ⇒`.
   */
  final def unapply(string: String): Option[A] = fromString(string)
}

/**
 * Provides syntactic sugar for formatting methods. This is used from the Formatter companion object,
 * but you can also mix it into any name space you like.
 */
trait FormatterOps {
  def toString[A: Formatter](a: A): String = Formatter[A].toString(a)
  def fromString[A: Formatter](string: String): Option[A] = Formatter[A].fromString(string)
  def fromStringOrElse[A: Formatter](string: String, default: String ⇒ A): A =
    Formatter[A].fromStringOrElse(string, default)
}

/**
 * This singleton holds most plain-vanilla Formatters for designated types.
 */ 
object Formatter extends FormatterOps with ImplicitResolving[Formatter] with Serializable {

  /**
   * For importing into lexical scope; the implicit formatters of this companion are found without
   * an import, so this holds nothing more.
   */
  object Implicits
  
  //----------------------------------------------------------------------------------------------------
  implicit case object StringFormatter extends Formatter[String] { // Every string parses to itself.
    def toString(a: String): String = a
    def fromString(s: String): Option[String] = Some(s)
  }

  //----------------------------------------------------------------------------------------------------
   implicit case object BooleanFormatter extends Formatter[Boolean] {
    def toString(a: Boolean): String = a.toString
    def fromString(s: String): Option[Boolean] = primitiveFromString(s, true)

     private val SomeTrue = Some(true)
     private val SomeFalse = Some(false)

    @tailrec // Retries once with the lower-cased string
    private[this] def primitiveFromString(s: String, tryLower: Boolean): Option[Boolean] =
      // Exact lower-case words match first, and only one lower-cased retry follows, so "YES" gives
      // Some(true). Surrounding whitespace is not trimmed, so " yes" gives None.
      if (s == "true" || s == "yes" || s == "on") SomeTrue
      else if (s == "false" || s == "no" || s == "off") SomeFalse
      else if (tryLower) primitiveFromString(s.toLowerCase, tryLower = false)
      else None
  }
 
  //----------------------------------------------------------------------------------------------------
   abstract class NumberFormatter[A] extends Formatter[A] {
    protected[formatter] def parseOrThrow(s: String): A
    def toString(a: A): String = a.toString
    def fromString(s: String): Option[A] =
      // Only NumberFormatException is mapped to None; any other exception from a parser propagates
      // to the caller.
      try {Some(parseOrThrow(s))}
      catch {case _: NumberFormatException ⇒ None}
  }
  
   // Provide Formatters for bounded and verified unsigned number types (cf. the `unsigned` package) aside Java's primitives.
  implicit case object ByteFormatter extends NumberFormatter[Byte]  {def parseOrThrow(s: String): Byte   = java.lang.Byte  .parseByte(s)}
  /**
   * Parses as Int so that digit strings outside Byte's range do not throw before the bounds check.
   * Out-of-range values throw NumberFormatException, which fromString turns into None.
   */
  implicit case object UByteFormatter extends NumberFormatter[UByte]  {def parseOrThrow(s: String): UByte    = {val converted = java.lang.Integer.parseInt (s) 
                                                                                     if (converted <= UByte.MaxValue .toShort && 
                                                                                         converted >= 0) UByte (converted.toByte)      else throw new NumberFormatException(s"Can't convert $s to UByte")}}
  
  implicit case object IntFormatter extends NumberFormatter[Int]   {def parseOrThrow(s: String): Int    = java.lang.Integer.parseInt (s)}
  /**
   * Uses Long so that the whole UInt range fits before narrowing. The narrowing toInt only runs
   * after both bounds have been checked.
   */
  implicit case object UIntFormatter extends NumberFormatter[UInt]  {def parseOrThrow(s: String): UInt   = {val converted = s.toLong
                                                                                     if (converted <= UInt.MaxValue. toLong && 
                                                                                         converted >= 0) UInt  (converted.toInt)       else throw new NumberFormatException(s"Can't convert $s to UInt")}}

  implicit case object ShortFormatter extends NumberFormatter[Short]  {def parseOrThrow(s: String): Short  = java.lang.Short .parseShort(s)}
  implicit case object UShortFormatter extends NumberFormatter[UShort] {def parseOrThrow(s: String): UShort = {val converted = java.lang.Integer.parseInt (s)
                                                                                     if (converted <= UShort.MaxValue.toInt && 
                                                                                         converted >= 0) UShort(converted.toShort)      else throw new NumberFormatException(s"Can't convert $s to UShort")}}

  implicit case object LongFormatter extends NumberFormatter[Long]  {def parseOrThrow(s: String): Long   = java.lang.Long  .parseLong(s)}
  /**
   * No primitive is wider than Long, so the bounds are compared as BigInt. A malformed string
   * makes BigInt throw NumberFormatException, which yields None.
   */
  implicit case object ULongFormatter extends NumberFormatter[ULong] {def parseOrThrow(s: String): ULong  = {val converted = BigInt(s) 
                                                                                     if (!(converted > ULong.MaxValue. toBigInt) && 
                                                                                         !(converted < 0)) ULong (converted.toLong)    else throw new NumberFormatException(s"Can't convert $s to ULong")}}

  implicit case object DoubleFormatter extends NumberFormatter[Double]  {def parseOrThrow(s: String): Double = java.lang.Double.parseDouble(s)}
  implicit case object FloatFormatter extends NumberFormatter[Float]   {def parseOrThrow(s: String): Float  = java.lang.Float .parseFloat (s)}

  implicit case object BigIntFormatter extends NumberFormatter[BigInt]     {def parseOrThrow(s: String): BigInt  = BigInt(s)}
  implicit case object BigDecimalFormatter extends NumberFormatter[BigDecimal] {def parseOrThrow(s: String): BigDecimal = BigDecimal(s)}
  
   // We can't provide an implicit converter for scala.Enumeration as for each Enumeration a new `Value` type is 
   // created, hence we need to manually construct our implicit formatters:
  def enumerationFormatter[A <: ScalaEnumeration](enumeration: A): EnumerationFormatter[A] = new EnumerationFormatter(enumeration)

  //----------------------------------------------------------------------------------------------------
  abstract class SeqNumberFormatter[T, A <: Seq[T]](implicit nf: NumberFormatter[T], bf: CanBuildFrom[Array[String], T, A]) 
    extends Formatter[A] {
    /**
     * Joins without spaces, matching fromString. For Int and Long, " 2" would not parse, so "1, 2"
     * yields None.
     */
    def toString(a: A): String = a mkString ","
    def fromString(s: String): Option[A] =
      try {
        val strings = s split ','
        // One unparsable element rejects the whole sequence. An empty string splits into a single
        // "" element, which fails to parse, so the result is None and not an empty Seq. Trailing
        // empty fields are dropped by split, so "1,2," parses like "1,2".
        val numbers = strings.map(nf parseOrThrow _)(bf)
        Some(numbers)
      }
      catch {case _: NumberFormatException ⇒ None}
  }
  
   implicit case object SeqIntFormatter extends SeqNumberFormatter[Int,  Seq[Int]]
   implicit case object SeqLongFormatter extends SeqNumberFormatter[Long, Seq[Long]]
   implicit case object SeqDoubleFormatter extends SeqNumberFormatter[Double, Seq[Double]]
   implicit case object SeqFloatFormatter extends SeqNumberFormatter[Float,  Seq[Float]]

  //----------------------------------------------------------------------------------------------------
  case class DateTimeFormatter(dateTimeFormatter: JodaDateTimeFormatter) extends Formatter[DateTime] {
    def toString(a: DateTime): String = dateTimeFormatter print a
    /**
     * Parse failures of any kind are caught by Try and reported as None.
     */
    def fromString(s: String): Option[DateTime] = Try{dateTimeFormatter parseDateTime s}.toOption
  }

  //----------------------------------------------------------------------------------------------------
  implicit case object DurationFormatter extends Formatter[Duration] { // Enables parsing of string representations from negative ms values, too
    /**
     * Any exception from the Duration constructor becomes None instead of escaping fromString.
     */
    private[this] val conversionCatching = catching(classOf[Exception]) // Reusable object to catch all exceptions and treat them as None
    @inline private[this] def convertLikeJoda(s: String) = conversionCatching opt (new Duration(s))
    
    /**
     * A negative duration is written as "-" followed by its absolute value. For example, -1500 ms
     * becomes "-PT1.5S".
     */
    def toString(a: Duration): String = a.getMillis match{
      case n if n >= 0 ⇒ a.toString
      case n ⇒ {val abs = Duration millis -n; s"-$abs"}
    }
    def fromString(s: String): Option[Duration] = s.headOption match {
      // Reverses the negative form: the leading '-' is stripped, the rest is parsed, and the
      // result is negated. "-PT1.5S" gives -1500 ms. An empty string hits the last case and gives
      // None.
      case Some('-') ⇒ convertLikeJoda(s.tail) map (abs ⇒ Duration millis -abs.getMillis)
      case Some(_)   ⇒ convertLikeJoda(s)
      case _ ⇒ None
    }
  }
   
  /**
   * The pattern carries no zone, so parsing and printing use the formatter's default zone.
   */
  val DefaultDateTimeFormatter = new DateTimeFormatter(DateTimeFormat // Defines the default DateTime format
                                                       forPattern "yyyy-MM-dd HH:mm:ss")
  val DefaultCommaSeparatedDateTimeFormatter = new DateTimeFormatter(DateTimeFormat // Default DateTime format with a comma between date and time
                                                       forPattern "yyyy-MM-dd, HH:mm:ss")


  //----------------------------------------------------------------------------------------------------------------------------------
  /**
   * ISO formatters in UTC
   */
  implicit val UTCDateTimeFormatter = DateTimeFormatter (ISODateTimeFormat.dateTime       withZoneUTC) 
  /**
   * Reads and writes times without milliseconds, in UTC.
   */
  implicit val UTCTimeFormatter     = LocalTimeFormatter(ISODateTimeFormat.timeNoMillis   withZoneUTC) 
  implicit val UTCDateFormatter     = LocalDateFormatter(ISODateTimeFormat.date           withZoneUTC) 
  
  case class LocalTimeFormatter(timeTimeFormatter: JodaDateTimeFormatter) extends Formatter[LocalTime] {
    def toString(a: LocalTime): String = timeTimeFormatter print a
    def fromString(s: String): Option[LocalTime] = Try{timeTimeFormatter parseLocalTime s}.toOption
  }
  
  case class LocalDateFormatter(dateTimeFormatter: JodaDateTimeFormatter) extends Formatter[LocalDate] {
    def toString(a: LocalDate): String = dateTimeFormatter print a
    def fromString(s: String): Option[LocalDate] = Try{dateTimeFormatter parseLocalDate s}.toOption
  }
  
  /**
   * This is a def, so each call builds a new formatter from localTimeZone as it is at that moment.
   * It returns a Joda formatter, not a Formatter.
   */
  def localDateTimeFormatter = ISODateTimeFormat.dateTime.withZone(localTimeZone)
  
  
}
