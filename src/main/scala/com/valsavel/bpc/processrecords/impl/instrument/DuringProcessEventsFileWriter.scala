/*
 * Writes an events XLSX export while the process is still running. It polls the query actor once
 * per tick for events whose ids are above the last one seen. Polling continues until finishFuture
 * marks the process finished or the export is canceled. After that point it makes one more query
 * to pick up trailing events, then ends the event stream. The completion handler from onComplete
 * also completes the promise whose future finishFuture returns. The running event count serves as
 * the progress total.
 */
package com.valsavel.bpc.processrecords.impl.instrument

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.export.EventsExportItem
import com.renvaro.controller.common.export.service.writer.EventsXlsxFileWriter
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.common.informationmodel.events.query._
import com.renvaro.controller.common.informationmodel.events.EventId
import com.renvaro.controller.common.informationmodel.events.EventQueryResult
import com.renvaro.controller.utils.logging.Logger
import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext, Await, Promise, Future}
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

class DuringProcessEventsFileWriter(tickInterval: FiniteDuration,
                                    exportProgressListener: ActorRef,
                                    globalTempFolder: File,
                                    exportItem: EventsExportItem,
                                    queryActor: ActorRef,
                                    informationmodelConfig:InformationmodelConfigComponent#InformationmodelConfig)
                                   (implicit logger: Logger)
  extends EventsXlsxFileWriter(exportProgressListener,
    globalTempFolder,
    exportItem,
    queryActor,
    informationmodelConfig)(logger){

  /**
   * Set only by finishFuture. It is atomic because it is read inside query-future callbacks, which
   * run on the execution context's threads.
   */
  private[this] val _processIsFinished = new AtomicBoolean(false)
  /**
   * Completed in onComplete with the written file or the failure. Completing it a second time
   * would throw IllegalStateException.
   */
  private[this] val finishedPromise = Promise[File]()
  /**
   * A def, so the progress total is read anew on each call as pages arrive. For example, pages of
   * 3, 0 and 2 events give 5.
   */
  override protected[this] def overallUnits = _totalEvents
  private[this] var _totalEvents: Int = 0

  protected[this] final def processIsFinished: Boolean = _processIsFinished.get()

  /**
   * Sets the flag before handing out the future. The next query callback therefore counts toward
   * the final query, and the future completes only when onComplete runs.
   */
  final def finishFuture = {
    _processIsFinished.set(true)
    finishedPromise.future
  }
  /**
   * Completes the promise first, then passes the same Try on to the parent's handler unchanged.
   */
  override final protected[this] def onComplete(exportFile: File, overallUnits: Long): PartialFunction[Try[Unit], Unit] = {
    fulfillPromise(exportFile).andThen(super.onComplete(exportFile, overallUnits))
  }

  /**
   * Matches every Try and returns it as is, so andThen can feed it to the parent's handler.
   */
  private[this] def fulfillPromise(exportFile: File): PartialFunction[Try[Unit], Try[Unit]] = {
    case t =>
      t match {
        case Success(_) => finishedPromise.success(exportFile)
        case Failure(exception) => finishedPromise.failure(exception)
      }
      t
  }

  /**
   * Both vars are declared outside the returned function. They are written inside future callbacks
   * and read by takeWhile on the consuming thread.
   */
  override protected[this] def eventIteratorGetter()(implicit timeout: Timeout, exec: ExecutionContext): () => Iterator[Event] = {
    var topMostEventId = EventId.from(0L)
    // Queries asked for since finishFuture or cancel: the first still fetches the events added
    // before (the stop event among them), the second ends the sequence.
    var queriesAfterFinish = 0
    () => Iterator.iterate[Future[EventQueryResult]](initialQuery()) {
      eventQueryResultFutureA =>
        eventQueryResultFutureA.flatMap {
          case result@EventQueryResult(_, lastEvents, _, _) =>
            _totalEvents += lastEvents.size
            // The page is in ascending ids, so the next query asks for ids greater than its last
            // event; on an empty page the previous id is kept and the same query repeats.
            lastEvents.lastOption.foreach {
              ev => topMostEventId = ev.id
            }
            if (isCanceled || processIsFinished) queriesAfterFinish += 1
            queriesAfterFinish > 1 match {
              case false => consecutiveQuery(topMostEventId)
              // After the last query no further one is sent; this empty result ends the sequence.
              case _ => Future(result.copy(events = Seq.empty, incomplete = false))
            }
        }
    }.buffered.map {
      fut =>
        Thread.sleep(tickInterval.toMillis) // wait for the next iteration
        // Waits up to twice the ask timeout, for example 10 s for a 5 s Timeout, so a stalled ask
        // can fail with its own timeout first. A failed future rethrows here in the consumer.
        Await.result(fut, timeout.duration * 2)
    }.takeWhile {
      // Pages awaited after finishFuture or cancel are still emitted, up to the last query's.
      _ => queriesAfterFinish < 2
    }.flatMap {
      res => res.events
    }
  }

  private[this] def initialQuery()(implicit timeout: Timeout, exec: ExecutionContext): Future[EventQueryResult] = {
    logger.debug("Sending initial event query to " + queryActor + " -> " + exportItem.query.copy(returnTotalSize = false))
    // The id bound starts the stream at id 0. Later queries replace it with a strict bound above
    // the last id seen.
    val q = exportItem.query.criteria.&&(EventFieldComparison(EventFields.IdField, GreaterThanOrEquals, EventId.from(0L)))
    (queryActor ? exportItem.query.copy(criteria = q, returnTotalSize = false))
      .map {
      // A reply of any other type fails the future with a MatchError, which Await then rethrows.
      case result: EventQueryResult =>
        logger.debug("Response to initial event query: " + result.events.size)
          result match {
            // Once canceled, the reply is emptied and marked not incomplete, so none of its events
            // are written.
            case r if isCanceled => r.copy(events = Seq.empty, incomplete = false)
            case r => r
          }
      }
  }

  private[this] def consecutiveQuery(topMost: EventId)(implicit timeout: Timeout, exec: ExecutionContext): Future[EventQueryResult] = {
    val q = exportItem.query.criteria.&&(EventFieldComparison(EventFields.IdField, GreaterThan, topMost))
    logger.debug("Sending consecutive event query to " + queryActor + " -> " + exportItem.query.copy(criteria = q, returnTotalSize = false))
    (queryActor ? exportItem.query.copy(criteria = q, returnTotalSize = false))
      .map {
      // Only results whose fourth field is None are accepted. Any other reply fails the future
      // with a MatchError.
      case result@EventQueryResult(_, _, _, None) =>
        logger.debug("Response to consecutive event query: " + result.events.size)
        result match {
          case r if isCanceled => r.copy(events = Seq.empty, incomplete = false)
          case r => r
        }
      }
  }

}
