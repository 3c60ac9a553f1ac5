/*
 * Holds the two generic event definitions of the "InternEvents" package, which the mapper actor
 * falls back to when an internal event cannot be matched to a component's package. Each definition
 * pairs a message template with a list of localizers, one per template argument and in the same
 * order.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.common.informationmodel.events.{EventPackage, EventSubclass, RemoteAwareLocalizer}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{StringValueType, UIntValueType}
import com.renvaro.controller.utils.formatter.Formatter.{StringFormatter, UIntFormatter}
import com.renvaro.controller.utils.unsigned.UInt

object InternalEventPackage extends EventPackage("InternEvents") {
  /**
   * Example: context 3, code 17, id 42 renders as "(internal event) [3,17] (42)."; the four
   * localizers match the four lambda parameters in order.
   */
  val unknownInternalEvent: SymptomCodeEvDef = typed(subclass = EventSubclass.Unspecified)((context: UInt, code: UInt, conseqEvId: UInt, unusedPrefix: String) => s"(internal event) [$context,$code] ($conseqEvId).")(
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[String](StringValueType, StringFormatter))

  /**
   * Same as above but the parameter value comes first, e.g. "disk" gives "(internal event) disk
   * [3,17] (42).", so a fifth String localizer is needed.
   */
  val unknownInternalEventWithParameter: SymptomCodeEvDefWithParam[String] = typed(subclass = EventSubclass.Unspecified)((context: UInt, code: UInt, conseqEvId: UInt, unusedPrefix: String, parameterValue: String) => s"(internal event) $parameterValue [$context,$code] ($conseqEvId).")(
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[UInt](UIntValueType, UIntFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[String](StringValueType, StringFormatter),
    RemoteAwareLocalizer.simpleValueTypeLocalizer[String](StringValueType, StringFormatter))

}
