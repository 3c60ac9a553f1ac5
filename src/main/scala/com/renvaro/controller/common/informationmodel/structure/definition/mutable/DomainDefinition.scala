/*
 * Mirrors the immutable domain definition field for field and check for check. Only its package
 * and text prefix differ, and it also takes its item-actor factory provider implicitly.
 */
package com.renvaro.controller.common.informationmodel.structure.definition.mutable

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.{ PatternType, UnspecificPattern }
import com.renvaro.controller.common.informationmodel.structure.definition.{ ChildDefinition, AbstractDomainDefinition, ItemDefinitionBase }

/**
 * As a case class, copy re-runs the child check below and resolves the implicit provider again
 * from the caller's scope.
 */
case class DomainDefinition(val description: String,
                            val children: Seq[ChildDefinition] = Seq.empty[ChildDefinition],
                            val patternType: PatternType = UnspecificPattern)(implicit val itemActorFactoryProvider: ItemActorFactoryProvider[DomainDefinition])
    extends AbstractDomainDefinition with ItemDefinitionBase[DomainDefinition] {
  // For example, a single child that patternType.isInvalidChild flags makes construction fail with
  // this message naming the pattern type.
  require(!children.exists(patternType.isInvalidChild),
    s"All children MUST be valid for this domains pattern type: ${patternType}")

  /**
   * Labels this variant "mutable Domain", against "immutable Domain" in the sibling class.
   */
  override protected def toStringPrefix = "mutable Domain"
}
