/*
 * Turns raw sample rows into a typed Track in their iteration order. A row whose value the value
 * type's extractor accepts keeps its value and quality. It counts as having good preceding
 * qualities when its generation includes minGeneration. A row without a value becomes a
 * Bad-quality sample holding the type's default.
 */
package com.renvaro.controller.persistence.history

import scala.collection.breakOut
import scala.collection.immutable.IndexedSeq

import com.renvaro.controller.common.histories.api.{DefaultTrack, DefaultSampleOfTrack, SampleOfTrack, Track}
import com.renvaro.controller.common.histories.service.{Generation, TrackSampleData}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}

private[history] object TrackFromTrackSampleData {
  def apply[A](minGeneration: Generation, iterable: Iterable[TrackSampleData])(implicit valueType: ValueType[A]): Track[A] = {
    val samples: IndexedSeq[SampleOfTrack[A]] = iterable.map {
      // valueType(value0) uses the value type's extractor to pull out a typed A.
      case TrackSampleData(timestamp0, Some(valueType(value0)), quality0, generation0) =>
        DefaultSampleOfTrack(
          variableValue = VariableValue(value = value0, timestamp = timestamp0, quality = quality0),
          precedingQualitiesGood = generation0.includes(minGeneration))

      // A missing value gives the default with Bad quality, and marks preceding qualities not good
      // whatever its generation.
      case TrackSampleData(timestamp0, None, _, _) =>
        DefaultSampleOfTrack(
          variableValue = VariableValue(value = valueType.default, timestamp = timestamp0, quality = Quality.Bad),
          precedingQualitiesGood = false)
    }(breakOut)

    DefaultTrack(valueType, samples)
  }
}
