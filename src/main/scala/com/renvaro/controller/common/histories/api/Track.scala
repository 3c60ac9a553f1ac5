package com.renvaro.controller.common.histories.api

import com.renvaro.controller.common.informationmodel.variables.{ValueTyped, ValueType}
import scala.annotation.elidable
import scala.annotation.elidable._
import scala.collection.immutable.IndexedSeq
import scala.annotation.unchecked.uncheckedVariance

trait Track[+A] extends ValueTyped[A @uncheckedVariance]{
  val valueType:ValueType[A @uncheckedVariance]
  def samples : IndexedSeq[SampleOfTrack[A]]
  /**
   * Elidable at ASSERTION level, so with assertions elided this call does nothing and the check
   * never runs.
   */
  @elidable(ASSERTION) protected[this] def assertAllSamplesHaveTrackValueType() = assert(allSamplesHaveTrackValueType)
  private[this] def allSamplesHaveTrackValueType: Boolean =
    // Walks every sample, so cost grows with track length; an empty track passes.
    samples.forall(_.valueType == valueType)
}

object Track {
  /**
   * create a new but empty track with a given value type
   * @param valueType type of the value for the track to create
   * @tparam A type of the value for the track to create
   * @return a new but empty sample track with the given track type
   */
  def empty[A](valueType:ValueType[A]):Track[A] = DefaultTrack.empty(valueType)
}
