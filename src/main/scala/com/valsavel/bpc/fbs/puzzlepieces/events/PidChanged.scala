/*
 * Builds an event creator that watches five double-valued PID parameters (Kp, Ki, Kd and the
 * negative and positive deadbands) and turns each change into a pidParameterChanged event. The
 * local eventForValues closes over ownPath and processPath, takes formatted context from
 * EventBuildingBlocks.forValueChange, and adds a readable parameter name.
 */
package com.valsavel.bpc.fbs.puzzlepieces.events

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.AbsolutePath
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventBuildingBlocks, EventCreator}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, PathElement}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.BpcEvents.pidParameterChanged
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._

object PidChanged {
  /**
   * Public because BpcSwitchingEvents builds its switch paths from it.
   */
  val paramsElementPath = FunctionSubElements.ExtensionsElement / FunctionBlockElement / FunctionBlocksElement / PIDElement / ParamsElement
  private val parameterPaths = Seq(paramsElementPath / KpElement,
                                   paramsElementPath / KiElement,
                                   paramsElementPath / KdElement,
                                   paramsElementPath / NegativeDeadbandElement,
                                   paramsElementPath / PositiveDeadbandElement).map(_.canonicalized)
  /**
   * Only three of the five watched parameters have entries here. Example: a change at the Ki path
   * is reported as "Integral output control", while a deadband change falls back to that element's
   * toString.
   */
  private val parameterNames = Map[PathElement, String](KpElement -> "Proportional output control",
                                                        KiElement -> "Integral output control",
                                                        KdElement -> "Derivative output control")

  def apply[StateData](ownPath: AbsolutePath,
                       processPath: CanonicalPath): EventCreator[StateData] = {
    def eventForValues(checkedPath: CanonicalPath, values: EventCreator.ValueChanged[Double]) = {
      // Double value type and formatter match the type given to EventCreator at the end, and the
      // context fields fill the trailing event arguments.
      val c = EventBuildingBlocks.forValueChange(ownPath, checkedPath, values, processPath)(ValueType.DoubleValueType, Formatter.DoubleFormatter)
      // Always Right: every watched path yields an event.
      Right(pidParameterChanged(parameterNames.getOrElse(checkedPath.last, checkedPath.last.toString),
                                values.from,
                                values.to,
                                c.functionName,
                                c.euWithBlank,
                                c.eventContext,
                                c.eventSubject,
                                c.proceduralContext))
    }

    EventCreator(parameterPaths, eventForValues _)(ValueType.DoubleValueType)
  }
}
