/*
 * A function that memoises results, exposing its cache's contents and reset.
 */
package com.renvaro.controller.utils.collection

trait MemoCacheLike[-A, +B] extends (A => B) {

  def clear(): Unit

  def contains(a: A): Boolean

  def size: Int

}
