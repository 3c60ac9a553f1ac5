/*
 * Provides a children-mutability strategy for item actors whose children are fixed. Each create or
 * destroy request is refused by replying ChildrenImmutable with this actor's path and the
 * requested child name.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.structure.definition.ItemDefinition
import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel
import informationmodel.messages._
import informationmodel.structure.ChildReference

trait NoChildrenMutabilityComponent extends ChildrenMutabilityComponent {
  // The self-type supplies sender and canonicalPath from the enclosing ItemActor.
  this: ItemActor ⇒

  class NoChildrenMutability extends ChildrenMutability {

    def createChild(
      childName: ChildReference,
      itemDefinition: ItemDefinition,
      isPartOfBatch: Boolean,
      origin: ActorRef,
      sessionData: SessionData
    ): Unit = {
      sender ! ChildrenImmutable(canonicalPath, childName)
    }

    def destroyChild(
      childName: ChildReference,
      isPartOfBatch: Boolean,
      origin: ActorRef,
      sessionData: SessionData
    ): Unit = {
      sender ! ChildrenImmutable(canonicalPath, childName)
    }
  }

}
