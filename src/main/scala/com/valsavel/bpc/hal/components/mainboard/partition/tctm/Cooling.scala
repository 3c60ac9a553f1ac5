/*
 * Models a cooling unit as an immutable leaf component made of nine variable values, and supplies
 * a default starting instance. Enumerated symbols cover readiness, availability, actuator type and
 * state, while Double values hold an output, its scale and three further readings.
 */
package com.valsavel.bpc.hal.components.mainboard.partition.tctm

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, OperationalReadiness, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.symbollists.ActuatorType

/**
 * Only operationalReadiness is marked override, so it fulfils a LeafComponent member. Being a case
 * class, a changed value comes from copy rather than mutation.
 */
case class Cooling (
                     override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                     available : VariableValue[Availability.Symbol],
                     actuatorType : VariableValue[ActuatorType.Symbol],
                     state: VariableValue[State.Symbol],
                     out: VariableValue[Double],
                     scaleOut : VariableValue[Double],
                     tpvFeed : VariableValue[Double],
                     tpvReturn: VariableValue[Double],
                     tMin : VariableValue[Double]
                   ) extends LeafComponent

object Cooling {
  /**
   * As a def, each call builds a new Cooling. Readiness starts Good while availability is Absent
   * and state Off; scaleOut is 1.5 and tMin is -10. Symbol fields pass their ValueType explicitly,
   * whereas Double fields leave it to the imported DoubleValueType.
   */
  def initial = Cooling(
    operationalReadiness = InitialVariableValue[OperationalReadiness.Symbol](OperationalReadiness.Good)(OperationalReadiness.ValueType),
    available = InitialVariableValue[Availability.Symbol](Availability.Absent)(Availability.ValueType),
    actuatorType = InitialVariableValue[ActuatorType.Symbol](ActuatorType.PT1000NotIntegrated)(ActuatorType.ValueType),
    state = InitialVariableValue[State.Symbol](State.Off)(State.ValueType),
    out = InitialVariableValue[Double](0),
    scaleOut = InitialVariableValue[Double](1.5),
    tpvFeed = InitialVariableValue[Double](0),
    tpvReturn = InitialVariableValue[Double](0),
    tMin = InitialVariableValue[Double](-10)
  )
}
