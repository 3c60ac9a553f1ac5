/*
 * Builds a variable actor from a VariableDefinition, taking its metadata, initial value and value
 * type from it. The actor's own receive is chained with the receive of a NoChildrenMutability.
 */
package com.renvaro.controller.common.informationmodel.implementation

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.structure.definition.VariableDefinition

/**
 * The default implementation of a [[VariableActor]]. The children mutability is switched off.
 */
class DefaultVariableActor[T](variableDefinition: VariableDefinition[T], canonicalPath: CanonicalPath)
  extends VariableActor[T](canonicalPath, variableDefinition.metadata, variableDefinition.value)(variableDefinition.metadata.valueType)
  with NoChildrenMutabilityComponent {

  val childrenMutability = new NoChildrenMutability

  /**
   * VariableActor's cases are tried first; only messages it leaves unhandled reach the create and
   * destroy cases of the children mutability.
   */
  override def receive: Receive = super[VariableActor].receive orElse childrenMutability.receive
}
