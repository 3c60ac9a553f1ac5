/*
 * An Akka actor that copies an alarm's internal state into its external state variable, gated by
 * an optional enabled flag under the function's alarm monitor element. It adds that flag to the
 * bindings inherited from AbstractAlarmLogic. When the flag changes it decides again what to
 * write. While the flag is enabled or not yet known, the internal value is written with its own
 * subject id and an event may follow; when disabled, Idle is written under the default system
 * session.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm.firmware

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.{InboundVariablesActorWithLifeCycle, OptionalBoundVariable, VariableWithBinding}
import com.renvaro.controller.common.informationmodel.constants.{AlarmMonitorElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, DefaultSessionData, Response, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.{State => StateValues}
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.logging.LoggerFactory

class GeneralAlarmLogic[A](val informationModelRoot: ActorRef, override protected[this] val internalAlarmStatePath: Path,
                           override protected[this] val functionPath: Path, override protected[this] val functionName: String,
                           override protected[this] val targetMetadata: VariableMetadata[A])
                          (implicit override protected[this] val valueType: NumericValueType[A],
                           override protected[this] val localizableMetadata: LocalizerFromMetadata[A],
                           override protected[this] val loggerFactory: LoggerFactory) extends InboundVariablesActorWithLifeCycle with AbstractAlarmLogic[A] {
  private val enabledPath = functionPath / AlarmMonitorElements.AlarmMonitorElement / FunctionSubElements.EnabledElement
  /**
   * Optional, so an unset flag yields None from valueOption rather than a value.
   */
  private[this] lazy val enabledBV = OptionalBoundVariable[Boolean](enabledPath)
  // Must stay after enabledPath: binding reads enabledBV, which needs enabledPath already
  // assigned.
  initializeBindings(includeOwnChanges)

  /**
   * Appending enabledBV keeps the inherited bindings and makes flag changes arrive as Changed
   * responses.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = super.initialBoundVariables :+ enabledBV

  /**
   * suppressEvent only matters in the enabled branch; the disabled branch writes Idle and never
   * submits an event.
   */
  protected def propagateStateChange(suppressEvent:Boolean = false): Unit = {
    valueOption(enabledBV) match {
      case Some(true) | None => { // alarm enabled or not known yet: forward the internal state
        val internalState = variableValue(internalStateBV)
        // The session carries the internal value's subjectId, so the external write keeps the same
        // subject as the internal state.
        informationModelRoot ! AddressedV2(externalStatePath, DefaultSessionData(internalState.subjectId), Write(internalState))
        if (!suppressEvent) {
          submitAlarmEvent(value(internalStateBV))(logger)
        }
      }
      case Some(false) => { // alarm disabled: external state is idle
        informationModelRoot ! AddressedV2(externalStatePath, SessionData.defaultSystem,
          Write(VariableValue(StateValues.Idle)(valueType = StateValues.ValueType)))
      }
    }
  }

  override protected[this] def boundVarMatch: PartialFunction[Response, Unit] = super.boundVarMatch orElse {
    // Backticks match the exact enabledPath value instead of binding a new name; other responses
    // fall to super.boundVarMatch.
    case Changed(`enabledPath`, _, _) => propagateStateChange(suppressEvents)
  }
}

object GeneralAlarmLogic {
  /**
   * The context bounds supply the implicit valueType and localizableMetadata the constructor
   * requires.
   */
  def props[A: NumericValueType: LocalizerFromMetadata](informationModelRoot: ActorRef,
               internalStatePath: CanonicalPath,
               functionPath: CanonicalPath,
               functionName: String,
               pvMetadata: VariableMetadata[A])
              (implicit loggerFactory: LoggerFactory): Props = Props(new GeneralAlarmLogic[A](informationModelRoot, internalStatePath, functionPath, functionName, pvMetadata))
}
