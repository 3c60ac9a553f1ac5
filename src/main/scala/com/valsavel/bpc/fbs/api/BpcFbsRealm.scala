/*
 * Groups function block elements. The actuator lists grow cumulatively, so the first cascade has
 * one actuator value element, the second two and the third three; allXYElements lists both X/Y
 * pairs.
 */
package com.valsavel.bpc.fbs.api

import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._

/**
  * Cascade and XY elements of the BPC function block structure.
  */
object BpcFbsRealm {

  private val cascade1Actuators = Seq(
    ActuatorValue1Element
  )
  private val cascade2Actuators = cascade1Actuators :+ ActuatorValue2Element
  private val cascade3Actuators = cascade2Actuators :+ ActuatorValue3Element

  val cascadeActuators = Map(
    CascadeElement -> cascade1Actuators,
    Cascade2Element -> cascade2Actuators,
    Cascade3Element -> cascade3Actuators
  )

  val allXYElements = Seq(X1Element,Y1Element
    ,X2Element,Y2Element)
}
