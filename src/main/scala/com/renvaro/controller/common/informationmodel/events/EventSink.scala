package com.renvaro.controller.common.informationmodel
package events

import akka.util.Timeout
import concurrent.Future
import com.renvaro.controller.utils.compiler.CompilerHelper

/**
 * Components which accept events should implement this trait.
 *
 * For components using an `EventSink`, the
 * [[com.renvaro.controller.common.informationmodel.events.EventSinkComponent]]
 * trait is provided.
 */
trait EventSink extends Function[Event, Unit] {
  /**
   * Park an event.
   *
   * Implementations should take care that event sinks must not block, flooding them with
   * events must not have adverse side-effects apart from overflowing.
   *
   * @param event   the new event
   */
  def apply(event: Event)

  /**
   * Park an event and notify a success listener.
   *
   * If the notification succeeds, it may be inferred that the event has been
   * stored (RAM-only).
   *
   * @param event   the new event to be parked
   * @param timeout akka timeout (implicit)
   * @return        a future which is fulfilled when the notification has been received
   */
  def acknowledgedSubmit(event: Event)(implicit timeout: Timeout): Future[EventAdded] = {
    // the timeout is not needed here, only marked as used
    CompilerHelper.use(timeout)
    // apply runs synchronously. If it throws, the exception reaches the caller instead of failing
    // the future, and the returned future is always already completed.
    apply(event)
    Future.successful(EventAdded(event.id))
  }

  /**
   * Park an event and notify a success listener.  If the notification
   * succeeds, it may be inferred that the event has been stored
   * persistently.
   */
  def acknowledgedSubmitWithEventPersistence(event:Event)(implicit timeout:Timeout):Future[EventsStored] = {
    CompilerHelper.use(timeout)
    apply(event)
    // Nothing is persisted here. This default only reports the single event once apply has
    // returned.
    Future.successful(EventsStored(scala.collection.immutable.Seq(event)))
  }
}
