/*
 * Wraps the active program variables into a single child keyed by
 * ProgrammingElements.ActiveProgramElement, whose DomainDefinition uses ActiveProgramPattern and
 * the immutable domain actor factory provider.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.constants.ProgrammingElements
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.ActiveProgramPattern
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition

trait ActiveProgramDomainDefinitionEAI {
	/**
	 * Callers may pass their own children; the default argument rebuilds all thirteen standard
	 * ones on each call.
	 */
	def apply(children: Seq[ChildDefinition] = ActiveProgramDomainChildren.allActiveProgramDomainChildren): ChildDefinition = {
		ChildDefinition(ProgrammingElements.ActiveProgramElement,
			DomainDefinition(
				description = "Information about the currently active program of the unit.",
				children = children,
				patternType = ActiveProgramPattern
			)(ImmutableDomainActorFactoryProvider))
	}
}

/**
 * Extending the trait lets callers write ActiveProgramDomainDefinitionEAI() directly.
 */
object ActiveProgramDomainDefinitionEAI extends ActiveProgramDomainDefinitionEAI
