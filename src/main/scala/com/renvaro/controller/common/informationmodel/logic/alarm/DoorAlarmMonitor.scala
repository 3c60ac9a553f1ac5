/*
 * Actor that watches how long one function's door has been open and emits an alarm event when a
 * limit is reached. It subscribes to the function's OpenedDuration variable and stores each
 * changed Duration as the current target value. Limit checking is inherited from
 * UncontrolledFunctionAlarmMonitor; this class supplies the subscription, the value update and the
 * event text.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.constants.{AlarmMonitorElements, FunctionSubElements, LidFunctionSubElements}
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata.DurationLocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.events.{Events, _}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Alarm
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DurationValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logger
import org.joda.time.Duration

/**
 * Special Alarm Monitor that keeps an Eye on the Door opened Duration and throw an Alarm if necessary
 * @param informationModelRoot
 * @param functionPath
 * @param functionName
 * @param doorOpenedMetadata
 */

object DoorAlarmMonitor {
  /**
   * Builds Props so the actor is created by Akka; the given metadata becomes the monitor's target
   * metadata.
   */
  def props(informationModelRoot: ActorRef, functionPath: Path, functionName: String, pvMetadata: VariableMetadata[Duration]) = Props(new DoorAlarmMonitor(informationModelRoot, functionPath, functionName, pvMetadata))
}

/**
 * Alarm state is published under functionPath / alarms element / alarm monitor element, and values
 * are typed as Duration.
 */
class DoorAlarmMonitor(informationModelRoot: ActorRef, functionPath: Path, functionName: String, doorOpenedMetadata: VariableMetadata[Duration])
  extends
    UncontrolledFunctionAlarmMonitor[Duration](informationModelRoot, functionPath, functionPath / FunctionSubElements.AlarmsElement / AlarmMonitorElements.AlarmMonitorElement, functionName, doorOpenedMetadata)(DurationValueType, DurationLocalizerFromMetadata) {

  private lazy val doorOpenedDurationPath = (functionPath / LidFunctionSubElements.OpenedDuration).canonicalized

  override def targetValueSubscribe = subscribe(doorOpenedDurationPath)

  /**
   * Yields None when no limit exists for the given state, otherwise Some event.
   */
  override protected def eventOptForAlarmState(state: Alarm.State.Symbol)(implicit logger: Logger) = alarmLimits.alarmLimitOptByState(state, logger) map {
    // Event arguments in order: function name, limit localized as a Duration, then the unit string
    // from euWithBlank.
    alarmLimit => Events.lidHasReachedHighAlarmLimitGeneric(AlarmPath, Some(SystemSubjectId.default))(Array(
      RemoteLocalizableValue(functionName, RemoteAwareLocalizer.simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter)),
      RemoteLocalizableValue(alarmLimit, valueLocalizer),
      RemoteLocalizableValue(euWithBlank(targetMetadata.eu), RemoteAwareLocalizer.simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter))
    ): _*)
  }

  override def targetValueChanged: PartialFunction[Response, Unit] = {
    // Defined only for Changed messages on the opened-duration path whose value the valueType
    // extractor accepts; any other response is not matched here.
    case Changed(`doorOpenedDurationPath`, _, ValueOnly(valueType(doorOpenedDuration))) => _target = doorOpenedDuration
  }
}
