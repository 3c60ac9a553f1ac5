/*
 * Groups the two symbol lists describing a booking: State, from Undefined through Incomplete and
 * Waiting to Active and Processed, and Priority with Low, Medium and High. Their unique names
 * share the common.Booking prefix, nested like the objects themselves.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables._

object Booking {
  object State extends SymbolList {
    override val uniqueName: String = "common.Booking.State"

    val Undefined = Symbol("Undefined", description = "Booking state undefined")
    val Incomplete = Symbol("Incomplete", description = "Booking is incomplete")
    val Waiting = Symbol("Waiting", description = "Booking is waiting")
    val Active = Symbol("Active", description = "Booking is active")
    val Processed = Symbol("Processed", description = "Booking is processed")

  }

  object Priority extends SymbolList {
    override val uniqueName: String = "common.Booking.Priority"

    val Low = Symbol("Low", description = "Low prio")
    val Medium = Symbol("Medium", description = "Medium prio")
    val High = Symbol("High", description = "High prio")

  }
}
