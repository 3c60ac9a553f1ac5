/*
 * Routes the information model's incoming messages by type, trying the partial functions in the
 * order chained in `receive`. Lifecycle messages go to a child init actor, and event and
 * subscription messages go to the event log actor. Addressed operations have their path
 * canonicalized and go to the root actor, unless the path would leave the root.
 * `DisassemblingMultiple` batches go to a child batch dispatcher. Every route except lifecycle
 * uses `forward`, so the original sender receives the replies directly.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.{Actor, ActorRef, ActorRefFactory, Props}
import com.renvaro.controller.common.informationmodel.batch.OperationBatchDispatcher
import com.renvaro.controller.common.informationmodel.events.observable.ObservableMessageForEvents
import com.renvaro.controller.common.informationmodel.events.{EventLogMessage, Event}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.LifeCycleMessage
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.definition.AbstractDomainDefinition
import com.renvaro.controller.common.informationmodel.structure.{Path, ParentReference}
import com.renvaro.controller.utils.akka.AkkaLogging

class RootDispatcher(definition:AbstractDomainDefinition, eventLogActor:ActorRef, initActorProps:Props) extends Actor with AkkaLogging {

  /**
   * The root target is looked up once, at construction, by applying the definition to the empty
   * path.
   */
  val rootActor = definition(Path.empty)
  private[this] val initActor = context.actorOf(initActorProps)
  private[this] val batchDispatcher = context.actorOf(OperationBatchDispatcher.props, OperationBatchDispatcher.ActorName)

  override def receive: Receive =
    initForwarding orElse
    eventForwarding orElse
      defaultOperationForwarding orElse
      batchOperationHandling

  // a canonicalized path that still starts with a parent reference points above the root
  private[this] def isAboveRoot(canonicalizedMsg: AddressedV2[Operation]) =
    // `lengthCompare(1) >= 0` checks the path is non-empty before `elements(0)` is read, so an
    // empty path counts as not above the root.
    canonicalizedMsg.path.elements.lengthCompare(1) >= 0 && canonicalizedMsg.path.elements(0) == ParentReference
  private [this] def logInvalidPath(msg: AddressedV2[Operation]): Unit = {
    // The reply reports a single parent reference as not found, relative to the empty path, and
    // goes to the original sender before the error is logged.
    val response = PathNotFound.unwrapped(Path(ParentReference), Path.empty, msg.operation)
    sender() ! response
    logger.error(s"Invalid path in message $msg from ${sender()} results in response $response")
  }
  private[this] def canonicalize(msg: AddressedV2[Operation]): AddressedV2[Operation] =
    AddressedV2(msg.path.canonicalized, msg.sessionData, msg.operation)

  private [this] def initForwarding: Receive = {
    // Uses `!` rather than `forward`, so the init actor sees this dispatcher as the sender.
    case life:LifeCycleMessage => initActor ! life
  }

  private [this] def eventForwarding: Receive = {
    case b:Event => eventLogActor.forward(b)
    case b:EventLogMessage => eventLogActor.forward(b)
    case b:ObservableMessageForEvents => eventLogActor.forward(b)
    case b:com.renvaro.controller.common.informationmodel.events.subscription.Message => eventLogActor.forward(b)
  }

  private [this] def defaultOperationForwarding : Receive = {
    // `Operation` is erased at runtime, so this pattern accepts any `AddressedV2`, whatever its
    // type argument.
    case b:AddressedV2[Operation] =>
        val canonicalizedMsg = canonicalize(b)
        if (isAboveRoot(canonicalizedMsg)) {
          logInvalidPath(canonicalizedMsg)
        } else {
          rootActor.forward(canonicalizedMsg)
        }
  }

  private [this] def batchOperationHandling : Receive = {
    case b:DisassemblingMultiple[_, _, _] => batchDispatcher.forward(b);
  }

}

object RootDispatcher {
  def apply(definition:AbstractDomainDefinition, eventLogActor:ActorRef, initActorProps:Props)(implicit actorRefFactory:ActorRefFactory) =
    // The actor is created in the implicit factory, which may be the actor system or another
    // actor's context.
    actorRefFactory.actorOf(props(definition, eventLogActor, initActorProps))
  def props(definition:AbstractDomainDefinition, eventLogActor:ActorRef, initActorProps:Props) =
    Props(new RootDispatcher(definition, eventLogActor, initActorProps))
}
