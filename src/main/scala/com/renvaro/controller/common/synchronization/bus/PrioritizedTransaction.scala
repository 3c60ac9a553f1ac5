/*
 * Holds a request factory together with a priority that improves the longer it waits, a retry
 * limit, and the handlers that interpret its response. Response and exception handlers are built
 * from a ResponseHandlerProvider. Exception responses try the custom handler first, then a default
 * that throws. transactionOrdering ranks queued transactions by aged niceness, then initial
 * niceness, then age. onEnqueued must be called on every enqueue for the retry limit to apply.
 */
package com.renvaro.controller.common.synchronization.bus

import com.renvaro.controller.utils.math.CompositeOrdering._
import java.io.IOException

import com.renvaro.controller.utils.environment.FatalErrorException
import com.renvaro.controller.modbus.api._

object PrioritizedTransaction {
  type ResponseHandler = PartialFunction[Response, Unit]
  type ExceptionResponseHandler = PartialFunction[Response, Boolean]
  private val DefaultMaxRetries = 3
  private val NoOpErrorHandler: ExceptionResponseHandler = {
    // Only exception code -1 counts as handled; everything else falls through to the default handler
    case ExceptionResponse(ExceptionCode(-1)) ⇒ true
  }

  private def DefaultErrorHandler(transaction: PrioritizedTransaction): ExceptionResponseHandler = {
    case ExceptionResponse(code) ⇒
      throw new FatalErrorException(s"Transaction $transaction failed with: ${code.toString}")
    case _ ⇒ false
  }

  /**
   * Reversed, so a lower aged niceness compares as greater; ties fall back to initial niceness,
   * also reversed, then to age, where the older transaction compares as greater.
   */
  private[bus] val agedNicenessOrdering: Ordering[PrioritizedTransaction] = Ordering.by((transaction: PrioritizedTransaction) ⇒ transaction.agedNiceness).reverse
  private[bus] val initNicenessOrdering: Ordering[PrioritizedTransaction] = Ordering.by((transaction: PrioritizedTransaction) ⇒ transaction.initialNiceness).reverse
  private[bus] val ageOrdering: Ordering[PrioritizedTransaction] = Ordering.by((transaction: PrioritizedTransaction) ⇒ transaction.age)
  private[bus] val transactionOrdering: Ordering[PrioritizedTransaction] = agedNicenessOrdering orElse initNicenessOrdering orElse ageOrdering

}
final case class PrioritizedTransaction(initialNiceness: Int, patienceDecayRate: Double = 50.0d,
                                        request: () => Request,
                                        maxRetries: Int = PrioritizedTransaction.DefaultMaxRetries
                                       )
                                       (
                                         val handleResponse: ResponseHandlerProvider => PrioritizedTransaction.ResponseHandler,
                                         customErrorHandler: ResponseHandlerProvider => PrioritizedTransaction.ExceptionResponseHandler = _ ⇒ PrioritizedTransaction.NoOpErrorHandler
                                       ) {

  import PrioritizedTransaction._

  // Keeps the divisor used in agedNiceness positive.
  require(patienceDecayRate > 0)
  private val timeOfBirth = System.nanoTime()
  /**
   * Counts enqueues, so the first one also counts toward maxRetries.
   */
  private[this] var _enqueuedCounter = 0

  def handleExceptionResponse(provider: ResponseHandlerProvider) : ExceptionResponseHandler =
    customErrorHandler(provider) orElse DefaultErrorHandler(this)

  def onEnqueued(): Unit = {
    _enqueuedCounter += 1
    // With the default of 3, the fourth enqueue throws.
    if (_enqueuedCounter > maxRetries) {
      throw new IOException(s"Transaction $this failed $maxRetries times, giving up!")
    }
  }

  /**
   * Microseconds elapsed since construction.
   */
  def age = (System.nanoTime - timeOfBirth) / 1000.0d

  /**
   * Example: initialNiceness 10, rate 50, age 1000 µs gives 10 - 20 = -10, so niceness drops by
   * one every patienceDecayRate microseconds.
   */
  def agedNiceness = initialNiceness - math.abs((age / patienceDecayRate))

  /**
   * Calls request() again each time the string is built.
   */
  override def toString = s"PrioritizedTransaction($initialNiceness, $patienceDecayRate) -> $agedNiceness with Request: ${request()}"
}
