/*
 * A domain item actor: it holds no value of its own, owns named child actors and answers Browse
 * with its description, child names and pattern type. Its receive chains handlers in a fixed order
 * (child mutation, domain messages, delegation to children, then the parent actor), so the first
 * handler that matches a message wins.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.messages._
import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.structure.ChildReference

abstract class DomainActor extends ItemActor  {
  this: ChildrenMutabilityComponent with ChildrenDelegationComponent =>
  type ContentType = DomainInfo
  def patternType: PatternType
  def childNames: Seq[ChildReference] = children.keys.toSeq

  def children: Map[ChildReference, ActorRef]

  protected def getSubscriptionItem: DomainInfo = DomainInfo(description,childNames,patternType)

  /**
   * lift turns the children map into a total function, giving None for an unknown name instead of
   * throwing.
   */
  def getChildByName(name: ChildReference): Option[ActorRef] = getChild.lift(name)

  def getChild: PartialFunction[ChildReference,ActorRef] = children

  def domainReceive:Receive = {
    case AddressedToMe(Browse) => sender ! BrowseResponse(canonicalPath, DomainInfo(description, childNames, patternType))
    case AddressedToMe(Read | Write(_)) => sender ! ItemHasNoValue(canonicalPath) // this is an object without value
  }

  override def receive: Receive = childrenMutability.receive orElse domainReceive orElse delegator.childrenDelegation orElse super.receive

}
