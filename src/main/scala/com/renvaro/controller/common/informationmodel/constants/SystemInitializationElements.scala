/*
 * Holds ChildReference constants built from the fixed names Initialization and IsComplete, for
 * shared use by callers.
 */
package com.renvaro.controller.common.informationmodel.constants

  
import com.renvaro.controller.common.informationmodel.structure.ChildReference
    
object SystemInitializationElements {  
  val InitializationElement = ChildReference("Initialization")
  val IsCompleteElement = ChildReference("IsComplete")
}
