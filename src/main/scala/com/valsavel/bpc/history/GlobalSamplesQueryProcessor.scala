/*
 * Combines SamplesByTimestamp replies from several receivers into one response. The actor keeps no
 * mutable fields: the pending count and the merged samples so far live in the behaviour that inner
 * returns, and continueOrFinish gets inner to build the next one. A receiver that terminates
 * advances the count without adding samples.
 */
package com.valsavel.bpc.history

import akka.actor._
import com.renvaro.controller.common.histories.api.response.SamplesByTimestamp
import com.renvaro.controller.common.histories.api.{DefaultSampleValues, SampleValues}
import com.renvaro.controller.utils.time._

object GlobalSamplesQueryProcessor {
  private[history] implicit class RichSamples(private val samples: SamplesByTimestamp) extends AnyVal {
    def merge(other: SamplesByTimestamp): SamplesByTimestamp = {
      val currSamples = samples.values
      val newSamples = other.values
      // samples sharing a timestamp are combined into one, values of both sides joined
      val nextSamples: IndexedSeq[SampleValues] =
        (newSamples ++ currSamples).groupBy(_.timestamp).map {
          case (ts, values) =>
            values.foldLeft(DefaultSampleValues(ts, Map.empty)) {
              case (curr, nextValues) =>
                curr.copy(values = curr.values ++ nextValues.values)
            }
        }(collection.breakOut)

      // Sorting is needed because grouping loses timestamp order; the result is incomplete if
      // either side was.
      samples.copy(values = nextSamples.sortBy(_.timestamp)(DateTimeOrdering), incomplete = samples.incomplete || other.incomplete)
    }
  }

  def props(requestToProcess: AbstractGlobalQueryProcessor.SamplesQueryToServices) = {
    Props(new GlobalSamplesQueryProcessor(requestToProcess))
  }
}

final class GlobalSamplesQueryProcessor private(val queryToProcess: AbstractGlobalQueryProcessor.SamplesQueryToServices)
  extends AbstractGlobalQueryProcessor {

  import GlobalSamplesQueryProcessor._

  override protected[this] def receiveResponses(pendingReceivers: Int): Receive = {
    // Starts from an empty, complete accumulator, so a query with no replies yields empty samples.
    inner(pendingReceivers, SamplesByTimestamp(IndexedSeq.empty, incomplete = false))
  }

  private def inner(pending: Int, currentResponse: SamplesByTimestamp): Receive = {
    case Terminated(deadReceiver) =>
      continueOrFinish[SamplesByTimestamp](pending, currentResponse)(inner)
    case samples: SamplesByTimestamp =>
      logger.debug(s"Received samples with ${samples.values.flatMap(_.values.keys).distinct.size} paths from ${sender()}.")
      continueOrFinish(pending, currentResponse merge samples)(inner)
  }
}
