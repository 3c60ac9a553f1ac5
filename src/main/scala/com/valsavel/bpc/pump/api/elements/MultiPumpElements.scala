/*
 * Names the child references used to reach pump nodes in the information model: fixed names such
 * as Flow, Speed, Totalizer and PumpState, plus two helpers that build indexed multi-pump and pump
 * names.
 */
package com.valsavel.bpc.pump.api.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object MultiPumpElements {
  val MultiPumpPrefix = "MultiPump"
  val PumpPrefix = "Pump"
  val PumpExtensionElement = ChildReference("PumpExtension")
  val DirectionElement =  ChildReference("Direction")
  val FlowElement =  ChildReference("Flow")
  val MinElement  =  ChildReference("Min")
  val MaxElement  =  ChildReference("Max")
  val VolumeElement  =  ChildReference("Volume")
  val TotalizerElement =  ChildReference("Totalizer")
  val SpeedElement =  ChildReference("Speed")
  val TubeIdElement =  ChildReference("TubeId")
  val LiquidDensityElement =  ChildReference("LiquidDensity")
  val PumpState =  ChildReference("PumpState")

  /**
   * The index is appended to the prefix with no separator, so multiPumpElement(2) names MultiPump2
   * and pumpElement(2) names Pump2.
   */
  def multiPumpElement(index:Int) =  ChildReference(MultiPumpPrefix + index)
  def pumpElement(index:Int) =  ChildReference(PumpPrefix + index)
}
