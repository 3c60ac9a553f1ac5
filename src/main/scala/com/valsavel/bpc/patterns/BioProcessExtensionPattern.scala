/*
 * Declares the bio-process extension pattern. Its registered name gets the com.valsavel.bpc.
 * prefix, and it treats no child definition as invalid.
 */
package com.valsavel.bpc.patterns

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition

case object BioProcessExtensionPattern extends BpcExtensionPatternType("BioProcessExtensionPattern"){
    override protected[this] def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean = false
}
