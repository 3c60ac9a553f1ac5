/*
 * Pairs a backup header with a snapshot tree of item nodes and can relocate that tree under a
 * different root path. possiblyMovedSnapshot compares the snapshot root's path with the requested
 * root. When they differ, RichItemNode.replace walks the tree recursively, rewriting each node's
 * path through RichPath.replacePrefix.
 */
package com.valsavel.bpc.persistence.api

import com.renvaro.controller.common.informationmodel.structure._
import com.valsavel.bpc.persistence.api.IimBackup._

import scala.annotation.tailrec

case class IimBackup(header: Header, snapshot: ItemNode) {

  def possiblyMovedSnapshot(rootPath: CanonicalPath): ItemNode = {
    snapshot match {
      // Relocation happens only when the root is a complete domain node whose path differs;
      // otherwise the snapshot is returned as is.
      case n: CompleteDomainNode if rootPath != n.path => snapshot.replace(n.path, rootPath)
      case _                                           => snapshot
    }
  }
}

object IimBackup {

  private[api] implicit class RichPath(private val path: CanonicalPath) extends AnyVal {
    def replacePrefix(oldSubPath: CanonicalPath, newSubPath: CanonicalPath): CanonicalPath = {
      // Walks backwards through the path, collecting the suffix, until the remaining
      // leading part matches oldSubPath, which is then swapped for newSubPath.
      @tailrec
      def innerReplacePath(elements: Seq[PathElement], accSuffix: Seq[PathElement]): Seq[PathElement] = {
        elements match {
          // If no leading part matched, the collected suffix is the whole original path, so the
          // path is unchanged.
          case Seq()                       => accSuffix
          case oldSubPath.elements         => newSubPath.elements ++ accSuffix
          // For example, path a/b/c with old a and new x recurses once to a/b, whose init a
          // matches, giving x/b/c.
          case oldSubPath.elements :+ last => (newSubPath.elements :+ last) ++ accSuffix
          case init :+ last                => innerReplacePath(init, last +: accSuffix)
        }
      }
      // The rebuilt element list is wrapped as a new Path and canonicalized again.
      new Path(innerReplacePath(path.elements, Seq.empty): _*).canonicalized
    }
  }

  private[api] implicit class RichItemNode(private val node: ItemNode) extends AnyVal {
    def replace(oldPrefix: CanonicalPath, newPrefix: CanonicalPath): ItemNode = {
      def innerReplaceNode(itemNode: ItemNode): ItemNode = {
        itemNode match {
          case n: CompleteDomainNode =>
            val newPath = n.path.replacePrefix(oldPrefix, newPrefix)
            // Children are rewritten depth-first, so every descendant receives the new prefix.
            val newChildren = n.children.map(innerReplaceNode)
            n.copy(path = newPath, children = newChildren)
          case n: VariableNode[_] =>
            n.copy(path = n.path.replacePrefix(oldPrefix, newPrefix))
          case _: ShallowDomainNode => ???
        }
      }
      innerReplaceNode(node)
    }
  }
}
