/*
 * Defines an immutable domain as a case class holding a description, its child definitions and a
 * pattern type, plus an implicit factory provider for its item actors. Construction rejects any
 * child the pattern type deems invalid.
 */
package com.renvaro.controller.common.informationmodel.structure.definition.immutable

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.{ PatternType, UnspecificPattern }
import com.renvaro.controller.common.informationmodel.structure.definition.{ AbstractDomainDefinition, ChildDefinition, ItemDefinitionBase }

/**
 * The implicit provider sits in a second parameter list, so case-class equals, hashCode and
 * unapply consider only description, children and patternType.
 */
case class DomainDefinition(val description: String,
                            val children: Seq[ChildDefinition] = Seq.empty[ChildDefinition],
                            val patternType: PatternType = UnspecificPattern)(implicit val itemActorFactoryProvider: ItemActorFactoryProvider[DomainDefinition])
    extends AbstractDomainDefinition with ItemDefinitionBase[DomainDefinition] {
  // Throws IllegalArgumentException from the constructor, including from copy, when any child
  // fails the check; an empty children list always passes.
  require(!children.exists(patternType.isInvalidChild),
    s"All children MUST be valid for this domains pattern type: ${patternType}")

  override protected def toStringPrefix = "immutable Domain"
}
