/*
 * Keeps a preventive maintenance node's wear margin and the component's OperationalReadiness up to
 * date. At start it subscribes once to five paths: enabled, last, interval, reminder interval and
 * the component's total operation time. It caches each reported value and reevaluates after every
 * change. Margin and readiness are written back through the information model root, but only when
 * they differ from what this actor last wrote. All of this state sits in mutable fields that only
 * the actor's own message handling touches.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.device.{ComponentElements, MaintenanceMonitorElements, MaintenanceQualificationElements}
import com.renvaro.controller.common.informationmodel.device.WearMarginCalculator
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ParentReference, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import org.joda.time.Duration

/**
 * Watches one preventive maintenance node of a component (built like [[RecurringTaskMonitoringActor]]).
 *
 * The operation time since the last maintenance is the component's total operation time (its
 * ServiceInformation) minus OperationTimeLast. From it and OperationTimeInterval the wear margin is
 * calculated and written to Margin; the component's OperationalReadiness follows from it: Good,
 * Marginal once the reminder interval before the end of the interval is reached, Bad once the
 * interval is used up, DontCare while operation time monitoring is disabled.
 *
 * @param basePath The path of the preventive maintenance node (component / PreventiveMaintenance).
 */
class PreventiveMaintenanceMonitorActor private[maintenance](val informationModelRoot: ActorRef, val basePath: Path, devicePath: Path)
  extends Actor with AkkaLogging with PathResolving {

  /**
   * Paths of the maintenance node's own values, built from basePath.
   */
  private[this] val values = new PreventiveMaintenanceValuesPath(basePath)

  /**
   * ParentReference goes one level up from basePath, to the component that holds
   * ServiceInformation and OperationalReadiness.
   */
  private[this] val TotalOperationTimePath: CanonicalPath =
    resolvePath(ParentReference / MaintenanceQualificationElements.ServiceInformationElement / MaintenanceMonitorElements.TotalOperationTimeElement)
  private[this] val OperationalReadinessPath: CanonicalPath = resolvePath(ParentReference / ComponentElements.OperationalReadinessElement)

  private[this] val watchedPaths: Seq[CanonicalPath] = Seq(values.OperationTimeEnabledPath, values.OperationTimeLastPath,
    values.OperationTimeIntervalPath, values.OperationTimeReminderIntervalPath, TotalOperationTimePath)

  /**
   * The last reported value per canonical path; a path is absent until its first Changed arrives.
   */
  private[this] var current: Map[CanonicalPath, Any] = Map.empty
  /**
   * The last values written, kept to skip repeated writes. Both start as None, so the first
   * evaluation always writes.
   */
  private[this] var lastMargin: Option[Double] = None
  private[this] var lastReadiness: Option[OperationalReadiness.Symbol] = None

  /**
   * One batched subscription, whose initial values arrive together as ChangedMultiple.
   */
  override def preStart(): Unit =
    informationModelRoot ! SubscribeMultiple(watchedPaths.map { path =>
      AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
    })

  override def receive: Receive = {
    case ChangedMultiple(responses) =>
      responses.foreach(update)
      evaluate()
    case changed: Changed[_] =>
      update(changed)
      evaluate()
    // Acknowledgements of this actor's own writes need no handling.
    case _: WriteResponse[_] =>
  }

  private[this] def update(response: Response): Unit = response match {
    // Only plain ValueOnly values are cached; other payloads fall through to the debug log.
    case Changed(path, _, ValueOnly(value)) => current = current.updated(path.canonicalized, value)
    case notFound: PathNotFound => logger.warn(s"Preventive maintenance value not found: $notFound")
    case other => logger.debug(s"Unexpected response: $other")
  }

  private[this] def evaluate(): Unit =
    (current.get(values.OperationTimeEnabledPath), current.get(values.OperationTimeLastPath),
      current.get(values.OperationTimeIntervalPath), current.get(TotalOperationTimePath)) match {
      // Disabled monitoring gives DontCare whatever the other values are, and the margin is left
      // as it was.
      case (Some(false), _, _, _) =>
        writeReadiness(OperationalReadiness.DontCare)
      // Needs all three durations and a positive interval, which also rules out a zero or negative
      // interval reaching the formula.
      case (Some(true), Some(last: Duration), Some(interval: Duration), Some(total: Duration)) if interval.getMillis > 0 =>
        val used = total.minus(last)
        val margin = WearMarginCalculator.OperationTimeWearMarginFormula.calculate(interval, used)
        // Clamped to the range 0 to 100 before it is written.
        writeMargin(math.max(0.0, math.min(100.0, margin)))
        val reminder = current.get(values.OperationTimeReminderIntervalPath) match {
          // The reminder is the longest of the listed durations, and 0 when none is set.
          case Some(reminders: Seq[_]) => reminders.collect { case d: Duration => d.getMillis }.foldLeft(0L)(math.max)
          case _ => 0L
        }
        // With an interval of 1000 h and a reminder of 100 h, 500 h used gives Good, 950 h gives
        // Marginal and 1000 h or more gives Bad.
        writeReadiness(
          if (used.getMillis >= interval.getMillis) OperationalReadiness.Bad
          else if (used.getMillis >= interval.getMillis - reminder) OperationalReadiness.Marginal
          else OperationalReadiness.Good)
      // Nothing is written until every needed value has arrived.
      case _ => // not all values known yet
    }

  /**
   * Compared by exact equality, so any recalculated difference is written again.
   */
  private[this] def writeMargin(margin: Double): Unit = if (!lastMargin.contains(margin)) {
    lastMargin = Some(margin)
    informationModelRoot ! AddressedV2(values.MarginPath, SessionData.defaultSystem, Write(VariableValue(margin)(DoubleValueType)))
  }

  private[this] def writeReadiness(readiness: OperationalReadiness.Symbol): Unit = if (!lastReadiness.contains(readiness)) {
    lastReadiness = Some(readiness)
    informationModelRoot ! AddressedV2(OperationalReadinessPath, SessionData.defaultSystem,
      Write(VariableValue(readiness)(OperationalReadiness.ValueType)))
  }
}

object PreventiveMaintenanceMonitorActor {
  /**
   * Creates the actor from the preventive maintenance node's path.
   */
  def props(informationModelRoot: ActorRef, preventiveMaintenancePath: Path, devicePath: Path): Props =
    Props(new PreventiveMaintenanceMonitorActor(informationModelRoot, preventiveMaintenancePath, devicePath))
}
