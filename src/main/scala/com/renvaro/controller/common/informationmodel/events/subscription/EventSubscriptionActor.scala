package com.renvaro.controller.common.informationmodel.events.subscription

import akka.actor._
import com.renvaro.controller.common.informationmodel.events.{Event => ModelEvent, _}
import com.renvaro.controller.common.informationmodel.events.subscription.Message.CancelSubscription
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}

/**
  * An actor representing a subscription of one subscriber (= actor).
  *
  * It saves the internal state of one subscriptions and provides it with updates (messages in general).
  *
  */
class EventSubscriptionActor(subscriber: ActorRef, subscriptionTopic: SubscriptionTopic,
                             eventLogActor: ActorRef) extends Actor with FSM[EventSubscriptionActor.State, EventSubscriptionActor.Data] with AkkaLogging {

  import EventSubscriptionActor._

  override def preStart() = {
    super.preStart()
    context watch subscriber
    // The subscriber is watched before the query is sent, so its termination is noticed even while
    // the query is pending.
    eventLogActor ! EventQueryWithAck(subscriptionTopic.eventQuery)
  }

  startWith(State.InitiallyQueryingButWaitingForAck, Data.MeanwhileReloadRequested(false))

  when(State.InitiallyQueryingButWaitingForAck) {
    case Event(AckThatEventQueryWasProcessed, Data.MeanwhileReloadRequested(reloadRequested)) =>
      goto(State.InitiallyQuerying) using Data.CollectedEvents(reloadRequested, Vector.empty)
    // Events before the ack are dropped, not collected.
    case Event(event: ModelEvent, _) =>
      // we assume, that the event will be send after the AckThatEventQueryWasProcessed
      stay()
    case Event(result: EventQueryResult, _) =>
      throwExceptionBecauseOfEventQueryResultBeforeAck()
    // A reload request during the initial wait is remembered and carried into CollectedEvents when
    // the ack arrives.
    case Event(Message.RequestFullUpdate, _) =>
      stay() using Data.MeanwhileReloadRequested(true)
  }

  when(State.InitiallyQuerying) {
    case Event(event: ModelEvent, events: Data.CollectedEvents) =>
      // Incrementals are held back here because the subscriber has not yet received Subscribed;
      // these events reach it only through the full update.
      collectEvent(event, events, deliverIncrementals = false)

    case Event(eqr: EventQueryResult, events: Data.CollectedEvents) =>
      val fullUpdate = createFullUpdateByEventQuery(eqr, events.intermediateEvents)
      // Only the first full update is wrapped in Subscribed; later ones are sent to the subscriber
      // unwrapped.
      subscriber ! Message.Subscribed(fullUpdate)
      // A reload requested while this query ran starts a new query at once, since this result may
      // predate the request.
      if(events.reloadRequested) {
        gotoQueryingButWaitingForAck()
      } else {
        goto(State.Default) using Data.None
      }

    case Event(Message.RequestFullUpdate, events: Data.CollectedEvents) =>
      // Ignoring several requests
      stay().using(events.copy(reloadRequested = true))
  }

  when(State.QueryingButWaitingForAck) {
    case Event(AckThatEventQueryWasProcessed, Data.MeanwhileReloadRequested(reloadRequested)) =>
      goto(State.Querying) using Data.CollectedEvents(reloadRequested, Vector.empty)
    case Event(event: ModelEvent, _) =>
      // we assume, that the event will be send after the AckThatEventQueryWasProcessed
      stay()
    case Event(result: EventQueryResult, _) =>
      throwExceptionBecauseOfEventQueryResultBeforeAck()
    case Event(Message.RequestFullUpdate, requested: Data.MeanwhileReloadRequested) =>
      // Ignoring several requests
      stay().using(requested.copy(reloadRequested = true))
  }

  when(State.Querying) {
    case Event(event: ModelEvent, events: Data.CollectedEvents) =>
      // Here incrementals go out right away and the same events are also folded into the coming
      // full update.
      collectEvent(event, events, deliverIncrementals = true)

    case Event(eqr: EventQueryResult, events: Data.CollectedEvents) =>
      val fullUpdate = createFullUpdateByEventQuery(eqr, events.intermediateEvents)
      subscriber ! fullUpdate
      if(events.reloadRequested) {
        gotoQueryingButWaitingForAck()
      } else {
        goto(State.Default) using Data.None
      }

    case Event(Message.RequestFullUpdate, events: Data.CollectedEvents) =>
      // Ignoring several requests
      stay().using(events.copy(reloadRequested = true))
  }

  when(State.Default) {
    case Event(event: ModelEvent, Data.None) =>
      incrementalsFrom(event).foreach(subscriber ! _)
      stay()
    case Event(Message.RequestFullUpdate, Data.None) =>
      gotoQueryingButWaitingForAck()
  }

  /*
  The actor stops itself as soon as the subscriber terminates or cancels the subscription.
  Any other unhandled message is logged as an error.
 */
  whenUnhandled {
    // Only the subscriber's termination stops the actor; any other Terminated falls through to the
    // error log below.
    case Event(Terminated(actor), _) if actor == subscriber =>
      context.stop(self)
      stay()
    case Event(CancelSubscription, _) =>
      // Only the subscriber may cancel; a cancel from any other sender is logged and leaves the
      // subscription running.
      if(sender() == subscriber) {
        context.stop(self)
      } else {
        logger.error(s"Received CancelSubscription from an unknown actor ${sender()}")
      }
      stay()
    case Event(any, stateData) =>
      logger.error(s"Unhandled event $any at state $stateName with state data $stateData")
      stay()
  }

  //
  // internal helper methods
  //

  /**
    * When an EventQueryResult comes in and there was no AckThatEventQueryWasProcessed, then this is an unrecoverable
    * error.
    * @return it never returns
    */
  private[this] def throwExceptionBecauseOfEventQueryResultBeforeAck() = {
    // Throwing here fails the actor and leaves recovery to its supervisor.
    throw new IllegalStateException("Expected an AckThatEventQueryWasProcessed before an EventQueryResult.")
  }

  /**
   * The flag starts false because this new query already satisfies every earlier reload request.
   */
  private[this] def gotoQueryingButWaitingForAck() = {
    eventLogActor ! EventQueryWithAck(subscriptionTopic.eventQuery)
    goto(State.QueryingButWaitingForAck) using Data.MeanwhileReloadRequested(false)
  }

  /**
    * Remembers an event that arrived while a query is running, so that it can be applied to the query result.
    * Optionally the incremental updates for the event are delivered to the subscriber right away.
    */
  private[this] def collectEvent(event: ModelEvent, data: Data.CollectedEvents, deliverIncrementals: Boolean) = {
    if(deliverIncrementals) {
      incrementalsFrom(event).foreach(subscriber ! _)
    }
    stay() using data.copy(intermediateEvents = data.intermediateEvents :+ event)
  }

  private[this] def createFullUpdateByEventQuery(eqr: EventQueryResult, intermediateEvents: Seq[ModelEvent]) = {
    val eqrFullUpdate = Update.Full(eqr)
    val intermediateIncrements = intermediateEvents.flatMap(incrementalsFrom)
    // Intermediate events are folded onto the query result in arrival order, and the take limit is
    // applied only afterwards, so it bounds the merged result rather than the raw query result.
    val fullUpdateWithIntermediateEvents = intermediateIncrements.foldLeft(eqrFullUpdate)( (full, inc) => full.updated(inc))
    fullUpdateWithIntermediateEvents.take(subscriptionTopic.take)
  }

  /**
   * The criterion is fixed once, so every incremental for this subscription uses the same filter.
   */
  private[this] val incrementalsFrom = Update.Incremental(subscriptionTopic.criterion) _
}

object EventSubscriptionActor extends NameWithSequenceNumberSupport {

  private def eventsAreDisjunct(events1: Seq[ModelEvent], events2: Seq[ModelEvent]) = {
    def areDisjunct[A](set1: Set[A], set2: Set[A]) = set1.intersect(set2).isEmpty
    areDisjunct(events1.map(_.id).toSet, events2.map(_.id).toSet)
  }

  //
  // Finite state machine
  //
  sealed trait State extends Product with Serializable
  object State {

    /**
      * The actor just got started
      */
    case object InitiallyQueryingButWaitingForAck extends State

    /**
      * The Event-query with all the filtered events is running; events arriving meanwhile are collected
      * and applied to the query result.
      */
    case object InitiallyQuerying extends State

    /**
      * There is no query running and updates since a new EventQuery are only incremental updates.
      */
    case object Default extends State

    /**
      * There is an active afterwards query running, but not yet started (= waiting for an Ack)
      */
    case object QueryingButWaitingForAck extends State

    /**
      * There is an active afterwards query running. There are no full updates delivered, but only incremental updates.
      */
    case object Querying extends State

  }

  //
  // internal data (according to the states)
  //
  sealed trait Data extends Product with Serializable
  object Data {
    case object None extends Data
    case class MeanwhileReloadRequested(reloadRequested: Boolean) extends Data
    case class CollectedEvents(reloadRequested: Boolean, intermediateEvents: Vector[ModelEvent]) extends Data
  }

  def props(subscriber: ActorRef, subscriptionTopic: SubscriptionTopic,
            eventLogActor: ActorRef) = Props(new EventSubscriptionActor(subscriber, subscriptionTopic, eventLogActor))

}
