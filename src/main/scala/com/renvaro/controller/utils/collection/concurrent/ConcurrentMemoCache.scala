package com.renvaro.controller.utils.collection.concurrent

import com.renvaro.controller.utils.collection.MemoCacheLike
import org.apache.commons.collections4.map.LRUMap

import scala.collection.mutable
import scala.collection.JavaConverters._

class ConcurrentMemoCache[-A, +B] private (cache: mutable.Map[A, B], update: A => B) extends MemoCacheLike[A, B] {
  /*
   * It isn't obvious, but even "get" cannot be executed concurrently because it reorders the underlying
   * access-order queue based on which the LRU/MRU/SLRU operates.
   *
   * Therefore, all methods have to be locking, unless you are okay with the cache unexpectedly throwing an exception.
   */

  override def apply(a: A): B = {
    val triedGet = cache.synchronized { cache get a }
    triedGet getOrElse {
      // update runs outside the lock, so two threads missing the same key may both compute it; the
      // later write wins, but each caller returns its own value.
      val calculatedValue = update(a)
      cache.synchronized { cache(a) = calculatedValue }
      calculatedValue
    }
  }

  /** Clear all entries in the cache */
  override def clear(): Unit = cache.synchronized { cache.clear() }

  /** Verify if the cache contains a particular key */
  override def contains(a: A): Boolean = cache.synchronized { cache contains a }

  /** Current size of the cache */
  override def size: Int = cache.synchronized { cache.size }
}

object ConcurrentMemoCache {
  def apply[A, B](maxKeys: Int)(update: A => B): ConcurrentMemoCache[A, B] = {
    new ConcurrentMemoCache(new LRUMap[A, B](maxKeys).asScala, update)
  }

  /**
   * All locking is on this map instance; any access to it that bypasses the cache is
   * unsynchronized.
   */
  def apply[A, B](cache: mutable.Map[A, B])(update: A => B): ConcurrentMemoCache[A, B] = {
    new ConcurrentMemoCache(cache, update)
  }
}
