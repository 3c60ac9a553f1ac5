/*
 * Immutable model of variable history grouped by variable, where each segment pairs a variable's
 * path, value type and metadata with timestamped values. The wildcard type lets segments of
 * differing value types share one list.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.cloud.api.EAIHistoryTrackSegments.EAIHistoryTrackSegment
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue}
import org.joda.time.DateTime

/**
  * Historical values sent on a per-variable basis: each segment holds the
  * history items of one variable over a timespan.
  */
case class EAIHistoryTrackSegments(
                                    segments: List[EAIHistoryTrackSegment[_]]
                                  )

object EAIHistoryTrackSegments {

  /**
   * T ties valueType to the VariableValue type of every history item.
   */
  case class EAIHistoryTrackSegment[T](
                                       variablePath: CanonicalPath,
                                       timespan: Timespan,
                                       valueType: ValueType[T],
                                       metadata: VariableMetadata[Any],
                                       historyItems: List[(DateTime, VariableValue[T])]
                                     )

  /**
   * Half-open interval: from 10:00 until 11:00 includes 10:00 and excludes 11:00.
   */
  case class Timespan(fromInclusive: DateTime, untilExclusive: DateTime)
}
