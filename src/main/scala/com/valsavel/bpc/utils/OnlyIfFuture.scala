/*
 * Evaluates the by-name Future only when the condition is true; otherwise returns an already
 * completed Future holding Unit.
 */
package com.valsavel.bpc.utils

import scala.concurrent.Future

object OnlyIfFuture {
  def apply(condition: Boolean)(f: => Future[Any]) = if (condition) f else Future.successful(())
}
