/*
 * Provides an Akka actor base that holds a value for a topic and pushes `Changed(topic, data)` to
 * subscribers whenever a subclass assigns `data`. It runs in two modes. In idle mode, a receive
 * timeout persists the data and sends `Hibernating` to the managing actor. In subscribed mode, the
 * timeout is off. The first `Subscribe` enters subscribed mode, and losing the last subscriber
 * returns to idle with the timeout restored.
 */
package com.renvaro.controller.common.informationmodel.events.observable

import akka.actor.{Terminated, ActorRef, ReceiveTimeout, Actor}
import scala.concurrent.duration.Duration

abstract class ObservableActor[D, T](initialData: D,
                                      topic: T,
                                      managingActor: ActorRef,
                                      delayForHibernating: Duration) extends Actor {
  import ObservableActor._

  // Watching the manager lets `terminatedReceive` stop this actor when the manager dies, but only
  // in subscribed mode.
  context watch managingActor

  private[this] var _data : D =  initialData
  protected var subscribers = Set[ActorRef]()
  context.setReceiveTimeout(delayForHibernating)

  protected [this] def data = _data
  // Every assignment through `data = x` sends the new value to each current subscriber.
  protected [this] def data_= (d:D): Unit = {
    _data = d
    subscribers foreach { subscriber => subscriber ! Changed(topic, _data) }
  }

  override def receive: Actor.Receive = idleReceive

  def idleReceive = commonIdleReceive orElse handleWrite

  protected def handleWrite: Receive

  protected def onHibernating(): Unit = { persistCurrentData(); managingActor ! Hibernating(topic) }

  protected def persistCurrentData(): Unit

  protected def onSubscribe(): Unit = { sender ! Changed(topic, _data) }

  private def commonIdleReceive: Actor.Receive = {
    // Hibernation only persists and notifies the manager; the actor keeps running until
    // `HibernatingCompleted` arrives.
    case ReceiveTimeout                   => onHibernating()

    case Subscribe(_)                     =>
      doSubscription()
      context become subscribedReceive
      context.setReceiveTimeout(Duration.Undefined)

    case HibernatingCompleted              => context stop self
  }

  private def commonSubscribed: Actor.Receive = {

    case Subscribe(_)   => doSubscription()

    case Unsubscribe(_) => removeSubscriber(sender)

    // A subscriber arrived after hibernation began, so the actor asks to be reactivated instead of
    // stopping.
    case HibernatingCompleted              =>  managingActor ! ReactivateMe(topic)

    case CloseSubscriptionAndDelegate(notificationActor) =>
      // Each subscriber is passed as the sender, so the notification actor sees the original
      // subscribers rather than this actor.
      subscribers.foreach{ notificationActor.tell(Subscribe(topic), _)}
      context stop self

    // Clears a timeout that was already queued before the switch to subscribed mode.
    case ReceiveTimeout => context.setReceiveTimeout(Duration.Undefined)
  }

  private[this] def doSubscription(): Unit = {
    val subscriber = sender
    context watch subscriber
    // A repeated `Subscribe` leaves the set unchanged, yet `onSubscribe` still resends the current
    // value.
    subscribers += subscriber
    onSubscribe()
  }

  private def subscribedReceive: Receive = commonSubscribed orElse handleWrite orElse terminatedReceive

  private[this] def terminatedReceive: Receive = {
    case Terminated(`managingActor`) => context stop self
    case t: Terminated => removeSubscriber(t.actor)
  }

  private[this] def removeSubscriber(subscriber: ActorRef): Unit = {
    context unwatch subscriber
    // An `Unsubscribe` from a non-subscriber cannot trigger the return to idle.
    if(subscribers.contains(subscriber)) {
      subscribers -= subscriber
      if(subscribers.isEmpty) {
        context.setReceiveTimeout(delayForHibernating)
        context.become(idleReceive)
      }
    }
  }
}

object ObservableActor {
  sealed trait ObservableStateMessage

  case class CloseSubscriptionAndDelegate(notificationActor : ActorRef) extends ObservableStateMessage
  case class Hibernating[T](topic: T) extends ObservableStateMessage
  case class ReactivateMe[T](topic: T) extends ObservableStateMessage
  case object HibernatingCompleted extends ObservableStateMessage

}
