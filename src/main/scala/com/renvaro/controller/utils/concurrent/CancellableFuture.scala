package com.renvaro.controller.utils.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{Cancellable, Scheduler}
import akka.pattern.Patterns

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

object CancellableFuture {
  object CancelException extends Exception

  def apply[T](future: ⇒ Future[T], delay: FiniteDuration = 0.seconds)
              (implicit scheduler: Scheduler, executionContext: ExecutionContext): CancellableFuture[T] =
    new CancellableFuture(future, delay)
}

/**
  * CancellableFuture wraps a future that will be run after a specified delay
  * The future can be cancelled after wards which will either prevent it from starting
  * or will cause the CancellableFuture to end in a failed state.
  *
  * @param future        The future to defer evaluation of
  * @param delay         The length of time to wait until the future is evaluated
  * @param scheduler     Scheduler used to delay evaluation
  * @param executionContext Execution context used for the delayed call and flatMap
  * @tparam T Type of expression that returns future
  */
final class CancellableFuture[T](future: ⇒ Future[T], delay: FiniteDuration = 0.seconds)
                          (implicit val scheduler: Scheduler, executionContext: ExecutionContext) extends Cancellable {

  import CancellableFuture.CancelException

  /**
   * This flag is atomic because cancel and the scheduled call can run on different threads.
   */
  private[this] val cancelled = new AtomicBoolean(false)

  private[this] val callable = new Callable[Future[T]] {
    // If cancel happens before the delay elapses, the by-name future is never evaluated.
    override def call(): Future[T] = if (cancelled.get) throw CancelException else future
  }

  override def isCancelled: Boolean = cancelled.get

  override def cancel(): Boolean = {
    cancelled.set(true)
    true
  }

  /**
   * Scheduling starts at construction, not on first access.
   */
  val wrappedFuture: Future[T] = Patterns.after(delay, scheduler, executionContext, callable).flatMap {
    case result if !cancelled.get => Future successful result
    case _ => Future failed CancelException
  }
}
