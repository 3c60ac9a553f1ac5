/*
 * Combines the history-query answers from several services into one response. The merge starts
 * from an empty DefaultHistoricalData and folds in each incoming Response through the RichResponse
 * implicit, and continueOrFinish decides after each message whether to keep waiting. A Terminated
 * message passes the accumulator on unchanged. When merging, tracks that share a path have their
 * samples concatenated, and MaxSampleSizeExceeded from either side replaces all data.
 */
package com.valsavel.bpc.history

import akka.actor.{Props, Terminated}
import com.renvaro.controller.common.histories.api.{DefaultTrack, Track}
import com.renvaro.controller.common.histories.api.response.{DefaultHistoricalData, HistoricalData, MaxSampleSizeExceeded, Response}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.codequality
import com.valsavel.bpc.history.AbstractGlobalQueryProcessor.HistoryQueryToServices

import scala.collection.breakOut

final class GlobalHistoryQueryProcessor(val queryToProcess: HistoryQueryToServices) extends AbstractGlobalQueryProcessor {

  import GlobalHistoryQueryProcessor.RichResponse

  override protected[this] def receiveResponses(pendingReceivers: Int) = {
    // merges every incoming response into the accumulated one until all receivers have answered
    def inner(pending: Int, currentResponse: Response): Receive = {
      // A watched receiver stopping adds no data, but the pending count still goes through
      // continueOrFinish.
      case _: Terminated =>
        continueOrFinish(pending, currentResponse)(inner)

      case response: Response =>
        continueOrFinish(pending, currentResponse.mergeHistoryQueryResponse(response))(inner)

    }

    // Starting from an empty map means the first answer's tracks become the result as they are.
    inner(pendingReceivers, DefaultHistoricalData(Map.empty))
  }

}

object GlobalHistoryQueryProcessor {

  def props(requestToProcess: HistoryQueryToServices) =
    Props(new GlobalHistoryQueryProcessor(requestToProcess))

  private[history] implicit class RichResponse(private val current: Response) extends AnyVal {

    def mergeHistoryQueryResponse(response: Response): Response = {
      (current, response) match {
        case (currData: DefaultHistoricalData, responseData: HistoricalData) =>
          // The current tracks come before the new ones, so merged samples keep arrival order.
          val tracksAppended: Seq[(CanonicalPath, Track[_])] = currData.tracks.toSeq ++ responseData.tracks.toSeq
          val tracksGrouped: Map[CanonicalPath, Seq[(CanonicalPath, Track[_])]] = tracksAppended.groupBy(_._1)

          // breakOut builds the Map directly from the mapped pairs.
          val mergedTracks: Map[CanonicalPath, Track[_]] = tracksGrouped.map {
            case (path, Seq((pathFromTuple, track))) =>
              assert(pathFromTuple == path, s"impossible: groupBy failed (Nil): ${pathFromTuple} != ${path}")
              path -> track
            // For example, path p with samples [a,b] already held and [c] arriving gives
            // DefaultTrack(type, [a,b,c]).
            case (path, Seq((firstPath, firstTrack), tail @ _*)) =>
              assert(firstPath == path, s"impossible: groupBy failed (first): ${firstPath} != ${path}")
              val firstValueType = firstTrack.valueType
              val mergedSamples = tail.foldLeft(firstTrack.samples) {
                case (accSamples, (pathFromTuple, trackFromTuple)) =>
                  assert(pathFromTuple == path, s"impossible: groupBy failed (tail): ${pathFromTuple} != ${path}")
                  // Tracks for one path must share a value type, or the assertion throws.
                  assert(firstValueType == trackFromTuple.valueType,
                    s"impossible: different value types for samples for the same path: ${firstValueType} != ${trackFromTuple.valueType}")
                  val samples = accSamples ++ trackFromTuple.samples
                  samples
              }
              path -> DefaultTrack(firstValueType, mergedSamples)
          }(breakOut)

          // copy keeps every other field of the accumulated data.
          currData.copy(tracks = mergedTracks)

        // Once the limit is exceeded, every later merge stays MaxSampleSizeExceeded.
        case (MaxSampleSizeExceeded, _) => MaxSampleSizeExceeded
        case (_, MaxSampleSizeExceeded) => MaxSampleSizeExceeded

        // Any other pairing fails, including an accumulator that is not a DefaultHistoricalData.
        case badMatch => codequality.assertImpossible(s"Only HistoricalData and " +
          s"MaxSampleSizeExceeded are allowed responses for HistoryQuery, but got: ${badMatch}")
      }
    }
  }

}
