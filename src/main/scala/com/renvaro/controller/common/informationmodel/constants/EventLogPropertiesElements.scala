/*
 * Shared ChildReference constants for the EventLogProperties child and its MaxStoredEvents entry,
 * created once on first use of the object.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object EventLogPropertiesElements {

    val EventLogPropertiesElement = ChildReference("EventLogProperties")
    val MaxStoredEventsElement    = ChildReference("MaxStoredEvents")

}
