/*
 * Wraps a by-name block so that a cleanup block runs after it, and decides which failure to
 * rethrow when the block, the cleanup or both fail.
 */
package com.renvaro.controller.utils.exception

import scala.util.control.NonFatal

object Trying {

  class PartiallyAppllied[A](block: => A) {
    def finallyButThrowFormer(finallyBlock: => Unit): A = {
      var tryBlockThrowableOpt: Option[Throwable] = None
      try {
        try {
          block
        } catch {
          case t: Throwable =>
            tryBlockThrowableOpt = Some(t)
            throw t
        }
      } finally {
        try {
          finallyBlock
        } catch {
          case NonFatal(nonFatalFromFinally) =>
            // A non-fatal cleanup error is dropped in favour of the block's error, if the block
            // failed.
            throw tryBlockThrowableOpt.getOrElse(nonFatalFromFinally)
          case fatalFromFinally =>
            // A fatal cleanup error replaces the block's error unless that one is also fatal; e.g.
            // an IOException from the block and an OutOfMemoryError from cleanup yields the
            // OutOfMemoryError.
            throw tryBlockThrowableOpt.filterNot(NonFatal.apply).getOrElse(fatalFromFinally)
        }
      }
    }
  }

  def apply[A](block: => A): PartiallyAppllied[A] = new PartiallyAppllied[A](block)
}
