package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.patterns.{PatternType, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue}
import monocle.Lens

import scala.language.implicitConversions

/**
  * Server side access to the controllers.  The goal of IMAccess is to create the real object access functionality  (set, get, download, upload) from a description of the object (lenses...).
  *
  * A domain is described by a class whose members are its children ([[IMAccessV2.Domain#ChildValue]],
  * [[IMAccessV2.Domain#ChildDomain]], [[IMAccessV2.Domain#InjectedChildDomain]]) and whose `childrenV2` lists them.
  * Every domain is an [[IMaccess.Domain]] of its own data, so it is resolved and served like any other lens tree.
  */
object IMAccessV2 {

  /**
    * The lens from a domain to an injected child. Its child type is left open so that the parameter types
    * of the injecting function are known before the child type is inferred; it converts to the lens the
    * injected domain is built with.
    */
  final class ChildLens[P](val lens: Lens[P, _])

  object ChildLens {
    implicit def toLens[P, C](childLens: ChildLens[P]): Lens[P, C] = childLens.lens.asInstanceOf[Lens[P, C]]
  }

  /**
    * A domain holding data `D` inside the root data `Root`.
    * @tparam Root complete data type of the tree.
    * @tparam D data type of this domain.
    */
  abstract class Domain[Root, D](val domainDescription: String, val patternType: PatternType) extends IMaccess.Domain[D] {
    /** Data type seen by the children of this domain. */
    type ParentData = D

    def lensFromRoot: Lens[Root, D]

    /** Path of this domain relative to the root domain. */
    def ownPath: CanonicalPath

    def childrenV2: Children

    override def children: Seq[IMaccess.Domain.Child[D, _]] = childrenV2.seq.map(_.child)

    def path(basePath: Path): Path = basePath ++ ownPath

    sealed trait Child {
      def childReference: ChildReference
      def child: IMaccess.Domain.Child[D, _]
    }

    class ChildValue[V](val childReference: ChildReference, val lens: Lens[D, VariableValue[V]], val variableMetadata: VariableMetadata[V]) extends Child {
      override def child: IMaccess.Domain.Child[D, VariableValue[V]] = IMaccess.Domain.Child(childReference, lens, IMaccess.Value(variableMetadata))
      def path(basePath: Path): Path = Domain.this.path(basePath) / childReference
      def typedPath(basePath: Path): TypedPath[V] = TypedPath(path(basePath))(variableMetadata.valueType)
    }

    object ChildValue {
      def apply[V](childReference: ChildReference)(lens: Lens[D, VariableValue[V]], metadata: VariableMetadata[V]): ChildValue[V] =
        new ChildValue(childReference, lens, metadata)
    }

    /** A domain below this one, described in place. */
    abstract class ChildDomain[C](val childReference: ChildReference, lensFromParent: Lens[D, C], domainDescription: String, patternType: PatternType)
      extends Domain[Root, C](domainDescription, patternType) with Child {
      override def lensFromRoot: Lens[Root, C] = Domain.this.lensFromRoot composeLens lensFromParent
      override def ownPath: CanonicalPath = Domain.this.ownPath / childReference
      override def child: IMaccess.Domain.Child[D, C] = IMaccess.Domain.Child(childReference, lensFromParent, this)
    }

    /**
      * A domain below this one, built by `injectedDomain` from the lens from the root to this domain,
      * the lens from this domain to the child (handed on as a [[IMAccessV2.ChildLens]]) and the child's own path.
      */
    class InjectedChildDomain[C, I <: IMaccess.Domain[C]](val childReference: ChildReference, lensFromParent: Lens[D, C],
                                                          injectedDomain: (Lens[Root, D], ChildLens[D], CanonicalPath) => I)
      extends Child with InjectableDomain.Injected[I] {
      override lazy val injected: I = injectedDomain(lensFromRoot, new ChildLens(lensFromParent), ownPath / childReference)
      override def child: IMaccess.Domain.Child[D, C] = IMaccess.Domain.Child(childReference, lensFromParent, injected)
      def path(basePath: Path): Path = Domain.this.path(basePath) / childReference
    }

    /** `Children(a, b)` or `Children()(a, b)`; references must be unique. */
    final class Children(val seq: Child*) {
      require(seq.map(_.childReference).distinct.size == seq.size,
        s"References to children must be unique: ${seq.map(_.childReference).mkString(", ")}")

      def apply(more: Child*): Children = new Children(seq ++ more: _*)
    }

    object Children {
      def apply(seq: Child*): Children = new Children(seq: _*)
    }
  }

  /** The root of a tree of data `D`. */
  abstract class RootDomain[D](domainDescription: String, patternType: PatternType) extends Domain[D, D](domainDescription, patternType) {
    override def lensFromRoot: Lens[D, D] = Lens.id[D]
    override def ownPath: CanonicalPath = Path.empty
  }

  /** A domain of data `D` placed by an [[Domain#InjectedChildDomain]] below a domain of data `ParentData0`. */
  abstract class InjectableDomain[Root, ParentData0, D](domainDescription: String, patternType: PatternType = UnspecificPattern)
    extends Domain[Root, D](domainDescription, patternType) {
    def lensFromRootToParent: Lens[Root, ParentData0]
    def lensFromParentToChild: Lens[ParentData0, D]
    override def lensFromRoot: Lens[Root, D] = lensFromRootToParent composeLens lensFromParentToChild
  }

  object InjectableDomain {
    trait Injected[I] {
      def injected: I
    }

    implicit def unwrap[I](injectedChildDomain: Injected[I]): I = injectedChildDomain.injected
  }
}
