/*
 * Describes a heater as an information-model leaf component whose nine fields each hold a typed
 * VariableValue. The companion object builds a starting instance in which every field is wrapped
 * in an InitialVariableValue.
 */
package com.valsavel.bpc.hal.components.mainboard.partition.tctm

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.symbollists.ActuatorType

/**
 * operationalReadiness overrides a member of LeafComponent. Being a case class, a Heater compares
 * by field values and can be changed field by field with copy.
 */
case class Heater(

     override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
     available: VariableValue[Availability.Symbol],
     actuatorType:VariableValue[ActuatorType.Symbol],
     state:VariableValue[State.Symbol],
     out:VariableValue[Double],
     ipv:VariableValue[Double],
     ppv:VariableValue[Double],
     pMax:VariableValue[Double],
     tMax:VariableValue[Double]
                 ) extends  LeafComponent

/**
  * factory methods for heaters
  */
object Heater{
  /**
   * Because this is a def, each call builds a new Heater, and its result type Heater is inferred.
   */
  def initial = {
    // Each initial value is passed the ValueType that matches its field. The heater starts Good,
    // Absent and Off, with its doubles at 0.0 except pMax at 368.0 and tMax at 100.0.
    new Heater(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
      available = InitialVariableValue(Availability.Absent)(Availability.ValueType),
      actuatorType = InitialVariableValue(ActuatorType.PT1000NotIntegrated)(ActuatorType.ValueType),
      state = InitialVariableValue(State.Off)(State.ValueType),
      out = InitialVariableValue(0.0)(ValueType.DoubleValueType),
      ipv = InitialVariableValue(0.0)(ValueType.DoubleValueType),
      ppv = InitialVariableValue(0.0)(ValueType.DoubleValueType),
      pMax = InitialVariableValue(368.0)(ValueType.DoubleValueType),
      tMax = InitialVariableValue(100.0)(ValueType.DoubleValueType)
    )
  }
}
