/*
 * Builds event creators that watch the setpoint sub-element and turn each user-made change into
 * the generic setpoint-changed event. That event carries the function name, the old and new
 * values, and the euWithBlank text.
 */
package com.renvaro.controller.common.informationmodel.imaccess.events

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.events.{Event, RemoteAwareLocalizer, RemoteLocalizableValue, Events}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.AbsolutePath
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator.ValueChanged
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, PathElement}
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, ValueType}
import com.renvaro.controller.utils.formatter.Formatter

object SetpointChanged {

  /**
   * Computed once: the setpoint element as a canonical path, shared by every creator this object
   * builds.
   */
  private[this] val checkedPath: CanonicalPath = PathElement.elementToPath(FunctionSubElements.SPElement).canonicalized

  /**
   * ownPath and processPath only feed the building blocks. The watched path is always the fixed
   * setpoint path.
   */
  def apply[V, StateData](ownPath: AbsolutePath, processPath: CanonicalPath)(implicit svt: SimpleValueType[V], formatter: Formatter[V]) =
    EventCreator.apply[V, Event, StateData](checkedPath, { values: ValueChanged[V] =>
      // Gathers the context, subject, localizer and function name for this change from the paths
      // and the changed values.
      val ebb: EventBuildingBlocksForValueChange[V] = EventBuildingBlocks.forValueChange(ownPath, checkedPath, values, processPath)

      // Always Right, so every change that reaches this callback becomes an event. The function
      // name, the literal "None" and euWithBlank are localized as plain strings. The old and new
      // values use the localizer from the building blocks.
      Right(Events.spHasChangedGeneric(
        ebb.eventContext,
        ebb.eventSubject,
        ebb.proceduralContext)(
          RemoteLocalizableValue(ebb.functionName)(localizer = RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue("None")(localizer = RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(values.from)(ebb.localizer),
        RemoteLocalizableValue(values.to)(ebb.localizer),
        RemoteLocalizableValue(ebb.euWithBlank)(localizer = RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter))))
    })
}
