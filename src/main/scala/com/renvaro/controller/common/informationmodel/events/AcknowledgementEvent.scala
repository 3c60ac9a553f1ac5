/*
 * Wraps an existing event in an acknowledgement event that copies its context, session and
 * visibility fields. On construction it also builds a copy of the acknowledged event with fresh
 * notification data from the acknowledging subject and this timestamp, keeping the original
 * channels.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import org.joda.time.DateTime

import scala.collection.immutable

object AcknowledgementEvent {
  val AcknowledgementTypeIdSuffix = "_ack"
}

case class AcknowledgementEvent(acknowledgedEvent: Event, timestamp: DateTime = DateTime.now(), subject: Option[auth.SubjectId], id: EventId = EventId.Unassigned) extends Event {

  import AcknowledgementEvent._

  type Copy = AcknowledgementEvent

  /**
   * Option.get throws NoSuchElementException when the acknowledged event has no notification data,
   * so such an event must carry some before an acknowledgement is built.
   */
  val updatedAcknowledgedNotificationData = NotificationData(true, subject, Some(timestamp), acknowledgedEvent.notificationDataOpt.get.channels)

  val upToDateAcknowledgedEvent:acknowledgedEvent.Copy = acknowledgedEvent.withNotificationData(updatedAcknowledgedNotificationData)

  val message = "Ack.: "+acknowledgedEvent.message+" (Event "+acknowledgedEvent.id+")"
  val context = acknowledgedEvent.context
  val proceduralContext = acknowledgedEvent.proceduralContext
  val session = acknowledgedEvent.session
  val arguments:immutable.Seq[RemoteLocalizableValue[_]] = immutable.Seq()
  val visibility = acknowledgedEvent.visibility
  val notificationDataOpt:Option[NotificationData] = None
  val acknowledgedEventId:Option[EventId] = Some(acknowledgedEvent.id)
  val acknowledgedChannels = acknowledgedEvent.notificationDataOpt.toSet.flatMap((_:NotificationData).channels)

  def withId(id: EventId):Event = copy(id = id)

  /**
   * Appends the suffix to the acknowledged type id: for example, "alarm" becomes "alarm_ack".
   */
  def typeId:EventTypeId = EventTypeId(acknowledgedEvent.typeId.string + AcknowledgementTypeIdSuffix)
  def subclass:EventSubclass = acknowledgedEvent.subclass
  def kind = acknowledgedEvent.kind
  def priority = Priority.Info

  /**
   * Always throws, so notificationDataOpt stays None for every acknowledgement.
   */
  def withNotificationData(notificationData: NotificationData):Copy = {
    throw new UnsupportedOperationException("AcknowledgementEvents should not have notification data!")
  }

}
