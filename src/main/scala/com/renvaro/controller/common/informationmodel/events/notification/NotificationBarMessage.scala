/*
 * Defines the messages exchanged with a notification bar, split by direction: types extending
 * FromNotificationBar travel from the bar, and those extending ToNotificationBar travel to it.
 * Both traits are sealed, so every message is declared in this file and matches on either side can
 * be checked for exhaustiveness.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.State
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.subscription.{SubscriptionTopic, Update}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.Duration

sealed trait NotificationBarMessage extends ProperSerializable
sealed trait FromNotificationBar extends NotificationBarMessage
sealed trait ToNotificationBar extends NotificationBarMessage

object NotificationBarMessage extends Serializable {
  // Event subscription
  final case class Subscribe(subscriptionTopic: SubscriptionTopic) extends FromNotificationBar
  /**
   * Only a full update fits here, whereas SubscriptionUpdate below accepts any Update.
   */
  final case class Subscribed(fullUpdate: Update.Full) extends ToNotificationBar
  final case class SubscriptionUpdate(update: Update) extends ToNotificationBar

  /**
   * Case objects such as this one carry no payload, so the message type is the whole request.
   */
  case object RequestFullUpdate extends FromNotificationBar
  final case class AcknowledgingAnEvent(acknowledgementEvent: AcknowledgementEvent) extends FromNotificationBar

  // AudibleAlarm
  final case class AudibleAlarmState(enabled : Boolean, state: State.Symbol, timerPv: Duration, timerSp: Duration) extends ToNotificationBar
  case object RequestSuspendAudibleAlarm extends FromNotificationBar

  // Metadata
  final case class UserManagementInfo(loggedInSubjectId: SubjectId, subjectMayAcknowledgePrio: Map[Priority.Symbol, Boolean]) extends ToNotificationBar

  /**
   * The immutable Seq is named explicitly, so a mutable sequence cannot be passed as the mappings.
   */
  final case class ContextMappings(mappings: scala.collection.immutable.Seq[ContextMapping]) extends ToNotificationBar
  final case class AiSchemeNavigation(enabled: Boolean) extends ToNotificationBar
}
