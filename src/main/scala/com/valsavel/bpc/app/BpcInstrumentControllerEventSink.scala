/*
 * Passes information model events to an event-log actor: apply is fire-and-forget, while the
 * acknowledged variants ask with AddEvent and expect EventAdded or, with storage acknowledgement,
 * EventsStored.
 */
package com.valsavel.bpc.app

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.events._

import scala.concurrent.Future

class BpcInstrumentControllerEventSink(eventLogActor: ActorRef) extends EventSink {

  def apply(event: Event) = eventLogActor ! event

  private[this] def addEvent(event: Event, withStorageAck: Boolean)(implicit timeout: Timeout): Future[Any] = {
    eventLogActor ? AddEvent(event, withStorageAck)
  }

  override def acknowledgedSubmit(event: Event)(implicit timeout: Timeout): Future[EventAdded] = {
    // mapTo fails the returned future if the actor replies with a different type.
    addEvent(event, withStorageAck = false).mapTo[EventAdded]
  }

  override def acknowledgedSubmitWithEventPersistence(event: Event)(implicit timeout: Timeout): Future[EventsStored] = {
    addEvent(event, withStorageAck = true).mapTo[EventsStored]
  }
}
