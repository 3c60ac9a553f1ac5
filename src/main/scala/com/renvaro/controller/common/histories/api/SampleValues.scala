/*
 * Groups variable values taken together under one timestamp, keyed by canonical path.
 */
package com.renvaro.controller.common.histories.api

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import org.joda.time.DateTime

trait SampleValues{
  def timestamp:DateTime
  /**
   * The existential type lets each path's value carry a different value type within one map.
   */
  def values: Map[CanonicalPath,VariableValue[_]]
}

case class DefaultSampleValues(timestamp:DateTime,values:Map[CanonicalPath,VariableValue[_]]) extends SampleValues
