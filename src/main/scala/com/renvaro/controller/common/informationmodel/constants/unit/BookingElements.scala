/*
 * Defines names for booking data: a Priority entry and a Bookings folder whose entries carry start
 * date, duration, title and description.
 */
package com.renvaro.controller.common.informationmodel.constants.unit

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Element names for booking representation.
  *
  */
object BookingElements {
    /**
     * By indentation, Priority sits at top level, outside the Bookings group.
     */
    val PriorityElement : ChildReference = ChildReference("Priority")
    val BookingsElement : ChildReference = ChildReference("Bookings")
        val StartDateElement : ChildReference = ChildReference("StartDate")
        val DurationElement : ChildReference = ChildReference("Duration")
        val TitleElement : ChildReference = ChildReference("Title")
        val DescriptionElement : ChildReference = ChildReference("Description")
}
