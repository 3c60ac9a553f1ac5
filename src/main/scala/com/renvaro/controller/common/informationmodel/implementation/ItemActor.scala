/*
 * Keeps an actor's subscriber registry and sends value and subscription-count changes out to
 * subscribers. Subscribe and Unsubscribe messages, and Terminated from watched subscribers, flow
 * through receiveSubscriptions into handleSubscribe and onUnsubscribe, which update the
 * subscribers map and subscriptionCount together. notifyChange only builds the messages through
 * ReportingSubscription.reportedValueUpdate, and its callers send them. Batch variants use their
 * batchOrigin as the change origin.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.{Actor, ActorLogging, ActorRef, Terminated}
import com.renvaro.controller.common.informationmodel.batch.OperationBatchDispatcher
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

import scala.collection.mutable

trait ItemActor extends Actor with ActorLogging {
    type ContentType

    /**
     * Keyed by subscribing actor; an actor that subscribes several times holds one
     * ActiveSubscription per Subscribe, in arrival order.
     */
    private[this] val subscribers = mutable.Map.empty[ActorRef, Seq[ActiveSubscription]]
    /**
     * Total subscriptions across all subscribers, not distinct actors; this is what the
     * SubscriptionCount topic reports.
     */
    protected[this] var subscriptionCount = 0

    override def receive: Receive = receiveSubscriptions

    def canonicalPath: CanonicalPath

    def description: String

    protected def getSubscriptionItem: ContentType

    /**
     * Sends only the messages that come back as Some; changeOrigin defaults to the sender of the
     * message being handled.
     */
    protected[this] def onChanged[T](newVal: T, topic: Topic, isPartOfBatch: Boolean = false, changeOrigin: ActorRef = sender()) {
        val messagesToSend = notifyChange(newVal, topic, isPartOfBatch, changeOrigin)
        messagesToSend.foreach({ case (informSubscriber: Boolean, messageTarget: ActorRef, messageOption: Option[Message]) =>
            messageOption.foreach(messageTarget ! _)
        })
    }

    protected[this] def onSubscriptionCountChangedTo(newSubscriptionCount: Int, isBatch: Boolean, batchOrigin: ActorRef) = {
        val changeOrigin = if (isBatch) batchOrigin else sender()
        notifyChange(newSubscriptionCount, Topic.SubscriptionCount, isBatch, changeOrigin)
    }

    protected def receiveSubscriptions: Receive = {
        case AddressedToMe(BatchSubscribe(Subscribe(properties), batchOrigin)) =>
            handleSubscribe(properties, isBatch = true, batchOrigin)
        case AddressedToMe(Subscribe(properties)) => {
            handleSubscribe(properties, isBatch = false, ActorRef.noSender)
        }
        case AddressedToMe(BatchUnsubscribe(batchOrigin)) => onUnsubscribe(sender, isBatch = true, batchOrigin)
        case AddressedToMe(Unsubscribe) => onUnsubscribe(sender, isBatch = false, ActorRef.noSender)
        case Terminated(actor) => onUnsubscribe(actor, isBatch = false, ActorRef.noSender)
    }

    /**
     * Drops all of the actor's subscriptions at once, for Unsubscribe and termination alike.
     * Example: a count of 3 with this actor holding 2 gives 1. An unknown actor removes 0, and the
     * count never goes below 0.
     */
    private[this] def onUnsubscribe(subscriber: ActorRef, isBatch: Boolean, batchOrigin: ActorRef) {
        val subscriptionCountForSubscriber = subscribers.get(subscriber).fold(0)(_.size)
        // Removed before notifying, so the leaving actor gets no count update.
        subscribers -= subscriber
        onSubscriptionCountChangedTo(math.max(subscriptionCount - subscriptionCountForSubscriber, 0), isBatch, batchOrigin).foreach(messageData =>
            messageData match {
                case (informSubscriber: Boolean, messageTarget: ActorRef, messageOption: Option[Message]) =>
                    messageOption.foreach(messageTarget ! _)
            }
        )
        subscriptionCount = math.max(subscriptionCount - subscriptionCountForSubscriber, 0)
    }

    private[this] def handleSubscribe(properties: SubscriptionProperties, isBatch: Boolean, batchOrigin: ActorRef) {
        subscriptionCount += 1
        val subscriber = sender()
        val topic = properties.topic
        val initial =
            topic match {
                case Topic.SubscriptionCount => subscriptionCount
                case _ => getSubscriptionItem
            }
        // Computed before the new subscription is stored, so the new subscriber gets the initial
        // Changed rather than a count update.
        val messages = onSubscriptionCountChangedTo(subscriptionCount, isBatch, batchOrigin)
        subscribers(subscriber) = subscribers.getOrElse(subscriber, Seq.empty) :+ new ActiveSubscription(canonicalPath, properties, initial)
        context.watch(subscriber)
        val initialChange = Changed(canonicalPath, None, initial)
        // Batch subscribers get the initial value wrapped in BatchChanged with batchOrigin.
        if (isBatch) {
            subscriber ! BatchChanged(Some(initialChange), batchOrigin)
        }
        else {
            subscriber ! initialChange
        }
        messages.foreach(messageData =>
            messageData match {
                case (informSubscriber: Boolean, messageTarget: ActorRef, messageOption: Option[Message]) =>
                    messageOption.foreach(messageTarget ! _)
            }
        )
    }

    /**
     * Reads sender once, then asks ReportingSubscription about each subscription of each
     * subscriber and flattens the optional results. Nothing is sent here.
     */
    private[this] def notifyChange[T](newValue: T, topic: Topic, isPartOfBatch: Boolean, changeOrigin: ActorRef): Iterable[(Boolean, ActorRef, Option[Message])] = {
        val sender = this.sender()
        subscribers.flatMap({ case (subscriber: ActorRef, subscriptions: Seq[ActiveSubscription]) =>
            subscriptions.flatMap(subscription => {
                val updateResult: Option[(Boolean, ActorRef, Option[Message])] = ReportingSubscription.reportedValueUpdate(subscriber, subscription, subscription.canonicalPath, newValue, topic, isPartOfBatch, sender, changeOrigin)
                updateResult
            })
        })
    }

}

object ItemActor {
    /**
     * True when own changes are wanted or the subscriber is not the sender.
     */
    def informSubscriber(includeOwnChanges: Boolean, subscriber: ActorRef, sender: ActorRef) = includeOwnChanges || subscriber != sender

    /**
     * For subscribers under the batch dispatcher, batch changes become BatchChanged even when
     * change is None, and single changes become SingleChanged. Other subscribers get the bare
     * change.
     */
    def repackChanged(subscriber: ActorRef, isPartOfBatch: Boolean, change: Option[Changed[_]], changeOrigin: ActorRef): Option[Message] = {
        if (OperationBatchDispatcher.isParentOf(subscriber)) {
            if (isPartOfBatch) {
                Some(BatchChanged(change, changeOrigin))
            }
            else {
                change.map(SingleChanged(_, changeOrigin))
            }
        }
        else {
            change
        }
    }

}
