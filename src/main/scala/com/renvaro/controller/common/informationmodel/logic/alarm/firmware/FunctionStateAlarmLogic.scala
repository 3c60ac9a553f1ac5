/*
 * Gates an alarm's published state on the on/off state of its function. The actor binds the
 * function's State variable alongside the bound variables inherited from AbstractAlarmLogic.
 * Whenever state is propagated, it checks that function state. If the function is On, or its state
 * is not yet known, the internal alarm state is written to the external state path and an alarm
 * event may be raised. In any other function state, Idle is written to the external path instead.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm.firmware

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.{ InboundVariablesActorWithLifeCycle, OptionalBoundVariable, VariableWithBinding }
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ CanonicalPath, Path }
import com.renvaro.controller.common.informationmodel.variables.{ VariableValue, VariableMetadata, NumericValueType }
import com.renvaro.controller.utils.logging.LoggerFactory
import com.renvaro.controller.common.informationmodel.symbollists.{ Alarm, State }

object FunctionStateAlarmLogic {

  /**
   * The NumericValueType and LocalizerFromMetadata context bounds supply the implicit instances
   * the class constructor needs, so callers only pass the paths, the name, the metadata and an
   * implicit LoggerFactory.
   */
  def props[A: NumericValueType: LocalizerFromMetadata](
    informationModelRoot: ActorRef,
    internalStatePath: CanonicalPath,
    functionPath: CanonicalPath,
    functionName: String,
    pvMetadata: VariableMetadata[A])(implicit loggerFactory: LoggerFactory): Props =

    Props(new FunctionStateAlarmLogic(
      informationModelRoot,
      internalStatePath, functionPath, functionName, pvMetadata)
    )
}

class FunctionStateAlarmLogic[A](
  override val informationModelRoot: ActorRef,
  override protected[this] val internalAlarmStatePath: Path,
  override protected[this] val functionPath: Path,
  override protected[this] val functionName: String,
  override protected[this] val targetMetadata: VariableMetadata[A])(implicit override val valueType: NumericValueType[A], override val localizableMetadata: LocalizerFromMetadata[A], override val loggerFactory: LoggerFactory)
    extends InboundVariablesActorWithLifeCycle with AbstractAlarmLogic[A] {

  import FunctionSubElements._

  /**
   * This is a stable val, so it can be matched as a literal path in boundVarMatch's Changed
   * pattern.
   */
  private val functionStatePath: Path = this.functionPath / StateElement
  private[this] lazy val functionStateBV = OptionalBoundVariable[State.Symbol](functionStatePath)(State.ValueType)

  /**
   * Appending keeps every bound variable from the superclass while adding the function state
   * binding.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = super.initialBoundVariables :+ this.functionStateBV

  /**
   * Writes the internal alarm state through only while the function is On or not yet known. For
   * example, with the function Off and the internal state Active, the external path still receives
   * Idle and no event is submitted.
   */
  protected override def propagateStateChange(suppressEvent: Boolean = false): Unit = {
    val isOnOrNone = this.valueOption(functionStateBV) match {
      case Some(State.On) => true
      case None => true // not initialized, yet - no way to know the current function state
      case _ => false
    }

    if (isOnOrNone) {
      val internalState = this.variableValue(this.internalStateBV)
      this.informationModelRoot ! AddressedV2(this.externalStatePath, DefaultSessionData(internalState.subjectId), Write(internalState))

      // An event is raised only when events are not suppressed and the internal state is not Idle.
      if (!suppressEvent && this.value(internalStateBV) != Alarm.State.Idle) this.submitAlarmEvent(this.value(internalStateBV))(logger)
    }
    else this.informationModelRoot ! AddressedV2(this.externalStatePath, SessionData.defaultSystem, Write(VariableValue[Alarm.State.Symbol](Alarm.State.Idle)(Alarm.State.ValueType)))
  }

  /**
   * A change in the function state re-runs propagation, so switching the function Off forces the
   * external state to Idle, and switching it back On restores the internal state.
   */
  protected[this] override def boundVarMatch: PartialFunction[Response, Unit] = super.boundVarMatch orElse {
    case Changed(this.functionStatePath, _, _) => this.propagateStateChange(suppressEvents)
  }
}
