package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.{ ActorRef, Actor }
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.ItemDefinition

/**
 * Helper to allow for composition of different mutability rules for children in subclasses of [[DomainActor]]
 */
trait ChildrenMutabilityComponent {
  // The self-type lets `receive` below call `sender()`, which only an actor has.
  self: Actor ⇒

  /**
   * Defines the children mutability for subclasses.
   */
  def childrenMutability: ChildrenMutability

  /**
   * Trait that enables subclasses of [[DomainActor]] to define the mutability of children.
   */
  trait ChildrenMutability {

    /**
     * Rules for the creation of a child. Depending on `isPartOfBatch`, `origin` needs to respond differently.
     * @param childName The ChildReference the child should get.
     * @param itemDefinition The [[ItemDefinition]] of the child to be created.
     * @param isPartOfBatch Set if this is part of a larger batch to create multiple children.
     * @param origin The origin of the message generating the `createChild` call.
     * @param sessionData The session data of the message generating the `createChild` call.
     */
    def createChild(childName: ChildReference, itemDefinition: ItemDefinition, isPartOfBatch: Boolean, origin: ActorRef, sessionData: SessionData): Unit
    /**
     * Rules for the destruction of a child. Depending on `isPartOfBatch`, `origin` needs to respond differently.
     * @param childName The ChildReference of the child that should be destroyed
     * @param isPartOfBatch Set if this is part of a larger batch to destroy multiple children.
     * @param origin The origin of the message generating the `destroyChild` call
     * @param sessionData The session data of the message generating the `destroyChild` call.
     */
    def destroyChild(childName: ChildReference, isPartOfBatch: Boolean, origin: ActorRef, sessionData: SessionData): Unit

    /**
     * Calls go through the outer `childrenMutability`, so the rules the actor exposes are applied.
     * Messages matched by no case are left for a later `orElse` handler.
     */
    def receive: PartialFunction[Any, Unit] = {
      // In a batch, `origin` comes from the message rather than `sender()`, so replies reach the
      // batch's originator and not the actor relaying it.
      case msg @ AddressedToMe(BatchCreate(Create(name, definition), origin)) ⇒
        childrenMutability.createChild(name, definition, isPartOfBatch = true, origin, msg.sessionData)

      case msg @ AddressedToMe(Create(name, definition)) ⇒
        childrenMutability.createChild(name, definition, isPartOfBatch = false, origin = sender(), msg.sessionData)

      // This matches only a path of exactly one `ChildReference`: a destroy addressed to this
      // actor that names its direct child.
      case AddressedV2(Path(child: ChildReference), sessionData, BatchDestroy(origin)) ⇒
        childrenMutability.destroyChild(child, isPartOfBatch = true, origin, sessionData)

      // A single destroy replies to the sender.
      case AddressedV2(Path(child: ChildReference), sessionData, Destroy) ⇒
        childrenMutability.destroyChild(child, isPartOfBatch = false, origin = sender(), sessionData)
    }
  }

}
