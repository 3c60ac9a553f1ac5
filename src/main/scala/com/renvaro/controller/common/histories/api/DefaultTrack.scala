/*
 * Immutable case-class implementation of Track, pairing one value type with an indexed sequence of
 * track samples; the companion builds empty tracks.
 */
package com.renvaro.controller.common.histories.api

import com.renvaro.controller.common.informationmodel.variables.ValueType
import scala.collection.immutable.IndexedSeq

final case class DefaultTrack[A](valueType: ValueType[A],
                                 samples: IndexedSeq[SampleOfTrack[A]]) extends Track[A]

object DefaultTrack {
  /**
   * The track starts with a zero-length Vector as its samples, so it has no entries.
   */
  def empty[A](valueType: ValueType[A]) = DefaultTrack[A](valueType = valueType, samples = Vector.empty)
}
