/*
 * Defines a serializable case object extension pattern, typed with Nothing and named by a cloud
 * class string.
 */
package com.renvaro.controller.common.informationmodel.patterns.cloud

import com.renvaro.controller.common.informationmodel.patterns.ExtensionPatternType
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.utils.types.ProperSerializable

case object CloudExtensionPattern extends ExtensionPatternType[Nothing]("com.renvaro.controller.cloud.Cloud") with ProperSerializable {
  /**
   * Returns false for every child definition, so this pattern rejects no child.
   */
  def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean = false
}
