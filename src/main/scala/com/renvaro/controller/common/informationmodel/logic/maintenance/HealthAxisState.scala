/*
 * Derives the health state of one maintenance axis from a running total, its interval and reminder
 * thresholds. calc counts the thresholds reached and ranks readiness, checking the full interval
 * first. It takes the margin from PreventiveMaintenance.margin. inactive is a fixed state with the
 * top of marginRange, DontCare readiness and no reminders.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.device.PreventiveMaintenance
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._

/**
  * The state of one axis for PreventiveMaintenance.
  */
sealed private[maintenance] trait HealthAxisState {
  def margin: Double
  def readiness: OperationalReadiness.Symbol
  def remindersDueCount: Int
}

private[maintenance] object HealthAxisState {

  final private[maintenance] case class DefaultHealthAxisState(
      margin: Double,
      readiness: OperationalReadiness.Symbol,
      remindersDueCount: Int
    )
    extends HealthAxisState

  /**
    * An inactive axis state.
    */
  val inactive: HealthAxisState =
    DefaultHealthAxisState(
      PreventiveMaintenance.marginRange.max,
      OperationalReadiness.DontCare,
      remindersDueCount = 0
    )

  /**
    * Calculates the current state of exactly one axis.
    */
  def calc[N: Numeric](totalSinceLast: N, interval: N, reminderIntervals: Seq[N]): HealthAxisState = {
    // The comparison is inclusive: a total of 80 with reminders Seq(50, 80, 90) gives a count of
    // 2.
    val remindersDueCount: Int = reminderIntervals.count(totalSinceLast >= _)
    val readiness              =
      // The interval is tested before reminders, so a total of 100 against interval 100 is Bad
      // even when reminders are also due.
      if      (totalSinceLast >= interval) OperationalReadiness.Bad
      else if (remindersDueCount > 0)      OperationalReadiness.Marginal
      else                                 OperationalReadiness.Good
    DefaultHealthAxisState(
      PreventiveMaintenance.margin(totalSinceLast, interval),
      readiness,
      remindersDueCount
    )
  }
}
