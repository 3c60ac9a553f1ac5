/*
 * Gathers ChildReference values for program-related elements, each built once from its fixed name
 * string, for shared use by callers.
 */
package com.renvaro.controller.common.informationmodel.constants

  
import com.renvaro.controller.common.informationmodel.structure.ChildReference
    
object ProgrammingElements {  
  val ActiveProgramElement = ChildReference("ActiveProgram")  
  val RunsElement = ChildReference("Runs")
  val ProgramsElement = ChildReference("Programs")  
}
