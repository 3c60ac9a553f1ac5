/*
 * Models what a notification display shows as one of three sealed states: Default with
 * acknowledgement flags, Reloading without them, and Gone with nothing shown.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.Duration

sealed trait UiModel extends ProperSerializable
object UiModel {
  sealed trait AudibleAlarmState extends ProperSerializable
  object AudibleAlarmState {
    case object NotAvailable extends AudibleAlarmState
    case object Muteable extends AudibleAlarmState
    /**
     * Both durations are kept as given; nothing checks that alreadyPassed stays within total.
     */
    final case class SuspendedFor(alreadyPassed: Duration, total: Duration) extends AudibleAlarmState
  }
  type ContextSpecificMessageByEvent = (Event => String)

  final case class Default(event: Event, unacknowledgedEventsCount: Int, ackButtonBlocked: Boolean, mayAcknowledge: Boolean, audibleAlarmState: UiModel.AudibleAlarmState, eventMessage: String, navigationEnabled: Boolean) extends UiModel
  case class Reloading(event: Event, unacknowledgedEventsCount: Int, audibleAlarmState: UiModel.AudibleAlarmState, eventMessage: String, navigationEnabled: Boolean) extends UiModel
  object Reloading {
    // Builds the event message from the given context mappings.
    def apply(event: Event, unacknowledgedEventsCount: Int, audibleAlarmState: UiModel.AudibleAlarmState, contextMappings: ContextSpecificMessageByEvent, navigationEnabled: Boolean): Reloading =
      // The mapping is applied once, so the message is fixed as a String; this overload is chosen
      // over the generated apply when a function rather than a String is passed.
      Reloading(event, unacknowledgedEventsCount, audibleAlarmState, contextMappings(event), navigationEnabled)
  }
  case object Gone extends UiModel
}
