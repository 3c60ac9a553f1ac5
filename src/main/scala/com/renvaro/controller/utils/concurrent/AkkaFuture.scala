/*
 * Retries a by-name future after non-fatal failures, using the actor system's scheduler to wait
 * between attempts. The public method delegates to a recursive helper that counts retries down and
 * collects each earlier exception.
 */
package com.renvaro.controller.utils.concurrent

import akka.actor.ActorSystem

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

object AkkaFuture {
  def retryingFuture[T](retries: Int, retryInterval: (Int) ⇒ FiniteDuration)(f: ⇒ Future[T])(implicit system: ActorSystem, ec: ExecutionContext): Future[T] =
    retryingFutureImpl(retries, retryInterval, f)

  private[this] def retryingFutureImpl[T](retries: Int, retryInterval: (Int) ⇒ FiniteDuration, f: ⇒ Future[T], suppressedExceptions: Seq[Throwable] = Seq.empty)(implicit system: ActorSystem, ec: ExecutionContext): Future[T] = {
    import akka.pattern.after
    require(retries >= 0, "'retries' must be > 0")
    f.recoverWith { case NonFatal(ex) ⇒
      if (retries > 0) {
        // The interval gets the remaining count: with retries=3, the waits are retryInterval(3),
        // then retryInterval(2), then retryInterval(1).
        val delta = retryInterval(retries)
        after(delta, system.scheduler)(retryingFutureImpl(retries - 1, retryInterval, f, suppressedExceptions :+ ex))
      } else {
        // The last failure carries the earlier attempts' exceptions as suppressed.
        suppressedExceptions.foreach(ex.addSuppressed)
        Future.failed(ex)
      }
    }
  }
}
