/*
 * Keeps one track of timestamped samples for each canonical path, looks up the values nearest a
 * given time, and builds a new history by appending one value per path. aroundTimestamp finds the
 * nearest sample by binary-searching each track's timestamps through indexAndTimestampInTrack,
 * which compares distances in milliseconds. The companion's append builds a fresh
 * DefaultHistoricalData from new track values instead of altering the old map. The searches expect
 * each track's samples in ascending order under DateTimeOrdering.
 */
package com.renvaro.controller.common.histories.api.response

import com.renvaro.controller.common.histories.api.{DefaultSampleOfTrack, DefaultTrack, SampleValues, Track}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.time._
import org.joda.time.DateTime

import scala.collection.Searching._
import scala.collection.breakOut
import scala.collection.immutable.SortedSet
import scala.math.abs

final case class DefaultHistoricalData(tracks: Map[CanonicalPath, Track[_]]) extends HistoricalData {

  // Chooses whichever neighbour of the insertion point lies closer to the timestamp.
  private[this] def getSampleCloseToTimestampPosition(insertPosition: Int, samples: IndexedSeq[DateTime], timestamp: DateTime): Int = {
    // Needs 0 < insertPosition < samples.size. On a tie the later sample wins: neighbours at 10
    // and 30 ms with a timestamp of 20 ms give insertPosition.
    if (abs(samples(insertPosition - 1).getMillis - timestamp.getMillis) < abs(samples(insertPosition).getMillis - timestamp.getMillis)) insertPosition - 1
    else insertPosition
  }

  private[this] def indexAndTimestampInTrack(track: Track[_], timestamp: DateTime): Option[(Int, DateTime)] = {
    if (track.samples.nonEmpty) {
      val timestamps: IndexedSeq[DateTime] = track.samples.map(_.timestamp)
      // An exact match gives the index of that sample; otherwise this is the index of the first
      // later timestamp.
      val insertPos: Int = timestamps.search(timestamp)(DateTimeOrdering).insertionPoint
      val optionalIndex: Option[Int] =
        // With timestamps 10, 20 and 30 ms, a query at 5 gives index 0, a query at 24 gives
        // insertion point 2 and index 1 (4 < 6), and a query at 40 gives insertion point 3,
        // clamped to the last index 2.
        if (insertPos <= 0) Some(0)
        else if (insertPos > 0 && insertPos < timestamps.size) Some(getSampleCloseToTimestampPosition(insertPos, timestamps, timestamp))
        else Some(timestamps.size - 1)
      optionalIndex.map { index => (index, timestamps(index)) }
    } else None
  }

  // Tracks of equal length share one index; otherwise each track is searched on its own
  // and the earliest of the matched timestamps is reported.
  override def aroundTimestamp(timestamp: DateTime): SampleValues = {
    case class SampleValuesImpl(timestamp: DateTime, values: Map[CanonicalPath, VariableValue[_]]) extends SampleValues

    // The set is empty when there are no tracks and has one element when all tracks are the same
    // length.
    val sizesOfTracks = tracks.values.map(_.samples.size).toSet
    sizesOfTracks.size match {
      case 0 => SampleValuesImpl(timestamp, Map.empty)
      case 1 =>
        // Only the first track is searched, and its index is read from every track. If all tracks
        // are empty, the search gives None and no values are returned.
        tracks.values.headOption.flatMap(indexAndTimestampInTrack(_, timestamp)) match {
          case Some((index, closestTimestamp)) =>
            val valueMap = tracks.map { case (path: CanonicalPath, track) => (path, track.samples(index).toVariableValue) }
            SampleValuesImpl(closestTimestamp, valueMap.toMap)
          case _ =>
            SampleValuesImpl(timestamp, Map.empty)
        }
      case _ =>
        val valueAndTimeStamp =
          // Empty tracks give None here, so they are left out of the result.
          tracks.flatMap { case (path: CanonicalPath, track) =>
            indexAndTimestampInTrack(track, timestamp).map { case (index, closestTimestamp) =>
              (path, (track.samples(index).toVariableValue, closestTimestamp))
            }
          }
        // A SortedSet ordered by DateTimeOrdering puts the earliest matched timestamp first for
        // headOption.
        val sortedTimestamps: SortedSet[DateTime] = valueAndTimeStamp.map(_._2._2)(breakOut(SortedSet.newCanBuildFrom(DateTimeOrdering)))
        sortedTimestamps.headOption match {
          case Some(minTimestamp) =>
            val valueMap = valueAndTimeStamp.map{case (path, (value, _)) => (path, value)}
            SampleValuesImpl(minTimestamp, valueMap.toMap)
          case _ =>
            SampleValuesImpl(timestamp, Map.empty)
        }
    }
  }
}

object DefaultHistoricalData {
  /**
   * Every path in the history must be a key of appendage, because Map.apply throws
   * NoSuchElementException on a missing key. Keys that are not in the history are ignored.
   */
  def append(historicalData: HistoricalData, timestamp: DateTime, appendage: Map[CanonicalPath, VariableValue[_]])(implicit logger: Logger): HistoricalData = {
    val appendedTracks: Map[CanonicalPath, Track[_]] = historicalData.tracks.keys.map { path =>
      val track = historicalData.tracks(path)
      val variableValueToAppend = appendage(path)
      val optionalNewSampleOfTrack = variableValueToAppend match {
        case value: VariableValue[_] if track.valueType == value.valueType =>
          // The flag holds while every earlier sample is good: true on an empty track, else the
          // previous sample's flag and its own quality.
          val precedingQualitiesGood: Boolean = track.samples.lastOption.fold(true) { sampleOfTrack => sampleOfTrack.precedingQualitiesGood && Quality.QualityClassification(sampleOfTrack.quality).isGood }
          // The value takes on the append timestamp rather than keeping its own.
          Some(DefaultSampleOfTrack(value.copy(timestamp = timestamp), precedingQualitiesGood))
        // On a type mismatch the track's last sample is appended again unchanged, so the track
        // still grows by one; an empty track stays as it was.
        case value =>
          logger.error(s"Value type mismatch: Expected ${track.valueType} for path ${path}, but got ${value.valueType}")
          track.samples.lastOption
      }
      val newTrack: Track[_] = optionalNewSampleOfTrack match {
        case None => track
        case Some(sampleOfTrack) => DefaultTrack(track.valueType, track.samples :+ sampleOfTrack)
      }
      path -> newTrack
    }.toMap
    DefaultHistoricalData(appendedTracks)
  }
}
