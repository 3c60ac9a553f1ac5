/*
 * Defines a domain actor whose children live in a mutable collection, filled from makeChildren at
 * construction. A domain version child is appended after the ordinary children, both when they are
 * listed and when they are looked up.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel
import informationmodel.constants.BaseElements._
import informationmodel.structure._
import informationmodel.structure.definition.mutable.DomainDefinition
import informationmodel.patterns._

// DomainActor

class MutableDomainActor(domainDefinition: DomainDefinition, canonicalPath: CanonicalPath, patternType: PatternType = UnspecificPattern)
 extends DefinedDomainActor(
  canonicalPath,
  domainDefinition,
  patternType
) with MutableChildren
with MutableDomainMutabilityComponent
with DefaultChildrenDelegationComponent {

  val childrenMutability = new MutableDomainFactory

  val delegator: ChildrenDelegation = new DefaultChildrenDelegation

  childrenMutable ++= makeChildren

  /**
   * Ordinary children are matched first; only names they do not handle fall through to the version
   * element.
   */
  override def getChild = super[MutableChildren].getChild.orElse {
    case DomainVersionElement =>
      domainVersionActor
  }

  override def childNames = {
    super[MutableChildren].childNames :+ DomainVersionElement
  }

}
