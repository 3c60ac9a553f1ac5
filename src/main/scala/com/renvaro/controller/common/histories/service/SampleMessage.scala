package com.renvaro.controller.common.histories.service

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import org.joda.time.DateTime
import scala.annotation.unchecked.uncheckedVariance


/**
 * Sealed, so every variant is declared in this file; InitializeDatabase does not extend it.
 */
sealed trait SampleMessage
/**
 * Not a message itself, only the per-path payload of SampledValues.
 */
case class SampleHolder[+A](variableValue: VariableValue[A @uncheckedVariance], wasContinuouslyGood: Boolean)

/**
  * Message to trigger sampling process
  */
case object TakeSample extends SampleMessage

/**
  * Message to start sampling
  */
case object StartSampling extends SampleMessage

/**
  * Message carrying the values sampled at one point in time.
  * @param timestamp the time of sampling
  * @param values the sampled values by path
  */
case class SampledValues(timestamp: DateTime, values: Map[CanonicalPath, SampleHolder[_]]) extends SampleMessage

/**
  * Message so that the database can initialize its table-structure.
  * @param paths the paths and their value types
  */
case class InitializeDatabase(paths: Map[CanonicalPath, ValueType[_]])
