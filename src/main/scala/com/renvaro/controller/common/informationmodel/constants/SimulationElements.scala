/*
 * Holds one ChildReference constant, built from the name Simulator, for shared use by callers.
 */
package com.renvaro.controller.common.informationmodel.constants

  
import com.renvaro.controller.common.informationmodel.structure.ChildReference
    
object SimulationElements {  
  val SimulatorElement = ChildReference("Simulator")  
}
