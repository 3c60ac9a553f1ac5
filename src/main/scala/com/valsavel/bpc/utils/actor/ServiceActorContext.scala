/*
 * Pairs an actor factory with a service actor and builds the ActorPath of a named child under that
 * service's path, without looking the child up.
 */
package com.valsavel.bpc.utils.actor

import akka.actor.{ActorPath, ActorRef, ActorRefFactory}

case class ServiceActorContext(actorRefFactory: ActorRefFactory, service: ActorRef) {
  def resolve(childName: String): ActorPath = service.path / childName
}
