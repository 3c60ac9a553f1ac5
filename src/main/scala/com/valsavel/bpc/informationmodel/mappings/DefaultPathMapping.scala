/*
 * Holds one source-to-target mapping made of two typed paths, a partial conversion and a filter,
 * and turns it into props for a PathMappingActor tied to the given information-model root actor.
 * The companion's factories default the filter to AnyDifferenceFilter, and identity goes through
 * same, which goes through apply.
 */
package com.valsavel.bpc.informationmodel.mappings

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.{AnyDifferenceFilter, Filter}
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

/**
 * The constructor is private, so instances come only from the companion's apply or from
 * withFilter.
 */
class DefaultPathMapping[S, T] private (override val source: TypedPath[S], override val target: TypedPath[T], override val conversion: PartialFunction[S, T], override val filter: Filter[_]) extends PathMapping[S, T] {

  final def pathMappingActorProps(informationModelRoot: ActorRef) =
    // The source and target value types go in the second, separate parameter list of
    // PathMappingActor.props.
    PathMappingActor.props(informationModelRoot, source, target, conversion, filter)(sourceValueType, targetValueType)

  /**
   * Builds a new mapping with the same paths and conversion rather than changing this one, whose
   * fields are all vals.
   */
  override def withFilter(newFilter: Filter[_]): PathMapping[S, T] = new DefaultPathMapping(source, target, conversion, newFilter)
}

object DefaultPathMapping {

  def apply[S, T](source: TypedPath[S], target: TypedPath[T], conversion: PartialFunction[S, T], filter: Filter[_] = AnyDifferenceFilter): DefaultPathMapping[S, T] = new DefaultPathMapping(source, target, conversion, filter)

  /**
   * Same as apply with one type for both ends, widened to PathMapping.
   */
  def same[S](source: TypedPath[S], target: TypedPath[S], conversion: PartialFunction[S, S], filter: Filter[_] = AnyDifferenceFilter): PathMapping[S, S] = apply(source, target, conversion, filter)

  def identity[S](source: TypedPath[S], target: TypedPath[S], filter: Filter[_] = AnyDifferenceFilter): PathMapping[S, S] = same(source, target, Conversions.identity, filter)
}
