/*
 * Creates one child actor per named Props and waits until every child has sent
 * InternalSyncInitialized, then sends that message once to systemInitActor and ignores everything
 * afterwards. The base receive is empty because preStart switches to the waiting behaviour before
 * any message is handled.
 */
package com.renvaro.controller.common.synchronization

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.InternalSyncInitialized

object InternalSynchManagerActor {
  def props(systemInitActor: ActorRef, propsByName: Map[String, Props]) =
    Props(new InternalSynchManagerActor(systemInitActor, propsByName))
}
class InternalSynchManagerActor private(systemInitActor: ActorRef, propsByName: Map[String, Props]) extends Actor {
  override def preStart(): Unit = {
    val synchActors: Set[ActorRef] = propsByName.map(kv => {
      val (name, props) = kv
      // breakOut builds the Set directly from the map; names are unique map keys, so each child is
      // a separate element.
      context.actorOf(props, name) })(collection.breakOut)
    context.become(waitingFor(synchActors))
  }
  def receive: Receive = Map.empty
  // Reports to the system init actor once every child has signalled its initialization
  private[this] def waitingFor(uninitialized: Set[ActorRef]): Receive = {
    case InternalSyncInitialized =>
      // A repeated message or one from an unknown sender leaves the set unchanged, so it never
      // shortens the wait.
      val remaining = uninitialized - sender()
      if (remaining.isEmpty)  {
        systemInitActor ! InternalSyncInitialized
        context.become(idle)
      } else  {
        context.become(waitingFor(remaining))
      }
  }
  private[this] def idle: Receive = Map.empty

}
