/*
 * Runs subscription and operation batches one at a time. When open, it forwards unsubscribes to
 * every live subscription actor. For each subscribe or disassembling batch, it tells the existing
 * subscription actors to Expect the batch's targets and starts a child actor for the batch. It
 * then stays busy until each awaited actor replies Done, stashing other messages and replaying
 * them once it is open again.
 */
package com.renvaro.controller.common.informationmodel.batch

import akka.actor._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.akka.AkkaLogging

import scala.collection.mutable
import scala.concurrent.duration._

class OperationBatchDispatcher extends Actor with Stash with AkkaLogging {

  private[this] val allSubscriptionActors = mutable.Set.empty[ActorRef]
  /**
   * Maps each subscribed target path to the subscription actors created for it; bindings are added
   * in processSubscription and dropped on Terminated.
   */
  private[this] val actorsByPath: mutable.MultiMap[Path, ActorRef] = new mutable.HashMap[Path, mutable.Set[ActorRef]] with mutable.MultiMap[Path, ActorRef]

  /**
   * terminated comes first so Terminated is handled in every state, instead of being stashed by
   * busy's catch-all case.
   */
  override def receive: Receive = terminated orElse open

  private[this] def terminated: Receive = {
    case Terminated(deceased) =>
      allSubscriptionActors -= deceased
      actorsByPath.keys foreach { key =>
        actorsByPath.removeBinding(key, deceased)
      }
  }

  private[this] def open: Receive = {
    // forward keeps the original sender, and unsubscribing does not enter the busy state.
    case multiple: UnsubscribeMultiple =>
      logger.debug(s"processing unsubscribe multiple $multiple")
      allSubscriptionActors foreach {
        _ forward multiple
      }

    case multiple: SubscribeMultiple =>
      logger.debug(s"processing subscribe multiple $multiple")
      allSubscriptionActors foreach {
        _ ! Expect(multiple.targets)
      }
      processSubscription(sender(), multiple)
      // The set is read after processSubscription, so the new actor's Done is awaited along with
      // the Done of each actor told to Expect.
      context.become(terminated orElse busy(allSubscriptionActors.toSet))

    case multiple: DisassemblingMultiple[_, _, _] =>
      logger.debug(s"processing operation batch $multiple")
      val targets = multiple.targets
      val origin = sender()
      allSubscriptionActors.foreach {
        _ ! Expect(targets)
      }
      // The processor is neither watched nor added to allSubscriptionActors; it counts only in the
      // awaited set, so with two subscription actors busy waits for three Dones.
      val processor = context.actorOf(Props(new BatchProcessorActor(context.parent, origin, multiple)))
      context.become(terminated orElse busy(allSubscriptionActors.toSet + processor))
  }

  // Waits for one Done from each given actor, stashing everything else until then. A further Done
  // from an actor, such as the one a subscription actor sends when it stops, is not counted.
  private[this] def busy(awaited: Set[ActorRef]): Receive = {
    case Done =>
      // With awaited {a, b}, a Done from a leaves {b}; a Done from an actor not in the set changes
      // nothing.
      val stillWaiting = awaited - sender()
      if (stillWaiting.isEmpty) {
        logger.debug("unstashing all pending operations")
        unstashAll()
        context.become(terminated orElse open)
      } else {
        logger.debug(s"still waiting for ${stillWaiting.size} processors")
        context.become(terminated orElse busy(stillWaiting))
      }
    case waitingForProcessors =>
      logger.debug(s"stashing operation batch $waitingForProcessors")
      stash()
  }

  private[this] def processSubscription(subscriber: ActorRef, multiple: SubscribeMultiple): Unit = {
    val smActor = context.actorOf(Props(new SubscribeMultipleActor(context.parent, subscriber, multiple)))
    context.watch(smActor)
    allSubscriptionActors += smActor
    multiple.targets foreach { addressed =>
      actorsByPath.addBinding(addressed.path, smActor)
    }
  }
}

object OperationBatchDispatcher {

  def props = Props(new OperationBatchDispatcher)

  val ActorName = "OperationBatchDispatcher"

  /**
   * True when the actor was created directly under an actor named ActorName.
   */
  def isParentOf(actor: ActorRef): Boolean = actor.path.parent.name == ActorName

  private[batch] val ResponseTimeout = 30.seconds
}
