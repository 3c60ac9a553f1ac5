/*
 * Collects ChildReference constants for unit-level elements, each built once from a fixed name
 * string and grouped by the inline comments into general, state, programming and left-right
 * entries.
 */
package com.renvaro.controller.common.informationmodel.constants

  
import com.renvaro.controller.common.informationmodel.structure.ChildReference
    
object UnitElements {
  
  //General Unit elements
  val UnsortedInstalledFunctionsElement = ChildReference("UnsortedInstalledFunctions")  
  /**
   * Every name string in this object is distinct, so no two of its constants are built from the
   * same name.
   */
  val InstalledFunctionsElement = ChildReference("InstalledFunctions")
  val InternalKeyFunctionsElement = ChildReference("InternalKeyFunctions")
  val KeyFunctionsElement = ChildReference("KeyFunctions")
  val KeyCmdsElement = ChildReference("KeyCmds")
  val AssociatedDevicesElement = ChildReference("AssociatedDevices")
  val ErrorsElement = ChildReference("Errors")
  val FunctionsElement = ChildReference("Functions")
  
  //State
  val UnitStateElement = ChildReference("UnitState")
  
  //Programming
  val ProgrammingElement = ChildReference("Programming")
  
  //Left-Right
  val LeftElement = ChildReference("Left")
  val RightElement = ChildReference("Right")
}
