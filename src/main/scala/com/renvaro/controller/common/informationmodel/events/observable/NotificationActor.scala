/*
 * Keeps the state of one notification, identified by its event id, as an observable actor managed
 * by the event log actor, and applies an acknowledgement to it at most once. Acknowledgements
 * arrive either directly or wrapped in JustInformSubscriberFor. Both forms replace the held data
 * and report ProcessedAcknowledgement back to the event log actor, but only the direct form also
 * informs the notification channel actor.
 */
package com.renvaro.controller.common.informationmodel.events.observable

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.events.notification.NotificationChannelActor.AcknowledgedNotificationForChannel
import com.renvaro.controller.common.informationmodel.events.{AcknowledgementEvent, EventId}
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.observable.NotificationActor.{JustInformSubscriberFor, ProcessedAcknowledgement}
import scala.concurrent.duration._
/**
  * Each time a [[com.renvaro.controller.common.informationmodel.events.notification.NotificationData]]
  * occurs an [NotificationActor] will be instantiated and represents the state of that particular
  * [[com.renvaro.controller.common.informationmodel.events.notification.NotificationData]].
  * In order to acknowledge a certain notification an [[AcknowledgementEvent]] has to be sent
  * to this particular notificationActor.
  */
class NotificationActor(eventLogActor: ActorRef,
                        persistenceActor: ActorRef,
                        notificationChannelActor: ActorRef,
                        initialNotificationData: NotificationData,
                        eventId: EventId,
                        delayForHibernating: Duration = Duration(30, SECONDS)
                       )
  extends ObservableActor[NotificationData, EventId](
    initialData = initialNotificationData,
    topic = eventId,
    managingActor = eventLogActor,
    delayForHibernating = delayForHibernating) {

  protected def handleWrite: Receive = {
    // Both cases need the event's id to match this actor's eventId and the current data to be
    // unacknowledged. A repeated acknowledgement, or one for another event, matches neither case
    // and is not handled by this partial function.
    case JustInformSubscriberFor(ackEvent) if ackEvent.upToDateAcknowledgedEvent.id == eventId && ! data.hasBeenAcknowledged =>
      data = ackEvent.updatedAcknowledgedNotificationData
      eventLogActor ! ProcessedAcknowledgement(ackEvent)

    case m: AcknowledgementEvent if m.upToDateAcknowledgedEvent.id == eventId && ! data.hasBeenAcknowledged =>
      // Sent before data is replaced, so the channels passed are those of the notification as it
      // stood before the acknowledgement.
      notificationChannelActor ! AcknowledgedNotificationForChannel(data.channels)
      data = m.updatedAcknowledgedNotificationData
      eventLogActor ! ProcessedAcknowledgement(m)
  }

  override protected def persistCurrentData(): Unit = {
  }
}

object NotificationActor {

  /**
   * Unlike the constructor, this takes the hibernation delay with no default, so callers must
   * always pass it.
   */
  def props(eventLogActor: ActorRef,
            persistenceActor: ActorRef,
            notificationChannelActor: ActorRef,
            notificationData: NotificationData,
            eventId: EventId,
            delayForHibernating: Duration) = Props(new NotificationActor(eventLogActor, persistenceActor, notificationChannelActor, notificationData, eventId, delayForHibernating))

  sealed trait NotificationActorMessage

  case class NotificationUpdated(acknowledgementEvent: AcknowledgementEvent,
                                 affectedRows: Int) extends NotificationActorMessage

  case class TryUpdateNotification(ev: AcknowledgementEvent) extends NotificationActorMessage

  /**
   * Reply sent to the event log actor once an acknowledgement has been applied to the held data.
   */
  final case class  ProcessedAcknowledgement(ev:AcknowledgementEvent) extends AnyVal

  final case class JustInformSubscriberFor(ev:AcknowledgementEvent ) extends AnyVal
}
