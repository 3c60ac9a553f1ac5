/*
 * Describes a vessel family by its name, maximum temperature and material symbol.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.VesselMaterial

case class VesselFamily(name: String, maxTemperature: Double, material: VesselMaterial.Symbol)
