/*
 * Mixin that lets BpcExtensionPatternType subclasses accept every child, because its final check
 * always answers false.
 */
package com.valsavel.bpc.patterns

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition

trait AllChildrenAreValid {
  self: BpcExtensionPatternType =>

  protected final def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean = false
}
