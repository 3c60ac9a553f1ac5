/*
 * Keeps the last value reported to one subscriber and turns matching updates into Changed
 * notifications. reportedValueUpdate checks the topic, lets buildChanged compare and store the new
 * value, and repacks the notification only when this subscriber should hear about the sender's
 * changes.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel
import informationmodel.messages._
import informationmodel.structure.CanonicalPath
import ItemActor.{informSubscriber, repackChanged}

private[informationmodel] abstract class ReportingSubscription {

  val properties: SubscriptionProperties

  def value: Any

  protected def updateValue(newValue: Any): Unit

  private def buildChanged(path: CanonicalPath, updateTopic: Topic, newValue: Any): Option[Changed[_]] = {
    // Reports only when the topic matches and the filter accepts the old and new pair. The stored
    // value is replaced before Changed is built, and the previous value becomes oldValue.
    if (updateTopic == properties.topic && (properties.filter containsAny (value, newValue))) {
      val oldValue = value
      updateValue(newValue)
      Some(Changed(path, Some(oldValue), newValue))
    } else
      None
  }

}

private[informationmodel] object ReportingSubscription {

  def reportedValueUpdate(
    subscriber: ActorRef,
    subscription: ReportingSubscription,
    path: CanonicalPath,
    newValue: Any,
    updateTopic: Topic,
    isPartOfBatch: Boolean,
    sender: ActorRef,
    changeOrigin: ActorRef
  ): Option[(Boolean, ActorRef, Option[Message])] = {

    if (subscription.properties.topic == updateTopic) {
      // topic matches
      val changed = subscription.buildChanged(path, updateTopic, newValue)
      val repackedChanged = if (informSubscriber(subscription.properties.includeOwnChanges, subscriber, sender))
        repackChanged(subscriber, isPartOfBatch, changed, changeOrigin)
      else
        None

      // The flag records whether the stored value changed, even when the subscriber is sent no
      // message.
      Some((changed.nonEmpty, subscriber, repackedChanged))
    } else {
      None
    }
  }

}
