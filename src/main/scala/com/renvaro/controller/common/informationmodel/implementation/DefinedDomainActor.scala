/*
 * Domain actor whose description and children come from an AbstractDomainDefinition given at
 * construction. The self-type requires a children mutability and a children delegation component
 * to be mixed in. makeChildren yields one (name, ActorRef) pair per child definition, in
 * definition order.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.patterns.{UnspecificPattern, PatternType}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.{AbstractDomainDefinition, ChildDefinition}

/**
 * A concrete implementation of a domain actor, where the description, children, etc. is passed in as a constructor parameter.
 */
abstract class DefinedDomainActor(val canonicalPath: CanonicalPath, domainDefinition: AbstractDomainDefinition, val patternType: PatternType = UnspecificPattern) extends DomainActor {
  self: ChildrenMutabilityComponent with ChildrenDelegationComponent ⇒
  val description: String = domainDefinition.description

  protected def makeChildren: Seq[(ChildReference, ActorRef)] =
    for (ChildDefinition(name, item) <- domainDefinition.children) yield {
      // Each child's canonical path is this actor's path extended by its name; item is applied to
      // that path and then to this actor's context.
      val child: ActorRef = item(canonicalPath / name)(context)
      name -> child
    }

}
