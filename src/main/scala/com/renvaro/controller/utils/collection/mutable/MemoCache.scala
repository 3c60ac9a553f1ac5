package com.renvaro.controller.utils.collection.mutable

import com.renvaro.controller.utils.collection.MemoCacheLike
import org.apache.commons.collections4.map.LRUMap

import scala.collection.JavaConverters._
import scala.collection.mutable

object MemoCache {
  /**
    * Create Memoizing Cache with LRU eviction policy
    * @param maxKeys Maximum number of elements to keep in memory
    * @param update Method to generate element from key if it's missing or was evicted from cache
    * @tparam A Type of keys
    * @return [[MemoCache]] object that can be queried with () operator. If key is missing in cache - it will be provisioned with update call
    */
  def apply[A,B](maxKeys: Int)(update: A ⇒ B): MemoCache[A,B] = new MemoCache(maxKeys, update)
}

/**
  * Creates a new Memoizing Cache with LRU eviction policy
  * @param maxKeys Maximum number of elements to keep in memory
  * @param update Method to generate element from key if it's missing or was evicted from cache
  * @tparam A Type of keys
  */
class MemoCache[-A,+B](maxKeys: Int, update: A ⇒ B) extends MemoCacheLike[A, B] {
  /**
   * LRUMap needs maxKeys of at least 1, and inserting past maxKeys evicts the least recently used
   * key. LRUMap is not synchronized, so concurrent callers need outside locking.
   */
  private[this] val cache: mutable.Map[A, B] = new LRUMap[A, B](maxKeys).asScala

  /**
    * @param a Key to the cache
    * @return Will try to return an element from cache. It it's missing - will call update
    *         method provided upon instantiation and return its result
    */
  def apply(a: A): B = cache.getOrElseUpdate(a, update(a))

  /**
    * Removes all the cached values
    */
  def clear(): Unit = cache.clear()

  /**
    * @param a Key to check
    * @return True if element is in cache. Otherwise false
    */
  def contains(a: A): Boolean = cache.contains(a)

  /**
    * @return Number of elements currently in cache
    */
  def size = cache.size
}
