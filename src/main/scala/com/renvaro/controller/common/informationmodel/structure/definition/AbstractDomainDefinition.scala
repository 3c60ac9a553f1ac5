/*
 * Base for pattern-typed definitions that own named child definitions; subclasses supply the
 * children and a prefix that toString wraps into a summary.
 */
package com.renvaro.controller.common.informationmodel.structure.definition

import com.renvaro.controller.common.informationmodel.structure.ChildReference

abstract class AbstractDomainDefinition extends DefinitionWithPatternType {
  def children: Seq[ChildDefinition]

  def childrenNames: Seq[ChildReference] =
    children map { case ChildDefinition(name, _) ⇒ name }

  protected def toStringPrefix: String

  /**
   * An empty children list prints "without children" instead of an empty name list.
   */
  override def toString: String =
    "{a " + toStringPrefix + " " +
      (if (children.isEmpty) "without children"
      else s"with children (${childrenNames});") +
      " }"
}
