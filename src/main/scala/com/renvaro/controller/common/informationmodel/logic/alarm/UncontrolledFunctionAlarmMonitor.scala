/*
 * Watches one numeric process value of a function against absolute alarm limits. The actor
 * subscribes to the target value, the alarm enable and delay, the function enable and every limit
 * variable. The first batch of responses builds the limit set and applies the settings; later
 * batches update single fields. Every batch ends with evaluateAndUpdateModel, whose evaluate step
 * passes the current target through the limits and hands the result to updateStateDelayed.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.logic.alarm.mutable.{AbsoluteAlarmLimits, AlarmLimits}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{*::, Path, PathElement}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, TypedExtractor, ValueOnly, VariableMetadata, VariableValue}
import org.joda.time.Duration

import scala.collection.breakOut

class UncontrolledFunctionAlarmMonitor[A: NumericValueType: LocalizerFromMetadata] private[alarm] (
		   val informationModelRoot: ActorRef,
		   val functionPath: Path,
		   val alarmPath: Path,
		   val functionName: String,
		   val targetMetadata: VariableMetadata[A])
		extends AlarmMonitor[A] {
	type UpdateFunction = PartialFunction[Response, Unit]
	
	protected[this] val VariableValueExtractor: TypedExtractor[A, VariableValue] = valueType.typer
	
	/**
	 * Stays null until initAlarmLimits runs, and alarmLimitChanged and evaluate dereference it, so
	 * processInitialChanges must run before processChanges.
	 */
	private[this] var _alarmLimits: AbsoluteAlarmLimits[A] = _
	protected[this] var _target: A = _
	private[this] var _enabled: Boolean = false
	/**
	 * Unset until either a delay value arrives or the delay path is reported missing, which sets
	 * it to zero.
	 */
	private[this] var _delay: Duration = _
	
	protected[this] def isEnabled = _enabled
	protected[this] def target: A = _target
	protected[this] def delay: Duration = _delay
	protected[this] def alarmLimits: AlarmLimits[A] = _alarmLimits
	
	protected[this] def targetValueSubscribe() =
		AddressedV2(FunctionPvPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forVariableValue[A](includeOwnChanges = false)(valueType)))
	
	protected[this] def subscribes: Seq[AddressedV2[Subscribe]] = Seq(
		targetValueSubscribe(),
		subscribe(AlarmEnabledPath),
		subscribe(AlarmDelayPath),
		subscribe(FunctionEnabledPath)
	) ++ AlarmLimitPaths.map(subscribe)
	
	protected[this] def processInitialChanges(changes: Seq[Response]) = {
		// Limit responses are gathered so that one limits object can be built from all of them at
		// once; every other response is applied on its own.
		val (limitChanges, settings) = changes.partition(response => AlarmLimitPaths.contains(response.path))
		initAlarmLimits(limitChanges)
		// Using the partial function as a plain function means any response that matches no case
		// throws a MatchError.
		settings foreach initValue
		evaluateAndUpdateModel()
	}
	
	// A missing function enabled variable is ignored
	private[this] def functionEnabledPathNotFound: PartialFunction[Response, Unit] = {
		case PathNotFound(FunctionEnabledPath, _, _) =>
	}
	
	/**
	 * The cases are tried in order and the first match wins; limit changes are left out because
	 * the limits were just built from them.
	 */
	protected[this] def initValue: UpdateFunction = targetValueChanged orElse
													alarmEnabledChanged orElse
													alarmDelayChanged orElse
													functionEnabledChanged orElse functionEnabledPathNotFound
	
	private[this] def initAlarmLimits(changes: Seq[Response]) = {
		val alarmsMap: Map[PathElement, VariableValue[A]] = changes.collect {
			// Keeps only Changed responses whose second field is None and whose value extracts as
			// A; any other limit response is dropped, and that limit is simply absent from the
			// map. breakOut builds the Map directly, without an intermediate Seq.
			case Changed(AlarmPath *:: alarmElement, None, VariableValueExtractor(limit)) => alarmElement -> limit
		}(breakOut)
		
		_alarmLimits = new AbsoluteAlarmLimits[A](alarmsMap)(valueType)
	}
	
	protected[this] def processChanges(changes: Seq[Response]): Unit = {
		changes foreach valueChanged
		evaluateAndUpdateModel()
	}
	
	/**
	 * alarmLimitChanged is tried first, and its guard restricts it to the subscribed limit paths.
	 */
	protected[this] def valueChanged: UpdateFunction = alarmLimitChanged orElse
														targetValueChanged orElse
														alarmEnabledChanged orElse
														alarmDelayChanged orElse
														functionEnabledChanged orElse functionEnabledPathNotFound
	
	protected[this] def targetValueChanged: UpdateFunction = {
		// The valueType extractor matches only values of type A; a value of any other type falls
		// through to the next handler.
		case Changed(FunctionPvPath, _, ValueOnly(valueType(newTargetValue))) =>
			_target = newTargetValue
	}
	
	protected[this] def alarmLimitChanged: UpdateFunction = {
		case Changed(path @ (AlarmPath *:: alarmElement), _, VariableValueExtractor(limit)) if AlarmLimitPaths.contains(path) =>
			alarmLimits.updateByAbsoluteVariable(alarmElement, limit)
	}
	
	protected[this] def alarmEnabledChanged: UpdateFunction = {
		case Changed(AlarmEnabledPath, _, ValueOnly(enable: Boolean)) =>
			_enabled = enable
	}
	
	protected[this] def alarmDelayChanged: UpdateFunction = {
		case Changed(AlarmDelayPath, _, ValueOnly(DurationValueType(delayDuration))) =>
			_delay = delayDuration
		// Without a delay variable the alarm is raised immediately
		case PathNotFound(AlarmDelayPath, _, _) =>
			_delay = Duration.ZERO
	}
	
	protected[this] def functionEnabledChanged: PartialFunction[Response, Unit] = {
		case Changed(FunctionEnabledPath, _, ValueOnly(enabled: Boolean)) =>
			// Stored as Some on the first change; a missing variable leaves functionEnabledOpt
			// unchanged.
			functionEnabledOpt = Some(enabled)
	}
	
	protected[this] def evaluate(): Seq[AddressedV2[Write[_]]] = updateStateDelayed(alarmLimits evaluate _target)
}

object UncontrolledFunctionAlarmMonitor {
	def props[A: NumericValueType: LocalizerFromMetadata](informationModelRoot: ActorRef, functionPath: Path, functionName: String, targetMetadata: VariableMetadata[A]): Props =
		// Alarm variables sit under the function, at functionPath / AlarmMonitorElement.
		Props(new UncontrolledFunctionAlarmMonitor[A](informationModelRoot, functionPath, functionPath / AlarmMonitorElement, functionName, targetMetadata))
}
