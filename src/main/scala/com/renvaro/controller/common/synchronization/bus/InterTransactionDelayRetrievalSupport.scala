/*
 * Fetches each unit's inter transaction delay from the information model and hands all of them to
 * the mixing actor once every read has been answered. retrieveInterTransactionDelays sends one
 * Read per unit and then switches the actor, via context.become, to a receive that shrinks the
 * pending set on each matching reply. When nothing is pending, onDelaysRetrieved gets the map,
 * keyed by delay variable path rather than unit path.
 */
package com.renvaro.controller.common.synchronization.bus

import akka.actor.{Actor, ActorRef}
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, PathNotFound, Read, ReadResponse, SessionData}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.common.informationmodel.variables.ValueType.IntValueType
import com.renvaro.controller.utils.logging.Logging

import scala.concurrent.duration._

/**
  * Support to fetch the inter transaction delay.
  */
trait InterTransactionDelayRetrievalSupport {
  this: Actor with Logging =>

  def informationModelRoot: ActorRef
  protected[this] val unitPaths: Set[Path]

  protected[this] def retrieveInterTransactionDelays(): Unit = {
    import InternalElements.DeviceInfoInfoElements.InternalTransactionDelayTime

    // Look up inter transaction delay by reading the InternalTransactionDelayTime variable of the DeviceInfo element of each unit
    val delayPaths = unitPaths.map(_ / InternalTransactionDelayTime)
    delayPaths foreach { path =>
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Read)
    }

    // With no unit paths the set is empty, so onDelaysRetrieved is called at once with an empty
    // map and the behavior never changes.
    continueRetrievingOrStartBrowsing(delayPaths, Map.empty)
  }

  /** Collects the inter transaction delays of the pending units */
  private[this] def retrievingDelays(pendingUnits: Set[Path], delays: Map[Path, FiniteDuration]): Receive = {
    // The integer is taken as milliseconds, so a stored 250 becomes 250 millis.
    case ReadResponse(path, ValueOnly(IntValueType(delay))) if pendingUnits contains path =>
      continueRetrievingOrStartBrowsing(pendingUnits - path, delays + (path -> delay.millis))

    // A missing variable counts as zero delay, so the unit still leaves the pending set and the
    // wait can finish.
    case resp: PathNotFound if pendingUnits contains resp.path =>
      // No delay configured
      continueRetrievingOrStartBrowsing(pendingUnits - resp.path, delays + (resp.path -> Duration.Zero))

    // Any other message, including a second reply for a path already answered, is only logged and
    // is not handled later.
    case x => logger.debug(s"Unexpected response while waiting for inter transaction delays: $x")
  }

  private[this] def continueRetrievingOrStartBrowsing(remaining: Set[Path], delays: Map[Path, FiniteDuration]): Unit = {
    if (remaining.nonEmpty)
      context.become(retrievingDelays(remaining, delays))
    else
      onDelaysRetrieved(delays)
  }

  protected[this] def onDelaysRetrieved(delays: Map[Path, FiniteDuration]): Unit
}
