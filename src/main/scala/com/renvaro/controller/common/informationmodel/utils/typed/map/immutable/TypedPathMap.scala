/*
 * Stores values keyed by TypedPath, where each value's type constructor is applied to the same
 * type parameter as its key, so get returns a ValueParent of the key's own type. All entries sit
 * in one untyped Map. Each update wraps a new Map in a new instance and leaves the old one
 * unchanged.
 */
package com.renvaro.controller.common.informationmodel.utils.typed.map.immutable

import com.renvaro.controller.common.informationmodel.binding._
import scala.collection.GenTraversableOnce

object TypedPathMap {

  /**
   * Being private, instances come only from empty or a companion's apply. Every insertion path
   * pairs a key and a value of one type X, which the cast in get relies on.
   */
  private case class ImmutableTypedPathMap[ValueParent[_]](
      underlying: Map[TypedPath[_], ValueParent[_]])
      extends TypedPathMap[ValueParent] {

    override def get[VType](
        key: TypedPath[VType]): Option[ValueParent[VType]] =
      // The cast is unchecked because the type parameter is erased; it holds through the key–value
      // pairing kept on insertion.
      underlying.get(key).asInstanceOf[Option[ValueParent[VType]]]

    override def +[VType](kv: (TypedPath[VType], ValueParent[VType]))
      : TypedPathMap[ValueParent] = {
      // An existing entry for the same key is replaced.
      new ImmutableTypedPathMap[ValueParent](underlying + kv)
    }
    override def ++(kvs: GenTraversableOnce[
      (TypedPath[X], ValueParent[X]) forSome { type X }])
      : TypedPathMap[ValueParent] = {
      new ImmutableTypedPathMap[ValueParent](underlying ++ kvs)
    }
    override def -(key: TypedPath[_]): TypedPathMap[ValueParent] = {
      new ImmutableTypedPathMap[ValueParent](underlying - key)
    }

    override def --(keys: GenTraversableOnce[TypedPath[_]])
      : TypedPathMap[ValueParent] = {
      new ImmutableTypedPathMap[ValueParent](underlying -- keys)
    }

    override def keys: Iterable[TypedPath[_]] = underlying.keys
    override def keySet: Set[TypedPath[_]] = underlying.keySet

    override def contains(key: TypedPath[_]): Boolean =
      underlying.contains(key)

    override def values: Iterable[ValueParent[_]] = underlying.values
    override def isEmpty: Boolean = underlying.isEmpty

  }

  def empty[ValueParent[_]]: TypedPathMap[ValueParent] =
    ImmutableTypedPathMap[ValueParent](
      Map.empty[TypedPath[_], ValueParent[_]]
    ).asInstanceOf[TypedPathMap[ValueParent]]

  trait TypedPathMapCompanion[ValueParent[_]] {
    final val empty = TypedPathMap.empty[ValueParent]

    def apply(
        entries: (TypedPath[X], ValueParent[X]) forSome { type X }*)
      : TypedPathMap[ValueParent] =
      // If entries repeats a key, the last pair for it wins, as in Map's constructor.
      ImmutableTypedPathMap[ValueParent](
        Map[TypedPath[_], ValueParent[_]](entries: _*)
      )
  }
}

trait TypedPathMap[ValueParent[_]] {
  def get[VType](key: TypedPath[VType]): Option[ValueParent[VType]]

  def +[VType](kv: (TypedPath[VType], ValueParent[VType]))
    : TypedPathMap[ValueParent]

  def ++(kvs: GenTraversableOnce[(TypedPath[X], ValueParent[X]) forSome {
    type X
  }]): TypedPathMap[ValueParent]

  def -(key: TypedPath[_]): TypedPathMap[ValueParent]

  def --(keys: GenTraversableOnce[TypedPath[_]]): TypedPathMap[ValueParent]

  def keys: Iterable[TypedPath[_]]

  def keySet: Set[TypedPath[_]]

  def contains(key: TypedPath[_]): Boolean

  def values: Iterable[ValueParent[_]]

  def isEmpty: Boolean

}
