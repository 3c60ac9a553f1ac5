/*
 * Builds the programming element's child definition: UnitElements.ProgrammingElement paired with
 * an immutable domain that uses ProgrammingPattern and the immutable domain actor factory
 * provider.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.ProgrammingPattern
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.constants.UnitElements

trait ProgrammingDomainDefinition {
  /**
   * Without arguments the domain gets one ActiveProgramDomainDefinitionEAI child; an explicit
   * empty Seq gives a domain with no children.
   */
  def apply(children: Seq[ChildDefinition] = Seq(ActiveProgramDomainDefinitionEAI())): ChildDefinition =
    UnitElements.ProgrammingElement -> DomainDefinition("Domain regarding programming of this unit.",
      children,
      ProgrammingPattern)(
      ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)

}

/**
 * Lets callers write ProgrammingDomainDefinition() without mixing in the trait.
 */
object ProgrammingDomainDefinition extends ProgrammingDomainDefinition
