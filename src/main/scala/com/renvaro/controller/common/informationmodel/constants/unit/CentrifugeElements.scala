/*
 * Supplies the operation mode name and, indented beneath it, the rotor and radius names, where
 * RotorRadiusElement holds only Radius.
 */
package com.renvaro.controller.common.informationmodel.constants.unit

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object CentrifugeElements {
    val OperationModeElement : ChildReference = ChildReference("OperationMode")
        val RotorElement : ChildReference = ChildReference("Rotor")
        val RotorRadiusElement : ChildReference = ChildReference("Radius")
}
