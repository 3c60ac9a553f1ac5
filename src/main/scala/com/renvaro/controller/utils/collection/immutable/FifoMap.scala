/*
 * An immutable map that iterates its entries in the order their keys were given positions. Values
 * live in underlying, while keyToIndex and indexToKey record each key's position. Every operation
 * must update all three together, because iterator walks indexToKey and looks each value up in
 * underlying. Positions come from nextIndex, which only grows.
 */
package com.renvaro.controller.utils.collection.immutable

import scala.collection.GenTraversableOnce
import scala.collection.immutable.{ TreeMap, MapLike }
import scala.collection.generic.{ ImmutableMapFactory, CanBuildFrom }

/**
 * Mimics [scala.collection.immutable.ListMap], but with FIFO order.
 */
class FifoMap[A, +B] private(
                              nextIndex: Int,
                              underlying: Map[A, B],
                              keyToIndex: Map[A, Int],
                              indexToKey: TreeMap[Int, A]
                            )
  extends Map[A, B] with MapLike[A, B, FifoMap[A, B]] {

  def +[B1 >: B](kv: (A, B1)): FifoMap[A, B1] = {
    val key = kv._1
    // Drops the key's old position, so a re-added key appears once, at the end: with a at 0, b at
    // 1 and nextIndex 2, adding a gives b at 1 and a at 2.
    val cleanedIndexToKey = keyToIndex.get(key).map { indexToKey - _ }.getOrElse(indexToKey)
    new FifoMap[A, B1](nextIndex + 1, underlying + kv, keyToIndex + (key -> nextIndex), cleanedIndexToKey + (nextIndex -> key))
  }

  override def +[B1 >: B](kv1: (A, B1), kv2: (A, B1), kvs: (A, B1)*): FifoMap[A, B1] =
    (this + kv1 + kv2) ++ kvs

  override def ++[B1 >: B](xs: GenTraversableOnce[(A, B1)]): FifoMap[A, B1] = {
    val xseq = xs.toVector
    if (xseq.isEmpty) this
    else {
      // indexes of keys that are already present get replaced by new ones
      val oldIndexes = xseq.view.flatMap { kv => keyToIndex.get(kv._1) }
      val cleanedIndexToKey = indexToKey -- oldIndexes
      // Gives the elements consecutive positions from nextIndex: with nextIndex 5 and three
      // elements they get 5, 6 and 7, and newLastIndex becomes 8.
      val (moreIndexToKeys, moreKeyToIndexes) = (for (((k, _), i) <- (xseq, Stream from nextIndex).zipped) yield ((i -> k), (k -> i))).unzip
      val newLastIndex: Int = nextIndex + xseq.size
      val newKeyToIndex = keyToIndex ++ moreKeyToIndexes
      // a key given more than once in xs keeps only its last index
      val newIndexToKeys = moreIndexToKeys.filter { case (i, k) => newKeyToIndex(k) == i }

      new FifoMap[A, B1](newLastIndex, underlying ++ xseq, newKeyToIndex, cleanedIndexToKey ++ newIndexToKeys)
    }
  }

  override def updated[B1 >: B](key: A, value: B1): FifoMap[A, B1] = {
    // An existing key keeps its position, unlike with +, yet nextIndex still advances.
    val newIndex = keyToIndex.getOrElse(key, nextIndex)

    new FifoMap[A, B1](nextIndex + 1, underlying.updated(key, value), keyToIndex.updated(key, newIndex), indexToKey.updated(newIndex, key))
  }

  def -(key: A): FifoMap[A, B] = {
    keyToIndex.get(key).fold {
      // no such element to remove
      this: FifoMap[A, B]
    } { index =>
      // nextIndex is not lowered, so a removed position is never handed out again.
      new FifoMap[A, B](nextIndex, underlying - key, keyToIndex - key, indexToKey - index)
    }
  }

  def get(key: A): Option[B] =
    underlying.get(key)

  def iterator: Iterator[(A, B)] =
    // TreeMap yields ascending indexes, so the lowest position comes first.
    indexToKey.valuesIterator.map(key => key -> underlying(key))

  override def empty = FifoMap.empty[A, B]

  override def stringPrefix: String = "FifoMap"
}

object FifoMap extends ImmutableMapFactory[FifoMap] {

  /**
   * A single shared instance with no entries, which empty casts to the requested types.
   */
  private object EmptyMap extends FifoMap[Any, Nothing](0, Map.empty, Map.empty, TreeMap.empty)

  def empty[A, B] = EmptyMap.asInstanceOf[FifoMap[A, B]]

  implicit def canBuildFrom[A, B]: CanBuildFrom[Coll, (A, B), FifoMap[A, B]] = new MapCanBuildFrom[A, B]
}
