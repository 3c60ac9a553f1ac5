package com.renvaro.controller.common.informationmodel.structure

import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.messages.VariableInfo

import scala.collection.immutable.Seq

/* A tree-like node in the controller's information model illustrating the model's static structure. */
sealed trait ItemNode {
  def path: CanonicalPath
  def description: String
  /** number of nodes including this node and all its recursive children */
  def size: Int
}

object ItemNode {
  /**
    * Creates a multi-line string representation of the tree for debugging.
    *
    * Example use:
    * treeToString(_.path.canonicalized.toString)(someRootNode)
    */
  def treeToString(prt: ItemNode ⇒ String = _.path.canonicalized.toString,
      indent: String = "", childIndent: String = "  ")(node: ItemNode): String = {
    val str = indent + prt(node) + "\n"

    node match {
      case n: CompleteDomainNode ⇒
        val str1 = indent + childIndent
        // Each level adds childIndent once more, so with the defaults a grandchild's line starts
        // with four spaces.
        str + n.children.map(treeToString(prt, str1, childIndent)).mkString
      case _ ⇒ str
    }
  }

  def depthFirstTraverse(itemNode: ItemNode): Iterator[VariableNode[_]] = {
    itemNode match {
      // Only variable leaves are yielded, in child order. Domain nodes themselves never appear,
      // and children are only visited as the iterator is consumed.
      case x: CompleteDomainNode ⇒ x.children.iterator.flatMap(ItemNode.depthFirstTraverse)
      // A shallow node carries no children, so its subtree adds nothing here.
      case x: ShallowDomainNode ⇒ Iterator.empty
      case x: VariableNode[_] ⇒ Iterator.single(x)
    }
  }
}

sealed trait DomainNode extends ItemNode {
  def patternType: PatternType
}

/**
 * size is computed once per node on first use. A node with two variable children has size 3.
 */
final case class CompleteDomainNode(patternType: PatternType,
                                    path: CanonicalPath,
                                    description: String,
                                    children: Seq[ItemNode]) extends DomainNode {
  /** This node and all its children, recursively. */
  lazy val size: Int = 1 + children.view.map(_.size).sum
}

/** Represents a domain node without its children. */
final case class ShallowDomainNode(patternType: PatternType,
                                   path: CanonicalPath,
                                   description: String) extends DomainNode {
  /**
   * Counts only itself, because its children are not held.
   */
  def size = 1
}

final case class VariableNode[A](path: CanonicalPath,
                                 variableInfo: VariableInfo[A]) extends ItemNode {
  def description: String = variableInfo.metadata.description
  def size = 1
}
