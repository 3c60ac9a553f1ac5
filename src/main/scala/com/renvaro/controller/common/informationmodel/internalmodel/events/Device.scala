/*
 * Builds a device from a symptom-code device element, keying each component by its context so it
 * can be looked up by context.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.common.informationmodel.internalmodel.events.SymptomCodeElements.DeviceElement
import com.renvaro.controller.utils.unsigned.UInt

class Device(componentsByContext: Map[UInt, Component], description: String) {
  /**
   * Returns None when no component was registered for that context.
   */
  def componentForContext(context: UInt): Option[Component] = componentsByContext.get(context)
}

object Device {
  def apply(deviceElement: DeviceElement): Device = {
    // breakOut builds the Map directly, and if two elements share a context the later component
    // wins.
    new Device(deviceElement.componentElements.map({ comp =>
      comp.context -> Component(comp.id, comp.prefix)
    })(collection.breakOut), deviceElement.description)
  }
}
