/*
 * Declares the symbol list named common.Availability, telling whether a device feature is Absent,
 * Installed or Unknown, so unknown availability stays distinct from absence.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object Availability extends SymbolList {
    override val uniqueName: String = "common.Availability"

    val Absent = Symbol("Absent", description = "Feature is not present in device.")
    val Installed = Symbol("Installed", description = "Feature is installed.")
    val Unknown = Symbol("Unknown", description = "Feature availability is unknown.")

}
