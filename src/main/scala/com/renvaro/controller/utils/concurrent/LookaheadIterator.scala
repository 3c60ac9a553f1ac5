package com.renvaro.controller.utils.concurrent

import akka.util.Timeout

import scala.concurrent.{Await, ExecutionContext, Future}

object LookaheadIterator {
  /** Creates a look-ahead iterator over series of futures.
    *
    * After initial future gets created, provided operation will be called
    * to create consecutive future elements.
    *
    * Main use case of this iterator is to allow for parallelism and buffering (hence look-ahead)
    * when retrieving results from external API (service call/database query).
    *
    * Iterator returned will only return elements from futures that are already applied.
    *
    * Example:
    * {{{
    * LookaheadIterator.iterate(Future{1}){x ⇒ Future{x+1}}.take(4).toSeq == Seq(1,2,3,4)
    * }}}
    *
    * @param initialFuture Initial future
    * @param consecutiveOperation Operation to return consecutive future
    * @param timeout Time to wait for each future to complete
    * @param exec Execution context
    * @tparam A Type of function argument and its result
    * @return Iterator over return values of futures
    */
  def iterate[A](initialFuture: ⇒ Future[A])(consecutiveOperation: A ⇒ Future[A])(implicit timeout: Timeout, exec: ExecutionContext): Iterator[A] = {
    // Iterator.iterate creates a future only when the iterator advances. sliding(2) keeps one
    // future created beyond the one being awaited, so the next fetch overlaps the current wait.
    // Taking 4 elements creates 5 futures. Await.result rethrows a failure or throws on timeout.
    Iterator.iterate(initialFuture){prev ⇒
      prev.flatMap(consecutiveOperation)
    }.sliding(2).map{futures ⇒ Await.result(futures.head, timeout.duration)}
  }
}
