/*
 * Describes a mapping from a typed source path to a typed target path: values pass a filter and a
 * partial conversion, and an actor built from the information-model root's Props does the work.
 */
package com.valsavel.bpc.informationmodel.api.mappings

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.Filter
import com.renvaro.controller.common.informationmodel.variables.ValueType

object PathMapping {
  case object TerminateMapping
  case object MappingTerminated
  case object Pause
  case object Continue
}

trait PathMapping[S, T]{
  def source: TypedPath[S]
  def target: TypedPath[T]
  def filter: Filter[_]
  def conversion: PartialFunction[S, T]

  /**
   * Both value types are read from the paths, so implementations get them implicitly without
   * declaring them.
   */
  final implicit def sourceValueType: ValueType[S] = source .valueType
  final implicit def targetValueType: ValueType[T] = target .valueType

  def pathMappingActorProps(informationModelRoot: ActorRef): Props
  def withFilter(filter: Filter[_]): PathMapping[S, T]
}
