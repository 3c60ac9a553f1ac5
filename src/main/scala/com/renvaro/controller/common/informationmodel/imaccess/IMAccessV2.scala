package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.ResolveResult.Resolved
import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import com.renvaro.controller.utils.collection.immutable._
import com.renvaro.controller.utils.types.ADT
import monocle.{Lens, PLens}

import scala.annotation.tailrec

/**
  * Server side access to the controllers.  The goal of IMAccess is to create the real object access functionality  (set, get, download, upload) from a description of the object (lenses...).
  * @tparam Data complete data type of this object.
  *              Example for Valves : (data about specific Valve1, data about specific Valve2)
  *              Example for Valve1 : data about state, data about specific operation modes.
*/
trait IMAccessV2[Data] extends ADT

/**
  * Factory for the server side access to the controllers.  The goal of IMAccess is to create the real object access functionality  (set, get, download, upload) from a description of the object (lenses...).
*/
object IMAccessV2 {

  /**
    * Type of the root.
    * @param makeRootDomain Should internally a new root domain be created, or should the root be a Value?
    */
  case class MakeRootOfType(makeRootDomain: Boolean = true)

  // Default of MakeRootOfType.makeRootDomain
  def makeRootDomain[Data]: Boolean = new MakeRootOfType().makeRootDomain
  // ***********************************************************************************************************************************
  trait Domain[Data] extends IMAccessV2[Data] {
    def identification: Domain.Identification
    def children: Domain.Children[Data]

    /**
      * Creates a copy of this object and adds the given children to the children of this domain.
      * @example {{{
      *   domain.addChildren(c1, c2, c3) == domain.copy(children = domain.children ++ c1 ++ c2 ++ c3)
      * }}}
      */
    def addChildren(children: Domain.Child[Data, _]*): Domain[Data]

    override def toString: String = s"Domain(${identification.patternType}, ${identification.domainDescription}, ${children.seq.mkString(" ,")})"
  }

  // ***********************************************************************************************************************************
  object Domain {

    case class Identification(patternType: PatternType, domainDescription: String)

    case class Children[Data](seq: Child[Data, _]*) {
      // Duplicate child references throw IllegalArgumentException when Children is built, and that
      // includes rebuilding it through addChildren.
      require(seq.isDistinctBy(_.childReference), findDuplicates)

      /**
       * This must stay a def. As a val declared below the require, it would still be null when a
       * failing require asks for its message. Children with references a, b, a give "a (2 times)".
       */
      private[Children] def findDuplicates: String = seq.groupBy(_.childReference).collect {
        case (ref, xs) if xs.size > 1 => s"$ref (${xs.size} times)"
      }.mkString(", ")
    }

    trait Child[ParentData, ChildData] extends ADT {
      def childReference: ChildReference

      def lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData]

      def access: IMAccessV2[ChildData]
    }

    object Child {
      def apply[ParentData, ChildData](childReference: ChildReference, lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData], access: IMAccessV2[ChildData]): Child[ParentData, ChildData] =
        Impl(childReference, lensFromParentToChild, access)

      /**
       * Always returns Some even though the type is Option, so a Child(...) pattern never falls
       * through.
       */
      def unapply[ParentData, ChildData](child: Child[ParentData, ChildData]): Option[(ChildReference, PLens[ParentData, ParentData, ChildData, ChildData], IMAccessV2[ChildData])] =
        Some((
          child.childReference,
          child.lensFromParentToChild,
          child.access
        ))

      case class Impl[ParentData, ChildData](
                                              childReference:        ChildReference,
                                              lensFromParentToChild: PLens[ParentData, ParentData, ChildData, ChildData],
                                              access:                IMAccessV2[ChildData]
                                            ) extends Child[ParentData, ChildData]

    }

    def apply[Data](identification: Identification, children: Children[Data]): Domain[Data] =
      Impl(identification, children)

    // This is for pattern matching only.
    def unapply[Data](domain: Domain[Data]): Option[(Identification, Children[Data])] = {
      Some((domain.identification, domain.children))
    }

    case class Impl[Data](
                           identification: Identification,
                           children:       Children[Data]
                         ) extends Domain[Data] {
      /**
       * Existing children keep their order and the new ones follow. Constructing Children again
       * rechecks uniqueness, so adding a reference that is already present throws.
       */
      override def addChildren(children: Child[Data, _]*): Domain[Data] = copy(children = Children[Data](this.children.seq ++ children: _*))
    }

  }

  // ***********************************************************************************************************************************
  trait Value[V] extends IMAccessV2[V] {
    def variableMetadata: VariableMetadata[V]

    def withVariableMetadata(variableMetadata: VariableMetadata[V]): Value[V]

    override def toString: String = s"Value(${variableMetadata.description})"
  }

  object Value {
    def apply[V](variableMetadata: VariableMetadata[V]): Value[V] =
      Impl(variableMetadata)

    // This is for pattern matching only.
    def unapply[V](value: Value[V]): Option[VariableMetadata[V]] =
      Some(value.variableMetadata)

    case class Impl[V](variableMetadata: VariableMetadata[V]) extends Value[V] {
      override def withVariableMetadata(variableMetadata: VariableMetadata[V]): Impl[V] = copy(variableMetadata)
    }

  }

  // ***********************************************************************************************************************************
  def resolve[Data](path: CanonicalPath, imAccess: IMAccessV2[Data]): ResolveResult[Data] = {

    @tailrec
    def rec[Data2](traversedPath: CanonicalPath, remainingSubPath: CanonicalPath, lens: PLens[Data, Data, Data2, Data2], imAccess: IMAccessV2[Data2]): ResolveResult[Data] = {
      def cannotResolve = ResolveResult.CannotResolve(traversedPath)

      remainingSubPath.elements match {
        case Seq() => //The path is empty (so we are at the end)
          imAccess match {
            // Type arguments are erased, so these cases only tell Domain apart from Value.
            case imAccess: Domain[_] => Resolved.Domain(lens, imAccess)
            case imAccess: Value[_]  => Resolved.Value(lens, imAccess)
          }
        case (childReference: ChildReference) +: _ => //The next child is a ChildReference
          imAccess match {
            case imAccess: Domain[Data2] =>
              // At most one child can match, since Children rejects duplicate references.
              imAccess.children.seq.find(_.childReference == childReference) match { //Check if we find the specified child
                case Some(child) => //The child exists
                  rec(
                    traversedPath / child.childReference,
                    remainingSubPath.tail,
                    lens.composeLens(child.lensFromParentToChild),
                    child.access
                  )
                case None => //The child does not exist
                  cannotResolve
              }
            case _: Value[Data2] => //There is no child, because Variable is a leaf
              cannotResolve
          }
        case _ => //The next PathElement is not a ChildReference
          cannotResolve
      }
    }

    // Starts at the root with the identity lens, so an empty path resolves to the root itself.
    rec(Path.empty, path, Lens.id[Data], imAccess)
  }

  // ***********************************************************************************************************************************
  sealed trait ResolveResult[O] extends ADT

  object ResolveResult {

    sealed trait Resolved[O, R] extends ResolveResult[O] {
      def lens: PLens[O, O, R, R]

      def imAccess: IMAccessV2[R]
    }

    object Resolved {

      case class Domain[O, R](
                               lens:     PLens[O, O, R, R],
                               imAccess: IMAccessV2.Domain[R]
                             ) extends Resolved[O, R]

      case class Value[O, A](
                              lens:     PLens[O, O, A, A],
                              imAccess: IMAccessV2.Value[A]
                            ) extends Resolved[O, A]

    }

    /**
     * Holds the prefix that did resolve. For example, resolving a/b/c when a has no child b yields
     * a. An empty path here means the very first element already failed.
     */
    case class CannotResolve[O](
                                 /** Last found relative path/file. The search for this path was unsuccessful.*/
                                 lastFoundRelativePath: CanonicalPath
                               ) extends ResolveResult[O]

  }

}
