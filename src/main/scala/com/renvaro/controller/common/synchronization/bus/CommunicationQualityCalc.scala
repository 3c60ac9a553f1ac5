/*
 * Updates a communication quality value after each bus outcome: success moves it toward one, and
 * each failure kind shrinks it by its configured weight.
 */
package com.renvaro.controller.common.synchronization.bus

import com.renvaro.controller.common.synchronization.config.InternalsynchronizationConfigComponent

class CommunicationQualityCalc(private[bus] val syncConfig: InternalsynchronizationConfigComponent#InternalsynchronizationConfig) {
  import CommunicationQualityCalc._
  def updated(situation: Situation, v: Double) = situation match {
    // Closes the gap to one by successWeight, e.g. v=0.5 and weight 0.2 give 1-0.5*0.8=0.6.
    case Success => 1 - (1 - v) * (1 - syncConfig.modbusComQuality.successWeight)
    case ResponseError => v * (1 - syncConfig.modbusComQuality.responseErrorWeight)
    case Timeout => v * (1 - syncConfig.modbusComQuality.timeoutWeight)
    case CrcError => v * (1 - syncConfig.modbusComQuality.crcErrorWeight)
  }
}
object CommunicationQualityCalc {
  trait Situation
  case object Success extends Situation
  case object ResponseError extends Situation
  case object Timeout extends Situation
  case object CrcError extends Situation
}
