/*
 * An actor for a domain whose children are built once, at construction, from its definition.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef

import com.renvaro.controller.common.informationmodel.patterns.{UnspecificPattern, PatternType}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.utils.collection.immutable.FifoMap

class ImmutableDomainActor(domainDefinition: DomainDefinition,
                            canonicalPath: CanonicalPath,
                            patternType: PatternType = UnspecificPattern)
  extends DefinedDomainActor(canonicalPath,domainDefinition,patternType )
  with NoChildrenMutabilityComponent
  with DefaultChildrenDelegationComponent {

  import domainDefinition._
  /**
   * makeChildren comes from the import of domainDefinition's members; since this is a val, the
   * same child map is used for the actor's whole life.
   */
  val children:Map[ChildReference,ActorRef] = FifoMap(makeChildren: _*)
  val childrenMutability = new NoChildrenMutability()
  val delegator: ChildrenDelegation = new DefaultChildrenDelegation()

}
