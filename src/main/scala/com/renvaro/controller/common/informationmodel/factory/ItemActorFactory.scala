/*
 * Spawns an item's actor under the given factory, taking Props from makeProps and the actor's name
 * from the path's last element.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.structure.Path
import akka.actor.Props
import akka.actor.ActorRefFactory
import akka.actor.ActorRef
import scala.concurrent.ExecutionContext.Implicits.global
import ItemActorFactoryProvider._

trait ItemActorFactory {

  def makeProps(canonicalPath: Path): Props

  def apply(canonicalPath: Path)(implicit actorRefFactory: ActorRefFactory): ActorRef = {

    val props = makeProps(canonicalPath)
    // An empty path has no last element, so the root gets a fixed name.
    if (canonicalPath.isEmpty)
      actorRefFactory.actorOf(props, "InformationModelRoot")
    else
      actorRefFactory.actorOf(props, canonicalPath.last.toString)
  }
}
