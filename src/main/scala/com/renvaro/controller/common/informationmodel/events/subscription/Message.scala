/*
 * Subscription messages: a subscribe request naming a topic, a reply carrying a full update, and
 * requests for a fresh full update or for cancelling.
 */
package com.renvaro.controller.common.informationmodel.events.subscription

import com.renvaro.controller.utils.types.ProperSerializable

sealed trait Message extends ProperSerializable
object Message extends Serializable {
  case class Subscribe          (subscriptionTopic: SubscriptionTopic) extends Message
  case class Subscribed         (fullUpdate:        Update.Full      ) extends Message
  case object RequestFullUpdate                                        extends Message
  case object CancelSubscription                                       extends Message
}
