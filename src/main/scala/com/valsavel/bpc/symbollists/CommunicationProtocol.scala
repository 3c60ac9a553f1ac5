/*
 * Lists the sensor communication protocols as named, described symbols; Unknown also applies to
 * analog sensors, where no digital protocol is used.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * The communication protocols supported by the sensors.
  */
object CommunicationProtocol extends SymbolList("Supported sensor communication protocols."){
  val Unknown = Symbol("Unknown", "Protocol type is unknown or not applicable (analog sensors).")
  val ARC = Symbol("ARC", "Digital ARC protocol.")
  val ISM = Symbol("ISM", "Digital ISM protocol.")
}
