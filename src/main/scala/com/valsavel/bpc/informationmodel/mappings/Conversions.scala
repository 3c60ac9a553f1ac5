/*
 * Holds reusable partial functions that convert between the controller's stored value types
 * (Float, Double, Duration, UShort, symbol lists) and mapped types, plus two value filters.
 * Partial functions whose case patterns cover only some symbols stay undefined for the rest, so
 * callers can check isDefinedAt to decide whether a mapping applies.
 */
package com.valsavel.bpc.informationmodel.mappings

import org.joda.time.Duration

import com.renvaro.controller.utils.unsigned.UShort
import com.renvaro.controller.common.informationmodel.messages.Filter
import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.common.informationmodel.variables.ValueType
import Implicits._

object Conversions {

  def identity[S]: PartialFunction[S, S] = (x:S) => x

  val ZeroOnlyDoubleFilter = Filter.zeroValueFilter[Double](ValueType.DoubleValueType)

  val NonZeroFloatFilter = !Filter.zeroValueFilter[Float](ValueType.FloatValueType)

  val FloatToDouble: PartialFunction[Float, Double] = (x:Float) => x.toDouble

  val DoubleToFloat: PartialFunction[Double, Float] = (x:Double) => x.toFloat

  /**
   * Defined only for symbols other than Nothing; CmdAcknowledge below covers exactly Nothing, so
   * each symbol matches one of the pair.
   */
  val CmdIssued: PartialFunction[symbollists.Cmd.Symbol, symbollists.Cmd.Symbol] =  {
    case sym if sym != symbollists.Cmd.Nothing => sym
  }

  /**
   * Error maps to Stop as Off does; any state outside these three cases is undefined here.
   */
  val StateToCmd: PartialFunction[symbollists.State.Symbol, symbollists.Cmd.Symbol] = {
    case symbollists.State.On => symbollists.Cmd.Start
    case symbollists.State.Off => symbollists.Cmd.Stop
    case symbollists.State.Error => symbollists.Cmd.Stop
  }

  val CmdAcknowledge: PartialFunction[symbollists.Cmd.Symbol, symbollists.Cmd.Symbol] = {
    case symbollists.Cmd.Nothing => symbollists.Cmd.Nothing

  }

  val CalCmdIssued: PartialFunction[symbollists.Cal.Cmd.Symbol, symbollists.Cal.Cmd.Symbol] =  {
    case sym if sym != symbollists.Cal.Cmd.Nothing => sym
  }

  val CalCmdAcknowledge: PartialFunction[symbollists.Cal.Cmd.Symbol, symbollists.Cal.Cmd.Symbol] = {
    case symbollists.Cal.Cmd.Nothing => symbollists.Cal.Cmd.Nothing
  }

  /**
   * Converts seconds to whole milliseconds, truncating toward zero: 2.5 gives 2500 ms, 0.0015
   * gives 1 ms and -1.5 gives -1500 ms.
   */
  val FloatAsSecondsToDuration: PartialFunction[Float, Duration] = {
    case float => Duration.millis((float * 1000).toLong)
  }

  /**
   * Float division keeps fractional seconds, so 1500 ms gives 1.5.
   */
  val DurationToFloatAsSeconds: PartialFunction[Duration, Float] = {
    case duration : Duration => duration.getMillis / 1000f
  }

  val DoubleAsSecondsToDuration: PartialFunction[Double, Duration] = {
    case double => Duration.millis((double * 1000).toLong)
  }

  val DurationToDoubleAsSeconds: PartialFunction[Duration, Double] = {
    case duration : Duration => duration.getMillis / 1000d
  }

  import com.renvaro.controller.utils.unsigned.SignedLongOps
  /**
   * getStandardSeconds drops partial seconds before the UShort conversion, so 2999 ms becomes 2.
   */
  val DurationToSecondsAsUShort: PartialFunction[Duration, UShort] = (d:Duration) => d.getStandardSeconds.toUShort

  /**
   * Unknown availability is treated the same as Absent, giving Bad.
   */
  val AvailabilityToOperationalReadiness: PartialFunction[symbollists.Availability.Symbol, symbollists.OperationalReadiness.Symbol] = {
    case symbollists.Availability.Installed => symbollists.OperationalReadiness.Good
    case symbollists.Availability.Absent => symbollists.OperationalReadiness.Bad
    case symbollists.Availability.Unknown => symbollists.OperationalReadiness.Bad
  }

  /**
   * Total function: only 1 is true, so 0 and 2 both give false.
   */
  val UShortToBoolean: PartialFunction[UShort , Boolean] = {
    case UShort(x) if x == 1 => true
    case _ => false
  }

}
