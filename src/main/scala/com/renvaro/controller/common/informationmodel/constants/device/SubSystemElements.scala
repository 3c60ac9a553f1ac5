/*
 * Collects the names for the subsystem folder and the ID and SWVersion entries indented beneath
 * it.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Element names for the subsystem information folder.
  *
  */
object SubSystemElements {
    /**
     * This is a plain String, not a ChildReference, unlike every other member in this object.
     */
    val SubSystemElementBaseName = "SubSystem"

    val SubSystemsElement : ChildReference = ChildReference("SubSystems")
        val SubSystemIdElement : ChildReference = ChildReference("ID")
        val SubSystemVersionElement : ChildReference = ChildReference("SWVersion")
}
