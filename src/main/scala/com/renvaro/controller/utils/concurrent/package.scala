/*
 * Provides a same-thread execution context and extension methods on Future. One method passes a
 * success value through a partial function and logs any failure, or any value the function does
 * not match. The others transform only the values that match, rewrite selected failures, or turn
 * the outcome into an Either. All callback-based methods take an implicit ExecutionContext, and
 * the one in Implicits can supply it.
 */
package com.renvaro.controller.utils

import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
  * Handy tools for concurrent programming work.
  *
  * Use by importing the members of this package object.
  *
  */
package object concurrent {


  val SameThreadExecutionContext: ExecutionContext = ExecutionContext.fromExecutor(SameThreadExecutor)

  object Implicits {
    /**
     * Importing Implicits puts the same-thread context in implicit scope for the Future callbacks
     * below.
     */
    implicit def SameThreadExecutionContext = concurrent.SameThreadExecutionContext
  }


  final implicit class FutureFailureLogging[T](private val future: Future[T]) extends AnyVal {
    def onSuccessWithFailureOrUnhandledSuccessLogged[U](failureContext: String, successContext: String = "")
                                                       (pf: PartialFunction[T, U])(implicit logger: Logger,
                                                                                   executor: ExecutionContext): Unit =
      future onComplete {
        case Success(value) =>
          // A value the partial function does not match is logged at error level; with
          // successContext "load" and value 5 the message ends "load : 5", and with an empty
          // context it ends with just "5".
          pf.applyOrElse(value, (value: T) => {
            val colonStr = if (successContext.isEmpty) "" else " : "
            logger.error(s"Unhandled successful future result: $successContext$colonStr$value")
          })
        case Failure(exception) =>
          // An empty failureContext falls back to a fixed label, so the message never starts with
          // a bare colon.
          val context = if (failureContext.isEmpty) "Unspecified failure context" else failureContext
          logger.error(s"$context: ${exception.getMessage}", exception)
      }


  }


  final implicit class FutureOps[A](private val future: Future[A]) extends AnyVal {

    def mapMatching[B >: A, That](pf: PartialFunction[A, B])(implicit executor: ExecutionContext): Future[B] =
      future.map { x: A =>
        // An unmatched value passes through unchanged through identity, which is why B must be a
        // supertype of A.
        val transformIfMatching = pf.applyOrElse[A, B](_, identity)
        transformIfMatching(x)
      }

    def mapFailure(pf: PartialFunction[Throwable, Throwable])
                  (implicit executionContext: ExecutionContext): Future[A] =
      // Only failures the partial function matches are replaced by the mapped exception; other
      // failures and all successes pass through unchanged.
      future recoverWith pf.andThen(Future.failed)

    def either(implicit executionContext: ExecutionContext): Future[Either[Throwable, A]] = {
      // A failure becomes a successful future holding Left, so callers can match on the result
      // instead of handling a failed future.
      future.map(Right(_)) recover { case t: Throwable => Left(t) }
    }
  }

}
