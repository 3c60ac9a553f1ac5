/*
 * Defines the symbol list of vessel materials, plastic and glass, used when specifying a vessel
 * variant.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object VesselMaterial extends SymbolList("Material type used in vessel variant specification.") {
    val Plastic = Symbol("Plastic", "Polycarbonate is the material of the BioBLU reactors.")
    val Glass   = Symbol("Glass", "Glass is the material of RENVARO reactors.")
}
