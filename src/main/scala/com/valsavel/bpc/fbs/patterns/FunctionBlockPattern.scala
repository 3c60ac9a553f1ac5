/*
 * Declares the FunctionBlockPattern extension pattern type; its invalid-child check always returns
 * false, so no child definition is treated as invalid.
 */
package com.valsavel.bpc.fbs.patterns

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.valsavel.bpc.patterns.BpcExtensionPatternType

case object FunctionBlockPattern extends BpcExtensionPatternType("FunctionBlockPattern") {
  override protected[this] def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean = false
}
