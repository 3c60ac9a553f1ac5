/*
 * Turns a two-argument makeProps into an ItemActorFactory by fixing the definition, leaving only
 * the path open.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.structure.Path
import akka.pattern.ask
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import ItemActorFactoryProvider._

abstract class SimpleItemActorFactoryProvider[A] extends ItemActorFactoryProvider[A] {

  def makeProps(definition: A, path: Path): akka.actor.Props

  def apply(definition: A): ItemActorFactory = new ItemActorFactory {

    override def makeProps(path: Path) = {
      // The qualified this reaches the provider's method, not the anonymous factory's own
      // makeProps of the same name.
      SimpleItemActorFactoryProvider.this.makeProps(definition, path)
    }
  }
}
