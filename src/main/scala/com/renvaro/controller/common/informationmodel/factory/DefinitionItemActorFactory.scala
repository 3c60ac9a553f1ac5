/*
 * Lets a self-typed item definition build actor Props by passing itself to its provider and asking
 * the factory it gets back for Props at a canonical path.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.structure.Path
import akka.actor.Props
import com.renvaro.controller.common.informationmodel.structure.definition.ItemDefinitionBase

trait DefinitionItemActorFactory[A <: ItemDefinitionBase[A]] extends ItemActorFactory { this: A =>

  def itemActorFactoryProvider: ItemActorFactoryProvider[A]

  def makeProps(canonicalPath: Path): Props = {
    itemActorFactoryProvider(this).makeProps(canonicalPath)
  }
}
