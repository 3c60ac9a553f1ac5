package com.renvaro.controller.common.histories.api

import com.renvaro.controller.common.informationmodel.symbollists.Quality
import org.joda.time.DateTime
import scala.annotation.unchecked.uncheckedVariance
import com.renvaro.controller.common.informationmodel.variables.{NoneLmt, VariableValue, ValueType}

/**
 * Universal trait (extends Any), so value classes may implement it; sealed, so every
 * implementation lives in this file.
 */
sealed trait Sample[+A] extends Any{
  def valueType: ValueType[A @uncheckedVariance]

  def timestamp: DateTime

  def value: A

  def quality: Quality.Symbol

  /**
   * The limit is always NoneLmt, so converting a DefaultSampleOfTrack back drops any limit its
   * wrapped VariableValue carried.
   */
  def toVariableValue: VariableValue[A @uncheckedVariance] = VariableValue(value = value,
    timestamp = timestamp,
    quality = quality,
    limit = NoneLmt // sample never contains limits
  )(valueType = valueType)
}

/**
 * A single data sample belonging to either a sample track.
 * An Value type defines the data type of a sample and it's corresponding track.
 *
 * @tparam A type of the sample in this class
 */
sealed trait SampleOfTrack[+A] extends Sample[A] {
  /**
   * Indicator that all preceding [[com.renvaro.controller.common.histories.api.Sample]]s have a good
   * [[com.renvaro.controller.common.informationmodel.symbollists.Quality#Symbol]].
   *
   * @return `true` if all preceding [[com.renvaro.controller.common.histories.api.Sample]]s have a good
   *          quality.
   *         `false` if at least on preceding sample has a bad quality.
   */
  def precedingQualitiesGood: Boolean
}

/**
 * Every Sample member is read from the wrapped variableValue; only precedingQualitiesGood is
 * stored separately.
 */
final case class DefaultSampleOfTrack[+A](variableValue: VariableValue[A @uncheckedVariance],
                                          precedingQualitiesGood: Boolean) extends SampleOfTrack[A]{
  override def valueType: ValueType[A @uncheckedVariance] = variableValue.valueType

  override def timestamp: DateTime = variableValue.timestamp

  override def value: A = variableValue.value

  override def quality: Quality.Symbol = variableValue.quality
}
