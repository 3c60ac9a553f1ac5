package com.renvaro.controller.utils
import com.renvaro.controller.utils.math.NumericWithInfiniteGuardValue
import java.util.concurrent.TimeUnit
import org.joda.time.{Duration => JodaDuration, _}
import scala.concurrent.duration.{Duration => ScalaDuration, NANOSECONDS, FiniteDuration}

/** Time related utilities and extensions to time libraries, namely
  * `org.joda.time`.
  *
  *
  * ==Improved ordering of [[org.joda.time.DateTime joda.DateTime]]==
  *
  * The natural ordering for
  * [[org.joda.time.DateTime joda.DateTime]] is chronological with respect
  * to the instant in time instead of `compareTo`. The implicit
  * [[com.renvaro.controller.utils.time.DateTimeOrdering$* DateTimeOrdering]]
  * restores the total ordering.
  *
  *
  * ==Infinite joda.time.Duration & Numeric Support==
  *
  * Both joda and concurrent scala provide a Duration type, abbreviated joda.Duration
  * and ScalaDuration here.
  *
  *  - ScalaDuration can be infinite and supports math operations.
  *  - joda.Duration is always finite, but does not support math easily.
  *
  * This packages introduces the usage of ScalaDuration's infinite feature and
  * math support to joda.Duration instances in two ways.
  *
  * First, the object [[com.renvaro.controller.utils.time.DurationIsNumeric$*
  * DurationIsNumeric]] provides analogous support as ScalaDuration does for
  * math. This feature makes it trivial to use the math capabilities of
  * Scala collections to perform operations such as sum.
  *
  * {{{
  *   import com.renvaro.controller.utils.time._
  *   durations.sum
  * }}}
  *
  * Second, an additional value `InfiniteDuration = joda.Duration.millis(Long.MaxValue)`
  * is added and various implicit classes allow for comparison of joda.Durations
  * against `InfiniteDuration`. This behavior is very similar to ScalaDuration
  * and allows for literal comparison which is helpful for guarding against
  * infinite cases.
  *
  * {{{
  *   durations.filter(_ != InfiniteDuration)
  * }}}
  *
  * Currently, joda.Duration has to be explicitly converted to
  * ScalaDuration except when using the math operations. Similarly,
  * ScalaDuration has to be explicitly converted to joda.Duration except
  * when used in conjunction with joda.Instant (where the finite property
  * is preserved).
  *
  * Care should be taken when converting. joda.Duration is not bounded,
  * but it is always finite. Conversely, ScalaDuration can be infinite
  * but is bounded. Thus, back-and-forth conversion can fail (and will
  * throw [[com.renvaro.controller.utils.time.DurationConversionException DurationConversionException]]).
  *
  * @todo MAJOR Add classtag information to the NumericWithInfiniteGuardValue...
  */
package object time {

  /** The current local timezone according to the JVM
    *
    * @return the timezone
    */
  def localTimeZone = DateTimeZone.getDefault

  def nowUTC = DateTime.now(DateTimeZone.UTC)

  val UnixEpoch = new org.joda.time.DateTime(0, DateTimeZone.UTC)

  /**
   * toMillis truncates toward zero, so precision below a millisecond is lost. For example, 1500
   * microseconds becomes 1 ms.
   */
  final implicit class JodaConvertibleDuration(val underlying: FiniteDuration) extends AnyVal {
    /** Convert `scala.concurrent.Duration` to `org.joda.time.Duration`
      * @return the equivalent `org.joda.time.Duration`
      */
    def asJoda: JodaDuration = JodaDuration.millis(underlying.toMillis)
  }

  /**
   * FiniteDuration is bounded by about 2^63 nanoseconds, so these are the widest millisecond
   * values that still convert. For example, (Long.MaxValue - 1) ns / 1,000,000 truncates to
   * 9,223,372,036,854 ms, roughly 292 years.
   */
  val MaxScalaDurationMillisValue = ScalaDuration.apply(Long.MaxValue - 1, NANOSECONDS).toMillis
  val MinScalaDurationMillisValue = ScalaDuration.apply(Long.MinValue + 1, NANOSECONDS).toMillis

  final implicit class ScalaConvertibleDuration(val underlying: JodaDuration) extends AnyVal {

    /** Convert `org.joda.time.Duration` to `scala.concurrent.Duration`
      *
      * @note This conversion can fail because `org.joda.time.Duration` is
      *       bounded by `Long` millisecond precision and can be infinite.
      *
      * @throws DurationInfiniteConversionException if the duration is infinite
      * @throws DurationConversionException if the duration is finite but still
      *                                     unrepresentable for another reason.
      *
      * @return the equivalent `scala.concurrent.Duration` (that is finite)
      */
    def asScala: FiniteDuration = {
      // Any millisecond count inside the Scala bounds converts exactly, since both types hold
      // whole milliseconds here.
      val millis = underlying.getMillis
      // The infinite sentinel is checked first so it raises the more specific exception rather
      // than the range one. abs also makes -Long.MaxValue count as infinite.
      if (millis.abs == InfiniteDuration.getMillis) throw new DurationInfiniteConversionException
      else if (millis > MaxScalaDurationMillisValue) throw new DurationConversionException
      else if (millis < MinScalaDurationMillisValue) throw new DurationConversionException
      else FiniteDuration.apply(millis, TimeUnit.MILLISECONDS)
    }
  }

  /**
   * Long.MaxValue milliseconds lies far outside the Scala range, so this sentinel can never be
   * produced by a successful asJoda call.
   */
  implicit object DurationIsNumeric extends AbstractDurationIsNumeric with NumericWithInfiniteGuardValue[JodaDuration] {
    val Infinite: JodaDuration = JodaDuration.millis(java.lang.Long.MAX_VALUE)
  }

  val InfiniteDuration = DurationIsNumeric.Infinite

  /** An ordering type-class for comparing two [[org.joda.time.DateTime]]
    * instances.
    */
  implicit object DateTimeOrdering extends Ordering[DateTime] {
    private[this] val comparator: java.util.Comparator[_ >: DateTime] = DateTimeComparator.getInstance()
    def compare(x: DateTime, y: DateTime): Int = comparator.compare(x, y)
  }

  final implicit class RichReadableDuration(val underlying: ReadableDuration) extends AnyVal {
    /** Returns true if underlying is `InfiniteDuration`. This is intended to hide the
      * '==' check which is not intention revealing */
    def isInfinite: Boolean = underlying == InfiniteDuration

    def isFinite: Boolean = !isInfinite
  }

  final implicit class RichDuration(val underlying: JodaDuration) extends AnyVal {
    /** Safely add two durations. Guards against the infinite state, and protects
      * against overflow. */
    def +(that: ReadableDuration): JodaDuration =
      // Infinite absorbs any addend. Finite sums that overflow Long make Joda's plus throw
      // ArithmeticException instead of wrapping.
      if (underlying.isInfinite || that.isInfinite) InfiniteDuration
      else underlying plus that

    /** Safely subtract two durations. Guards against the infinite state, and protects
      * against overflow. */
    def -(that: ReadableDuration): JodaDuration = {
      // Infinite minus infinite has no value, so it is rejected with IllegalArgumentException
      // before any infinite handling.
      require(that.isFinite, "Must not subtract infinite duration.")
      if (underlying.isInfinite && that.isFinite) InfiniteDuration
      else underlying minus that
    }

    /** Multiply the duration by `that`. Guards against the infinite state. */
    def *(that: Long): JodaDuration =
      // An infinite duration stays infinite for every factor, including zero and negative ones.
      if (underlying.isInfinite) InfiniteDuration
      else underlying withMillis (underlying.getMillis * that)
  }

  final implicit class RichDateTime(val underlying: org.joda.time.DateTime)  extends AnyVal {
    def +(that: ReadableDuration): org.joda.time.DateTime = underlying plus that
    def -(that: ReadableDuration): org.joda.time.DateTime = underlying minus that
    /**
     * The result is underlying minus that. For example, 10:00:05 minus 10:00:00 gives 5000 ms, and
     * it is negative when that is later.
     */
    def -(that: ReadableInstant): JodaDuration = new JodaDuration(that, underlying)
    /**
     * The result is measured from this instant to the current time, so it is positive for past
     * instants and negative for future ones.
     */
    def durationSinceNow: JodaDuration = new JodaDuration(underlying, new org.joda.time.DateTime())
  }
}
