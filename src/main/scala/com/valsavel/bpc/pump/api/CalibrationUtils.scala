/*
 * Calibration arithmetic for a pump: volumes, flows, durations, weight differences and priming
 * progress, all carried in VariableValue wrappers. A private implicit value class gives double
 * values *, / and -, reading any Duration operand as hours, and fromHoursToDuration turns an hour
 * count back into a millisecond Duration. Flow is therefore volume per hour, and results are
 * tagged DoubleValueType or DurationValueType.
 */
package com.valsavel.bpc.pump.api

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import org.joda.time.Duration

object CalibrationUtils {
  // Arithmetic on double values; a Duration operand is taken in hours.
  final implicit private[this] class CalculateVariableValues(private val firstValue: VariableValue[Double]) extends AnyVal {
    def *(secondValue: VariableValue[_]): VariableValue[Double] = {
      // Only Double and Duration operands are matched; any other value type throws a MatchError.
      secondValue.value match {
        case d: Double => VariableValue[Double](firstValue.value * d)(valueType = ValueType.DoubleValueType)
        // Example: 90 minutes is 5,400,000 / 3,600,000 = 1.5 hours, so a flow of 2 gives 3.
        case d: Duration => VariableValue[Double](firstValue.value * (d.getMillis / millisecondsPerHour))(valueType = ValueType.DoubleValueType)
      }
    }

    def /(secondValue: VariableValue[_]): VariableValue[Double] = {
      secondValue.value match {
        case d: Double => VariableValue[Double](firstValue.value / d)(valueType = ValueType.DoubleValueType)
        case d: Duration => VariableValue[Double](firstValue.value / (d.getMillis / millisecondsPerHour))(valueType = ValueType.DoubleValueType)
      }
    }
    def -(secondValue: VariableValue[_]): VariableValue[Double] = secondValue.value match {
      case d: Double => VariableValue[Double](firstValue.value - d)(valueType = ValueType.DoubleValueType)
      case d: Duration => VariableValue[Double](firstValue.value - d.getMillis / millisecondsPerHour)(valueType = ValueType.DoubleValueType)
    }
    def fromHoursToDuration: VariableValue[Duration] = {
      // toLong truncates to whole milliseconds; 0.25 hours becomes 900,000 ms.
      VariableValue[Duration](Duration.millis((firstValue.value * millisecondsPerHour).toLong))(valueType = ValueType.DurationValueType)
    }
  }

  private[this] val minutesPerHour = 60d
  private[this] val secondsPerHour = minutesPerHour * 60d
  private[this] val millisecondsPerHour = secondsPerHour * 1000d

  def volume(flow: VariableValue[Double], duration: VariableValue[Duration]): VariableValue[Double] = {
    flow * duration
  }
  private [api] def flow(volume: VariableValue[Double], duration: VariableValue[Duration]): VariableValue[Double] = {
    volume / duration
  }
  /**
   * Volume divided by hourly flow gives hours, e.g. volume 6 at flow 4 is 1.5 h, which is 90
   * minutes.
   */
  def duration(flow: VariableValue[Double], volume: VariableValue[Double]): VariableValue[Duration] = {
    (volume / flow).fromHoursToDuration
  }

  def weightDifference(initialWeight: VariableValue[Double], finalWeight: VariableValue[Double]): VariableValue[Double] = {
    finalWeight - initialWeight
  }

  def primingDispensingFraction(isVolume: VariableValue[Double], shouldVolume: VariableValue[Double]): VariableValue[Double] = {
    // Min caps the fraction at 1 on overshoot, e.g. 30 dispensed of 20 required gives 1.0; a
    // required volume of 0 gives NaN.
    val x: Double = Math.min(isVolume.value, shouldVolume.value) / shouldVolume.value
    VariableValue[Double](x)(valueType = ValueType.DoubleValueType)
  }

  def remainingPrimingDispensingVolume(isVolume: VariableValue[Double], shouldVolume: VariableValue[Double]): VariableValue[Double] = {
    val x: Double = Math.max(0, (shouldVolume - isVolume).value)
    VariableValue[Double](x)(valueType = ValueType.DoubleValueType)
  }

  def remainingPrimingDispensingDuration(isVolume: VariableValue[Double], shouldVolume: VariableValue[Double], flow: VariableValue[Double]): VariableValue[Duration] = {
    // Overshoot counts as nothing left; required 10, dispensed 4, flow 12 gives 0.5 h, which is 30
    // minutes.
    val x = (shouldVolume.value - Math.min(isVolume.value, shouldVolume.value)) / flow.value
    VariableValue[Double](x)(valueType = ValueType.DoubleValueType).fromHoursToDuration
  }

  /**
   * The Duration is read as hours, so fraction 0.25 over 2 h gives 0.75 × 2 = 1.5 h, which is 90
   * minutes.
   */
  def remainingPrimingDispensingDuration(duration: VariableValue[Duration], remainingDispensingFraction: VariableValue[Double]): VariableValue[Duration] = {
    ((VariableValue[Double](1.0)(valueType = ValueType.DoubleValueType) - remainingDispensingFraction) * duration).fromHoursToDuration
  }

  private [api] def volumeWithDensity(weight: VariableValue[Double], mediumDensity: VariableValue[Double]) = {
    weight / mediumDensity
  }

  /**
   * Final weight minus initial weight, then divided by density: (150 − 100) / 1.25 = 40.
   */
  def volumeWithDensity(initialWeight: VariableValue[Double], finalWeight: VariableValue[Double], mediumDensity: VariableValue[Double]) = {
    weightDifference(initialWeight, finalWeight) / mediumDensity
  }

}
