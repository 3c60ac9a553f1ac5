/*
 * Adds a required pattern type to item definitions.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.patterns.PatternType

trait DefinitionWithPatternType extends ItemDefinition {
  def patternType: PatternType
}
