/*
 * Describes data as a tree of access nodes and finds a node by path. Each domain lists children,
 * and each child pairs a unique reference with a lens from the parent's data into its own and the
 * child's access node; values are the leaves and carry variable metadata. `resolve` walks a
 * canonical path down from a root node, composing the children's lenses as it goes. It returns the
 * node it reaches together with one lens from the root data to that node's data, or else the part
 * of the path it could follow.
 */
package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.ResolveResult.CannotResolve
import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue}
import com.renvaro.controller.utils.collection.immutable._
import com.renvaro.controller.utils.types.ADT
import monocle.{Lens, PLens}

import scala.annotation.tailrec

trait IMaccess[Data] extends ADT

object IMaccess {
  /**
   * Example: for path `a/b`, where root child `a` is a domain whose child `b` is a value, the
   * result is `Resolved.Value(id composeLens lensA composeLens lensB, b)`; if `a` has no child
   * `b`, it is `CannotResolve(a)`.
   */
  def resolve[S](path: CanonicalPath, imAccess: IMaccess[S]): ResolveResult = {
    @tailrec
    def rec[Data](traversedPath: Path, remainingSubPath: CanonicalPath, lens: PLens[S, S, Data, Data], imAccess: IMaccess[Data]): ResolveResult = {
      // Reports `traversedPath`, the longest prefix of the requested path that was matched, not
      // the failing element.
      def cannotResolve = CannotResolve(traversedPath)

      remainingSubPath.elements match {
        case Seq() =>
          imAccess match {
            case imAccess: Domain[Data] =>
              ResolveResult.Resolved.Domain(lens, imAccess)
            case imAccess: Value[Data] =>
              ResolveResult.Resolved.Value(lens, imAccess)
          }
        case (childReference: ChildReference) +: _ =>
          imAccess match {
            case imAccess: Domain[Data] =>
              // Children are matched by reference only, so the first child with an equal reference
              // is taken.
              imAccess.children.find { case Domain.Child(ref, _, _) => ref == childReference } match {
                // Binding the child's data type as `c` keeps the recursion typed; the lens and
                // access of one child share that type, so the unchecked match is consistent.
                case Some(child: Domain.Child[Data, c] @unchecked) =>
                  rec[c](
                    traversedPath / child.childReference,
                    remainingSubPath.tail,
                    lens.composeLens(child.lensFromParentToChild),
                    child.access
                  )
                case _ =>
                  cannotResolve
              }
            // A value is a leaf, so any path element left over fails.
            case _: Value[Data] =>
              cannotResolve
          }
        // Any head element that is not a `ChildReference` fails at this point.
        case _ =>
          cannotResolve
      }
    }

    // Starts from the identity lens, so a path with no elements resolves to the given node itself,
    // with a lens that returns the whole data.
    rec(Path.empty, path, Lens.id[S], imAccess)
  }

  trait Domain[Data] extends IMaccess[Data] {
    def patternType: PatternType
    def domainDescription: String
    def children: Seq[Domain.Child[Data, _]]
    override def toString: String = s"Domain($patternType, $domainDescription, ${children.mkString(" ,")})"
  }

  object Domain {
    trait Child[ParentData, ChildData] extends ADT {
      def childReference: ChildReference
      def lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData]
      def access: IMaccess[ChildData]
    }

    object Child {
      def apply[ParentData, ChildData](childReference: ChildReference, lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData], access: IMaccess[ChildData]): Child[ParentData, ChildData] =
        Impl(childReference, lensFromParentToChild, access)

      /**
       * Always returns `Some`, so the pattern `Domain.Child(ref, _, _)` cannot fail to match.
       */
      def unapply[ParentData, ChildData](child: Child[ParentData, ChildData]): Some[(ChildReference, PLens[ParentData, ParentData, ChildData, ChildData], IMaccess[ChildData])] = {
        Some((
          child.childReference,
          child.lensFromParentToChild,
          child.access
        ))
      }

      case class Impl[ParentData, ChildData](
        childReference: ChildReference,
        lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData],
        access: IMaccess[ChildData]
      ) extends Child[ParentData, ChildData]
    }

    def apply[Data](patternType: PatternType, domainDescription: String, children: Seq[Child[Data, _]]): Domain[Data] =
      Impl(patternType, domainDescription, children)

    // This is for pattern matching only.
    def unapply[Data](domain: Domain[Data]): Some[(PatternType, String, Seq[Domain.Child[Data, _]])] =
      Some((domain.patternType, domain.domainDescription, domain.children))

    case class Impl[Data](
      patternType: PatternType,
      domainDescription: String,
      children: Seq[Child[Data, _]]
    ) extends Domain[Data] {
      // The message block is evaluated only when the check fails; children with references `x, y,
      // x` give "Non-unique references are: x (2 times)".
      require(children.isDistinctBy(_.childReference), {
        val nonUniqueReferences = children.groupBy(_.childReference).collect {
          case (ref, xs) if xs.size > 1 => s"$ref (${xs.size} times)"
        }
        s"References to children must be unique: Non-unique references are: ${nonUniqueReferences.mkString(", ")}"
      }
      )
    }
  }

  trait Value[V] extends IMaccess[VariableValue[V]] {
    def variableMetadata: VariableMetadata[V]
    def withVariableMetadata(variableMetadata: VariableMetadata[V]): Value[V]
    override def toString: String = s"Value(${variableMetadata.description})"
  }

  object Value {
    def apply[V](variableMetadata: VariableMetadata[V]): Value[V] =
      Impl(variableMetadata)

    // This is for pattern matching only.
    def unapply[V](value: Value[V]): Some[VariableMetadata[V]] =
      Some(value.variableMetadata)

    case class Impl[V](variableMetadata: VariableMetadata[V]) extends Value[V] {
      /**
       * Returns a new value with the replaced metadata; the receiver is left unchanged.
       */
      override def withVariableMetadata(variableMetadata: VariableMetadata[V]): Value[V] = copy(variableMetadata)
    }
  }

  sealed trait ResolveResult extends ADT
  object ResolveResult {
    sealed trait Resolved[O, R] extends ResolveResult {
      def lens: PLens[O, O, R, R]
      def imAccess: IMaccess[R]
    }
    object Resolved {
      case class Domain[O, R](lens: PLens[O, O, R, R], imAccess: IMaccess.Domain[R]) extends IMaccess.ResolveResult.Resolved[O, R]
      case class Value[O, A](lens: PLens[O, O, VariableValue[A], VariableValue[A]], imAccess: IMaccess.Value[A]) extends IMaccess.ResolveResult.Resolved[O, VariableValue[A]]
    }
    /**
     * Carries the path prefix that did resolve, relative to the node passed to `resolve`.
     */
    case class CannotResolve(lastFoundRelativePath: Path) extends ResolveResult
  }
}
