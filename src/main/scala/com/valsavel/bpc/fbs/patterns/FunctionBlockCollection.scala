/*
 * Declares the FunctionBlockCollection extension pattern type, which treats no child definition as
 * invalid because its check always returns false.
 */
package com.valsavel.bpc.fbs.patterns

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.valsavel.bpc.patterns.BpcExtensionPatternType

case object FunctionBlockCollection extends BpcExtensionPatternType("FunctionBlockCollection") {
  override protected[this] def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean = false
}
