/*
 * Gives a small operator syntax for building path mappings. A TypedPath becomes a FilteredSource,
 * either implicitly with AnyDifferenceFilter or through filterBy; a conversion then gives a
 * PartialPathMapping, and a target path completes a PathMapping. Operators ending in a colon are
 * right-associative, so `dst <--: f <--: src` reads as src.<--:(f).<--:(dst), the mirror of `src
 * :--> f :--> dst`.
 */
package com.valsavel.bpc.informationmodel.mappings

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.{AnyDifferenceFilter, Filter}
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

import scala.language.implicitConversions

object Implicits {

  /**
   * Plain lambdas can be passed where a PartialFunction conversion is expected; the result is
   * defined for every input.
   */
  implicit def functionToPartialFunction[A, B](f: A => B): PartialFunction[A, B] = { case x => f(x) }

  implicit def typedPathToFilteredSource[A](typedPath: TypedPath[A]): FilteredSource[A] = new FilteredSource(typedPath, AnyDifferenceFilter)

  /**
   * Being a value class, this wrapper adds no allocation around the path.
   */
  final implicit class MappableTypedPath[S](private val sourcePath: TypedPath[S]) extends AnyVal {
    def filterBy(filter: Filter[_]): FilteredSource[S] = new FilteredSource(sourcePath, filter)

    final def :? : Filter[_] => FilteredSource[S] = filterBy(_)
    /**
     * Written as `filter ?: path`, this calls path.?:(filter) because of the trailing colon.
     */
    final def ?: : Filter[_] => FilteredSource[S] = filterBy(_)
  }

  class FilteredSource[S](sourcePath: TypedPath[S], filter: Filter[_]) {

    final def via[T](conversion: PartialFunction[S, T]) = new PartialPathMapping(sourcePath, conversion, filter)
    def identity(targetPath: TypedPath[S]): PathMapping[S, S] = DefaultPathMapping.identity(sourcePath, targetPath, filter)

    final def :-->[T]: PartialFunction[S, T] => PartialPathMapping[S, T] = via(_)
    final def <--:[T]: PartialFunction[S, T] => PartialPathMapping[S, T] = via(_)
    final def :==> : TypedPath[S] => PathMapping[S, S] = identity(_)
    /**
     * Right-associative form, so `target <==: source` maps source onto target unchanged.
     */
    final def <==: : TypedPath[S] => PathMapping[S, S] = identity(_)
  }

  class PartialPathMapping[S, T](sourcePath: TypedPath[S], conversion: PartialFunction[S, T], filter: Filter[_] = AnyDifferenceFilter) {

    final def to(targetPath: TypedPath[T]): PathMapping[S, T] = DefaultPathMapping(sourcePath, targetPath, conversion, filter)
    final def :--> : TypedPath[T] => PathMapping[S, T] = to(_)
    final def <--: : TypedPath[T] => PathMapping[S, T] = to(_)
  }

}
