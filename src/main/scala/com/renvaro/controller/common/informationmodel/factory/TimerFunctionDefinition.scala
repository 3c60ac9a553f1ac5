/*
 * Defines the timer function as a case class whose fields fill the FunctionDefinition members. Its
 * children override puts the command, state, display-mode and runtime-duration value entries ahead
 * of the inherited entries. Because the alarm state is fixed to None, the inherited part adds only
 * the optional enabled flag and the item name.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.patterns.{PatternType, TimerFunctionPattern}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.constants._
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory.SimpleSPData
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata}

/**
 * initialDisplayModeQuality sets only the quality of the display-mode variable, and persistState
 * does not change it.
 */
case class TimerFunctionDefinition(
                                    functionName: ChildReference,
                                    localizedItemName: String,
                                    spData: SimpleSPData[Duration],
                                    initialEnabledValueOpt: Option[Boolean],
                                    displayMode: Timer.TimerDisplayMode.Symbol,
                                    persistState: Boolean = false,
                                    initialDisplayModeQuality: Quality.Symbol = Quality.Good
                           ) extends FunctionDefinition {
  val description = "The timer function pattern represents a universal timer."
  val initialAggregateAlarmStateOpt = None
  import DefinitionsFactory._
  val patternType: PatternType = TimerFunctionPattern
  /**
   * The command starts at Cmd.Nothing and the state at State.Off, and functionValues returns a
   * sequence that is joined with ++:. For example, with persistState false and
   * initialEnabledValueOpt Some(true), the result is cmd, state, display mode, the value children,
   * enabled, then item name.
   */
  override def children: Seq[ChildDefinition] = {
    // persisted values start as waiting for their restored data
    cmd(Cmd, Cmd.Nothing) +:
      functionState(State.Off, if (persistState) Quality.BadWaitingForInitialData else Quality.Good, immediatePersistence = persistState) +:
      calculatedVariable(
        FunctionSubElements.DisplayModeElement,
        displayMode,
        "Denotes whether the timer should be represented in the UI as counting down or counting up.",
        initialDisplayModeQuality
      )(Timer.TimerDisplayMode.ValueType) +:
      functionValues(
        Duration.ZERO,
        VariableMetadata("The current runtime duration of the timer while State is On.", fractionalDigits = Some(2), immediatePersistence = true)(ValueType.DurationValueType),
        Some(spData),
        initialQuality = if (persistState) Quality.BadWaitingForInitialData else Quality.Good
      )(ValueType.DurationValueType) ++:
      super.children
  }
}
