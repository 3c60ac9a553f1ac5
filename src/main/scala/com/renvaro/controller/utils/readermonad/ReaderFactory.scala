/*
 * Builds readers, which are functions from an untyped environment to a result; map and flatMap
 * compose them so every step sees one environment, and the factory methods wrap plain functions.
 */
package com.renvaro.controller.utils.readermonad

/**
 * Implementing Reader monad
 */
trait ReaderFactory{

  /**
   * Input is untyped (Any)
   * A  - output data structure
   */
  abstract class Reader[A] {
    def apply(e: Any): A
    def map[B](f: A => B): Reader[B] = {
      val outer = this

      new Reader[B] {
        def apply(e: Any): B = f(outer(e))
        override def toString = "reader by map for "+ outer
      }
    }

    def flatMap[B](f: A=> Reader[B]): Reader[B] = {
      val outer = this

      new Reader[B] {
        // The reader that f returns is run against the same environment e as the outer reader.
        def apply(e: Any): B = f(outer(e))(e)
        override def toString = "reader by flatMap for "+ outer
      }
    }

  }

  def apply[A](f: Any=> A): Reader[A] = new Reader[A] {
    def apply(e: Any): A = f(e)
    override def toString = "reader for function "+f
  }

  def apply[A](name: String)(f: Any=> A) = new Reader[A] {
    def apply(e: Any) = f(e)
    override def toString = "reader for function "+name+f
  }
}
