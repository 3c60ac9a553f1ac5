/*
 * Two symbols separate microbiological cultivation from cell culture cultivation as application
 * types.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object ApplicationType extends SymbolList("An application type.") {
  val MB = Symbol("MB", "Microbiological cultivation.")
  val CC = Symbol("CC", "Cell culture cultivation.")

}
