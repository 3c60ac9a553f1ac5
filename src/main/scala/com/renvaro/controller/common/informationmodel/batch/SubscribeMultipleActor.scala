package com.renvaro.controller.common.informationmodel.batch

import akka.actor.{Actor, ActorRef, Cancellable, Terminated}
import com.renvaro.controller.common.informationmodel.batch.OperationBatchDispatcher._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.constants.BaseElements

/**
 * Actor to support processing a [[SubscribeMultiple]] command.
 *
 * This actor gets the first updates from the information model and based on that data decides when there are future
 * updates.
 *
 * Changes get send as soon as possible, but are merged sometimes.
 * Contrary to batch commands, subscriptions can fail on some paths, but this will not stop other paths from being subscribed.
 *
 * Retargeting:
 * This is currently not supported. If unsubscribing from some paths fails for some reasons - then the will stay
 * subscribed until this actor dies, which happens, when on of the following is true:
 * - all subscribed paths unsubscribe
 * - the subscriber dies
 *
 */
class SubscribeMultipleActor(informationModelRoot: ActorRef, subscriber: ActorRef, multiple: SubscribeMultiple)
    extends Actor
    with AkkaLogging {
  import context._
  import SubscribeMultipleActor._

  private[this] val activeSubscriptions = collection.mutable.Map(multiple.targets.map( addressed => {
    addressed.path -> addressed.operation
  }): _*)

  private[this] var pendingChangedMultiples = List.empty[Response]
  private[this] var pendingChanges = List.empty[(Changed[_], ActorRef)]

  override def preStart(): Unit = {
    super.preStart()
    multiple.wrappedTargets(subscriber).foreach(informationModelRoot.tell(_, self))
    watch(subscriber)
  }

  override def postStop() = {
    // The parent is told Done on every stop, also for an Expect still queued here. The dispatcher
    // counts one Done per actor and round, so a Done after this round's one is ignored.
    parent.tell(Done, self)
    batchChangeTimeout.foreach(_.cancel())
    super.postStop()
  }

  private[this] var batchChangeTimeout: Option[Cancellable] = None
  private[this] def resetTimeout() = {
    val target = self
    // Only one timer is pending at a time; each response restarts the full ResponseTimeout window.
    batchChangeTimeout.foreach(_.cancel())
    batchChangeTimeout = Some(system.scheduler.scheduleOnce(ResponseTimeout) {
      target.tell(CancelWaiting, self)
    })
  }

  /**
   * Initially one response is expected per target; single changes not tied to a pending batch are
   * dropped until then.
   */
  override def receive = awaitingChangesFor(multiple.targets.size, waitingForInitialChanges = true) orElse terminated

  private[this] def mayYieldChanges(path: Path, operation: Operation): Boolean = {
    // A change to a node with a value in the information model yields changes for
    // - subscriptions to the path of the changing element with Topic.Value, Topic.Metadata, or Topic.Full
    // - subscriptions to the parent path with Topic.Meta or Topic.Full
    // - subscriptions to the Version node with Topic.Domain
    // Since we don't know the node we need to check the type of the node and we don't know if there will be a change at all
    // we try to make a guess based on the operation
    // This is done by bending and twisting the possible operations to a write, even silently
    // Just some special cases are handled

    val hasDomainVersionSubscription =
      // The domain version child is a variable whose value goes up with each Create or Destroy, so
      // a Topic.Value subscription to it counts as a domain version subscriber.
      activeSubscriptions.get(path / BaseElements.DomainVersionElement).exists(_.properties.topic == Topic.Value)
    val sub = activeSubscriptions.get(path)
    sub.exists(_.properties.yieldsChangesForOperation(operation)) ||
      Topic.Domain.yieldsChangesForOperation(operation) && hasDomainVersionSubscription
  }

  private[this] def monitoring: Receive = {
    case UnsubscribeMultiple(targets) if sender == subscriber => targets.foreach(msg => unsubscribe(msg.path, msg.sessionData))
    case SingleChanged(change, origin)                        => sendSingleChange(change, origin)
    case Expect(pathsWithChanges) =>
      // A request counts if it may change its own path or its parent path, so changes to child
      // nodes reach Meta and Full subscribers of the parent.
      val relevantRequestsCount = pathsWithChanges.count(request =>
        mayYieldChanges(request.path, request.operation) ||
          mayYieldChanges(request.path.init, request.operation))

      // With nothing to expect, the parent is released at once and the actor keeps monitoring.
      if (relevantRequestsCount == 0) {
        parent.tell(Done, self)
      } else {
        resetTimeout()
        become(awaitingChangesFor(relevantRequestsCount) orElse terminated)
      }
  }

  private[this] def awaitingChangesFor(pathCount: Int, waitingForInitialChanges: Boolean = false): Receive = locally {
    {
      case SingleChanged(change: Changed[_], origin) =>
        // A single change for a path already held in a pending batch response is deferred, so the
        // subscriber gets it after the batch message, never before.
        if (pendingChangedMultiples.exists(_.path == change.path) && isValidChange(origin, change.path)) {
          pendingChanges ::= change -> origin
        } else if (!waitingForInitialChanges) {
          // if expecting BatchChanged we must ignore initial changes.
          // Received here might be late arriving changes from a previous Set operation
          sendSingleChange(change, origin)
        }
      case PathNotFound(path, lastFound, _) =>
        resetTimeout()
        activeSubscriptions.get(path).foreach { subscription =>
          // The response is rebuilt with the stored subscription so the reply carries the
          // subscribed operation.
          processSubscriptionResponse(pathCount, Some(PathNotFound(path, lastFound, subscription)))
        }
      case BatchChanged(change, origin) =>
        resetTimeout()
        // Batches without any old state are initial snapshots, so the origin is dropped and the
        // own-change filter never hides them from the subscriber.
        processSubscriptionResponse(pathCount, change, if (change.exists(_.oldState.nonEmpty)) origin else ActorRef.noSender)
      case CancelWaiting =>
        logger.error(s"TIMEOUT! Was expecting $pathCount more batch determined changes but got none within " + ResponseTimeout)
        flushChangesAndGotoMonitoring()
    }
  }

  private[this] def terminated: Receive = {
    case SubscriptionTerminated(path) => {
      // The subscriber is told only about paths that were still active here.
      activeSubscriptions.get(path).foreach { subs =>
        subscriber.tell(SubscriptionTerminated(path), self)
      }
      activeSubscriptions.-=(path)
      if (activeSubscriptions.isEmpty) {
        stop(self)
      }
    }
    case Terminated(`subscriber`) =>
      activeSubscriptions.keys.foreach { path =>
        // The subscriber is gone, so every remaining path is unsubscribed with the default system
        // session.
        informationModelRoot.tell(AddressedV2(path, SessionData.defaultSystem, Unsubscribe), self)
      }
      activeSubscriptions.clear()
      stop(self)
  }

  @inline private[this] def isValidChange(origin: ActorRef, subscriptionProperties: SubscriptionProperties): Boolean = {
    origin != subscriber || subscriptionProperties.includeOwnChanges
  }

  @inline private[this] def isValidChange(origin: ActorRef, path: Path): Boolean = {
    activeSubscriptions.get(path).exists(subscription => isValidChange(origin, subscription.properties))
  }

  @inline private[this] def sendSingleChange(singleChange: Changed[_], origin: ActorRef): Unit = {
    activeSubscriptions.get(singleChange.path).foreach { subscription =>
      if (isValidChange(origin, subscription.properties)) {
        subscriber.tell(ChangedMultiple(Seq(singleChange)), self)
      }
    }
  }

  /**
   * Merges changes to the DV if a change of a element is processed after the change of the DV itself
   * Then the element change may be discarded since it replaces the DV change
   */
  private[this] def mergeDomainVersionChanges(responses: Seq[Response]): Seq[Response] = {
    responses.groupBy(_.path)
      .values
      .flatMap { seq =>
        if (seq.exists{_.path.last == BaseElements.DomainVersionElement}) {
          seq.foldLeft(Vector.empty[Response]) {
            // Consecutive changes of one path that both carry an old state collapse into one, e.g.
            // 1→2 followed by 2→3 becomes 1→3.
            case (init :+ (prev :Changed[_]), next :Changed[_])  if prev.oldState.isDefined && next.oldState.isDefined => init :+ Changed(prev.path, prev.oldState, next.newState)
            // The first response of a group, or any that cannot merge, is kept as it is.
            case (Vector(), next: Response)  =>  Vector(next)
            case (result, next: Response)  => result :+ next
          }
        } else {
          seq
        }
      }(collection.breakOut)
  }

  private[this] def processSubscriptionResponse(pathCount: Int, response: Option[Response], origin: ActorRef = Actor.noSender): Unit = {
    // Every batch or PathNotFound response accounts for exactly one expected path.
    val remaining = pathCount - 1
    logger.debug(s"processSubscriptionResponse; response= $response; origin= $origin")
    if (response.exists(resp => isValidChange(origin, resp.path))) {
      logger.debug(s"is valid change ... add to $pendingChangedMultiples")
      // Responses are prepended and reversed again when flushed, which restores arrival order.
      pendingChangedMultiples = response.toList ++: pendingChangedMultiples // prepend for reversed order
    }
    logger.debug(s"Pending CMs: $pendingChangedMultiples")
    logger.debug(s"Remaining: $remaining")
    if (remaining == 0) {
      batchChangeTimeout.foreach(_.cancel())
      flushChangesAndGotoMonitoring()
    } else {
      become(awaitingChangesFor(remaining) orElse terminated)
    }
  }

  private[this] def flushChangesAndGotoMonitoring(): Unit = {

    val pendingCms: Seq[Response] = {
      val cm = pendingChangedMultiples.reverse
      if (cm.exists(_.path.last == BaseElements.DomainVersionElement)) {
        mergeDomainVersionChanges(cm)
      } else {
        cm
      }

    }

    if (pendingCms.nonEmpty) {
      subscriber.tell(multiple.responseMessage(pendingCms), self)
    }
    // Cleared before the deferred single changes are sent, so the next batch round starts empty.
    pendingChangedMultiples = Nil
    // pending changes are already filtered for validity
    pendingChanges.reverse.foreach {
      case (change, origin) => sendSingleChange(change, origin)
    }
    pendingChanges = Nil
    parent.tell(Done, self)
    become(monitoring orElse terminated)
  }

  private[this] def unsubscribe(path: Path, sessionData: SessionData): Unit = {
    if (activeSubscriptions.isDefinedAt(path)) {
      // The guard in monitoring ensures the sender here is the subscriber.
      informationModelRoot.tell(AddressedV2(path, sessionData, BatchUnsubscribe(sender)), self)
      activeSubscriptions -= path
      if (activeSubscriptions.isEmpty) {
        stop(self)
      }

    }
  }

}

object SubscribeMultipleActor {

  private case object CancelWaiting
}
