/*
 * Lets a domain actor create and destroy its immediate children, and keeps a domain-version
 * variable child in step with each change. A successful create or destroy replies to the sender
 * with the old and new DomainInfo and publishes the new info on the Domain topic. It also sends an
 * Increase addressed to the version child through self. The version child is a variable actor that
 * rejects writes and only accepts increments. For batch changes, the origin is passed along so the
 * increment and the notifications are marked as part of the batch.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.{PoisonPill, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.factory.SimpleItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition._

trait MutableDomainMutabilityComponent extends ChildrenMutabilityComponent {
  this: DomainActor with MutableChildren =>

  import MutableDomainMutabilityComponent._

  class MutableDomainFactory extends ChildrenMutability {

    /**
     * A duplicate name is answered with CreateDuplication, and a name that fails the pattern with
     * InvalidChildPattern; neither changes any state. The child names are captured before addChild
     * so the reply can carry both the old and the new list.
     */
    def createChild(childName: ChildReference, itemDefinition: ItemDefinition, isPartOfBatch: Boolean = false, origin: ActorRef = sender(), sessionData: SessionData) {
      getChildByName(childName) match {
        case Some(_) =>
          sender ! CreateDuplication(canonicalPath / childName)
        case None if (patternType.isInvalidChild(ChildDefinition(childName, itemDefinition))) =>
          sender ! InvalidChildPattern(canonicalPath, childName, itemDefinition, patternType)
        case _ =>
          val item = itemDefinition.apply(canonicalPath / childName)
          val childNamesOld = childNames

          addChild(childName, item)

          increaseDomainVersion(sessionData, isPartOfBatch, origin)

          val oldDom = DomainInfo(description, childNamesOld, patternType)
          val newDom = DomainInfo(description, childNames, patternType)

          sender ! CreateSuccess(canonicalPath, oldDom, newDom)
          onChanged(newDom, Topic.Domain, isPartOfBatch, origin)
      }
    }

    /**
     * The sender is captured up front so that replies inside the for over removeChild's result go
     * to the original requester.
     */
    def destroyChild(childName: ChildReference, isPartOfBatch: Boolean = false, origin: ActorRef = sender(), sessionData: SessionData) {
      val theSender = sender

      getChildByName(childName) match{
        // The domain-version child itself cannot be destroyed; its name falls through to
        // PathNotFound, just like an unknown name.
        case Some(removee) if childName != BaseElements.DomainVersionElement =>
          val childNamesOld = childNames

          for (res <- removeChild(childName)){
            increaseDomainVersion(sessionData, isPartOfBatch, origin)
            val oldDom = DomainInfo(description, childNamesOld, patternType)
            val newDom = DomainInfo(description, childNames, patternType)
            theSender ! DestroySuccess(canonicalPath, oldDom, newDom)
            onChanged(newDom, Topic.Domain, isPartOfBatch, origin)
            // The removed child's actor is stopped only after the reply and the change
            // notification have been sent.
            removee ! PoisonPill
          }
        case _ =>
          theSender ! PathNotFound(canonicalPath / childName, canonicalPath, Destroy)
      }
    }

  }

  /**
   * Builds an increment of 1 tagged with the session's subjectId. In a batch, it is wrapped in
   * BatchIncrease together with the origin.
   */
  private def increaseDomainVersion(sessionData: SessionData, isPartOfBatch: Boolean, origin: ActorRef) {
    val inc = Increase(VariableValue[Int](1).copy(subjectId = sessionData.subjectId))(ValueType.IntValueType)

    if (isPartOfBatch) {
      self ! AddressedV2(BaseElements.DomainVersionElement, sessionData, BatchIncrease(inc, origin))
    } else {
      self ! AddressedV2(BaseElements.DomainVersionElement, sessionData, inc)
    }

  }

  protected val domainVersionActor = DomainVersionDefinition(canonicalPath / BaseElements.DomainVersionElement)

}

private[implementation] class DomainVersionActor(variableDefinition: VariableDefinition[Int], canonicalPath: CanonicalPath)
  extends DefaultVariableActor[Int](variableDefinition, canonicalPath) {

  /**
   * domainVersionReceive is tried first so that writes are intercepted before the default variable
   * handling sees them.
   */
  override def receive: Receive = domainVersionReceive orElse super.receive

  /**
   * For example, version 5 becomes 6, while Int.MaxValue or a non-positive value becomes
   * InitialDomainVersion, which is 1. An increment other than 1 leaves the value unchanged but
   * still triggers a reply and a change notification.
   */
  private[this] def processIncrement(increment: VariableValue[Any], isPartOfBatch: Boolean = false, origin: ActorRef = sender) {
    val domainVersion = value
    if (increment.value == 1) {
      // wraps back to the initial version instead of overflowing
      val newDomainVersion = if (domainVersion.value > 0 && domainVersion.value < Int.MaxValue) {
        domainVersion.value + 1
      } else {
        MutableDomainMutabilityComponent.InitialDomainVersion
      }
      value = VariableValue(newDomainVersion)
    }
    sender ! WriteResponse(canonicalPath, domainVersion, value)
    onChanged(value, Topic.Value, isPartOfBatch, origin)
  }

  protected def domainVersionReceive: Receive = {
    // the domain version can only be incremented, writes are rejected
    case AddressedToMe(_: Write[_] | _: BatchWrite) =>
      sender ! WriteResponse(canonicalPath, value, value, ValidationReport.Rejected)
    case AddressedToMe(BatchIncrease(Increase(increment), origin)) =>
      processIncrement(increment, isPartOfBatch = true, origin)
    case AddressedToMe(Increase(increment)) =>
      processIncrement(increment)
  }

}

object MutableDomainMutabilityComponent{

  val InitialDomainVersion = 1

  case object DomainVersionActorProvider extends SimpleItemActorFactoryProvider[VariableDefinition[Int]] {
    /**
     * Supplies props for DomainVersionActor with the canonicalized path, so this definition spawns
     * the increment-only actor rather than a default variable actor.
     */
    override def makeProps(definition: VariableDefinition[Int], path: Path) = Props(new DomainVersionActor(definition, path.canonicalized))
  }

  /**
   * Every domain's version starts at InitialDomainVersion.
   */
  val DomainVersionDefinition: VariableDefinition[Int] = {
    val metadata = VariableMetadata[Int]("Domain version count. Whenever an immediate child is added to or removed from the enclosing domain, this variable is incremented.")(ValueType.IntValueType)
    VariableDefinition[Int](metadata, VariableValue[Int](InitialDomainVersion))(DomainVersionActorProvider)
  }

}
