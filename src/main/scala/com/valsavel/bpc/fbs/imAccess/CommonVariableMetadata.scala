/*
 * Builds paired metadata for a control function: a setpoint and a process value that share one
 * engineering unit. The companion's apply passes the same range and digit count for both to
 * refined. refined builds the two VariableMetadata records that the case class holds.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.{ SimpleValueType, VariableMetadata, WithHistoryAvailable, RejectionPolicy }
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.math.FromDouble

object CommonVariableMetadata {

  /**
   * Setpoint metadata comes first and process value second, and refined passes them in that order.
   */
  case class ControlFunction[V: SimpleValueType](sp: VariableMetadata[V], pv: VariableMetadata[V])
  object ControlFunction {

    /**
     * Shortcut for functions whose setpoint and process value share limits: range feeds both
     * rangePV and rangeSP, and fractionalDigits feeds both digit counts, so the default Some(1)
     * gives one fractional digit on each.
     */
    def apply[V: SimpleValueType](eu: EngineeringUnit,
                                  range: ValueRange[V],
                                  fractionalDigits: Option[Int] = Some(1))(implicit fromDouble: FromDouble[V]): ControlFunction[V] = refined(eu, range, range, fractionalDigits, fractionalDigits)

    /**
     * Both records get the same unit, RejectionPolicy validation and WithHistoryAvailable; only
     * range, digits, writeability and step deltas differ.
     */
    def refined[V: SimpleValueType](eu: EngineeringUnit,
                                    rangePV: ValueRange[V],
                                    rangeSP: ValueRange[V],
                                    fractionalDigitsPV: Option[Int] = Some(1),
                                    fractionalDigitsSP: Option[Int] = Some(1))(implicit fromDouble: FromDouble[V]): ControlFunction[V] = {
      // The process value is built with writeable = false and no delta steps.
      val pv = VariableMetadata[V](description = "Function process value.",
                                   eu = eu,
                                   constraint = rangePV,
                                   fractionalDigits = fractionalDigitsPV,
                                   validation = RejectionPolicy,
                                   writeable = false,
                                   historyKind = WithHistoryAvailable)
      // Only the setpoint is writeable; its delta lists two step sizes, 0.1 and 1.0, turned into V
      // through the implicit FromDouble.
      val sp = VariableMetadata[V](description = "Function setpoint.",
                                   eu = eu,
                                   constraint = rangeSP,
                                   delta = Some(Seq(fromDouble(0.1), fromDouble(1.0))),
                                   fractionalDigits = fractionalDigitsSP,
                                   validation = RejectionPolicy,
                                   writeable = true,
                                   historyKind = WithHistoryAvailable)
      // This call resolves to the case class's generated two-argument apply, not the overloaded
      // apply above, because its arguments are metadata rather than a unit and range.
      ControlFunction(sp, pv)
    }
  }
}
