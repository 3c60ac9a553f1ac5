/*
 * Builds per-variable history summaries by pairing each path's metadata with its recorded track.
 * extractHistoryInfo first checks that both maps hold the same paths, then converts each path's
 * track with trackToSamples, using the metadata's value type. Each sample becomes a
 * SampleContainer whose value is set only for good-quality samples.
 */
package com.renvaro.controller.servicebinding.spray.utils

import com.renvaro.controller.common.histories.api.Track
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata}

import scala.collection.breakOut

case class VariableHistoryInfo[A] (
  path: CanonicalPath,
  description: String,
  metadata: VariableMetadata[A],
  valueType: ValueType[A],
  compactHistory: Seq[SampleContainer[A]]
)

object VariableHistoryInfo {

  // Samples whose quality (or any preceding quality) is not good carry no value
  private def trackToSamples[A]( track: Track[_])(implicit valueType: ValueType[A]): Seq[SampleContainer[A]] =
    track.samples.map(
      s => {
        val value = if (Quality.QualityClassification(s.quality).isGood && s.precedingQualitiesGood)
          // The raw value is cast from the track's own value type to the metadata's type A.
          Some(valueType.cast(s.value,track.valueType))
        else None
        new SampleContainer[A] (s.timestamp.getMillis, value)
      }
    )

  def extractHistoryInfo(
                          historicalData: Map[CanonicalPath, Track[_]],
                          metadata: Map[CanonicalPath, VariableMetadata[_]]
                          ): Seq[VariableHistoryInfo[_]] = {
    // Mismatched key sets throw IllegalArgumentException listing both key sets sorted by string
    // form, so the later historicalData(path) lookup cannot miss.
    require(
      historicalData.keys == metadata.keys,
      s"metadata and historical data should contain the same keys : " +
      s"historicalDataKeys=${historicalData.keys.toSeq.sortBy(_.toString).mkString(",")} "+
      s"metadataKeys=${metadata.keys.toSeq.sortBy(_.toString).mkString(",")}"
    )

    metadata.collect {
      // Binding the type variable a ties description, value type and samples to one element type;
      // breakOut builds the Seq directly, in the metadata map's iteration order.
      case (path, metadata: VariableMetadata[a]) =>
        VariableHistoryInfo(
          path,
          metadata.description,
          metadata,
          metadata.valueType,
          trackToSamples(historicalData(path))(metadata.valueType)
        )
    }(breakOut)
  }
}
