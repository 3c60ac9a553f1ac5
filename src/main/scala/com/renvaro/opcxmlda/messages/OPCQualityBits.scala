/*
 * Lists the quality states by camel-case string names, grouped as bad, uncertain and good
 * variants. An implicit formatter derived from the enumeration is in scope wherever one for these
 * values is required.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.formatter.Formatter

object OPCQualityBits extends Enumeration
{
  /**
   * Ids follow declaration order from 0, so Bad sorts lowest and GoodLocalOverride highest.
   */
  val Bad = Value("bad")
  val BadConfigurationError = Value("badConfigurationError")
  val BadNotConnected = Value("badNotConnected")
  val BadDeviceFailure = Value("badDeviceFailure")
  val BadSensorFailure = Value("badSensorFailure")
  val BadLastKnownValue = Value("badLastKnownValue")
  val BadCommFailure = Value("badCommFailure")
  val BadOutOfService = Value("badOutOfService")
  val BadWaitingForInitialData = Value("badWaitingForInitialData")
  val Uncertain = Value("uncertain")
  val UncertainLastUsableValue = Value("uncertainLastUsableValue")
  val UncertainSensorNotAccurate = Value("uncertainSensorNotAccurate")
  val UncertainEUExceeded = Value("uncertainEUExceeded")
  val UncertainSubNormal = Value("uncertainSubNormal")
  /**
   * Good is the default quality that OPCQuality takes when none is given.
   */
  val Good = Value("good")
  val GoodLocalOverride = Value("goodLocalOverride")

  implicit val OPCQualityBitsFormatter = Formatter.enumerationFormatter(this)
}
