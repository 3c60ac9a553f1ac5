/*
 * Tracks how long one sub-system runs and how often it switches on, and publishes maintenance
 * figures to the information model actor. On start the actor takes a nanosecond baseline and
 * subscribes to the sub-system's state variable. Each matching Changed message records the new
 * state and, on an Off-to-On edge, counts a cycle. Each SubSystemRequest adds the time since the
 * previous request to the running total if the last known state was On. It then writes the
 * remaining time, remaining cycles and wear margin for whichever limits are configured, and
 * replies with a SubSystemResponseData snapshot.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.DeviceBranch
import com.renvaro.controller.common.informationmodel.device.{SubSystemInfo, WearMarginCalculator}
import com.renvaro.controller.common.informationmodel.device.WearMarginCalculator._
import com.renvaro.controller.common.informationmodel.logic.SubSystemMonitor.{SubSystemRequest, SubSystemResponse, SubSystemResponseData}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{Path, PathResolving}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DoubleValueType, DurationValueType, IntValueType}
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, _}
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}
import com.renvaro.controller.utils.time.{JodaConvertibleDuration, RichDuration}
import org.joda.time.Duration

import scala.concurrent.duration._

object SubSystemMonitor {

	def props(infoModel: ActorRef, basePath: Path, subSystemInfo: SubSystemInfo): Props = {
		Props(new SubSystemMonitor(infoModel, basePath, subSystemInfo))
	}

	sealed trait SubSystemMessage
	/**
	 * Remaining-time and remaining-cycle fields are None when that limit is not configured; wear
	 * margin is None only when neither limit is.
	 */
	case class SubSystemResponseData(subSystemStatePath: Path, operationTime: Duration, remainingOperationTime: Option[Duration],
	                                 operationCycles: Int, remainingOperationCycles: Option[Int], wearMargin: Option[Double])
	case class SubSystemResponse(data: SubSystemResponseData) extends SubSystemMessage
	case object SubSystemRequest extends SubSystemMessage
}

class SubSystemMonitor(infoModel: ActorRef, val basePath: Path, subSystemInfo: SubSystemInfo) extends Actor
	with AkkaLogging
	with PathResolving {

	/**
	 * Falls back to Path.empty when no state variable is configured; this path is both the
	 * subscription target and the path a Changed message must equal.
	 */
	val SubSystemStatePath = subSystemInfo.stateVarPath.getOrElse(Path.empty)
	val OperationTimeBetweenMaintenance = subSystemInfo.operationTimeBetweenMaintenance
	val OperationCyclesBetweenMaintenance = subSystemInfo.operationCyclesBetweenMaintenance

	/**
	 * lastTick holds the System.nanoTime of the last start or request. oldState stays None until
	 * the first Changed arrives, so that first value never counts as a cycle.
	 */
	var lastTick = 0L
	var oldState: Option[State.Symbol] = None
	var operationTicks = 0L
	var cycles = 0

	// operationTicks accumulates System.nanoTime differences
	private[this] def operationTime: Duration = operationTicks.nanos.asJoda

	override def preStart(): Unit = {
		super.preStart()
		// Sets the baseline for the first request; without it the first interval would be measured
		// from zero.
		lastTick = System.nanoTime
		infoModel ! AddressedV2(
			SubSystemStatePath,
			SessionData.defaultSystem,
			Subscribe(SubscriptionProperties.defaultForAnyVariableValue())
		)
	}

	/**
	 * Target paths are resolved once at construction and reused for every write.
	 */
	private[this] val remainingOperationTimePathResolved = resolvePath(DeviceBranch.NextMaintenanceOperationTimePath)
	private[this] val wearMarginPathResolved = resolvePath(DeviceBranch.WearMarginPath)
	private[this] val operationCyclesPathResolved = resolvePath(DeviceBranch.TotalOperationCyclesPath)
	private[this] val remainingOperationCyclesPathResolved = resolvePath(DeviceBranch.NextMaintenanceOperationCyclesPath)
	/**
	 * With only a time limit it writes remaining time and returns the time-based margin. With only
	 * a cycle limit it does the same for cycles. With both it writes both and returns the lower
	 * margin, so 0.7 against 0.4 gives 0.4. With neither it writes nothing and returns None.
	 */
	private[this] def processMeasurements: Option[Double] = {
		(OperationTimeBetweenMaintenance, OperationCyclesBetweenMaintenance) match {
		case (Some(operationTimeBetweenMaintenance), None) =>
			infoModel !<- AddressedV2(
				remainingOperationTimePathResolved,
				SessionData.defaultSystem,
				Write(VariableValue(operationTimeBetweenMaintenance - operationTime)(DurationValueType))
			)
			Some(calculateWearMargin(operationTimeBetweenMaintenance, operationTime)(OperationTimeWearMarginFormula))
		case (None, Some(operationCyclesBetweenMaintenance)) =>
			infoModel !<- AddressedV2(
				remainingOperationCyclesPathResolved,
				SessionData.defaultSystem,
				Write(VariableValue(operationCyclesBetweenMaintenance - cycles)(IntValueType))
			)
			Some(calculateWearMargin(operationCyclesBetweenMaintenance, cycles)(OperationCyclesWearMarginFormula))
		case (Some(operationTimeBetweenMaintenance), Some(operationCyclesBetweenMaintenance)) =>
			infoModel !<- AddressedV2(
				remainingOperationTimePathResolved,
				SessionData.defaultSystem,
				Write(VariableValue(operationTimeBetweenMaintenance - operationTime)(DurationValueType))
			)
			infoModel !<- AddressedV2(
				remainingOperationCyclesPathResolved,
				SessionData.defaultSystem,
				Write(VariableValue(operationCyclesBetweenMaintenance - cycles)(IntValueType))
			)
			Some(
				Ordering[Double].min(
					calculateWearMargin(operationTimeBetweenMaintenance, operationTime)(OperationTimeWearMarginFormula),
					calculateWearMargin(operationCyclesBetweenMaintenance, cycles)(OperationCyclesWearMarginFormula)
				)
			)
		case _ => None
		}
	}
	/**
	 * T is Duration for the time formula and Int for the cycle formula; the formula is passed
	 * explicitly rather than found implicitly.
	 */
	private[this] def calculateWearMargin[T](obsolescence: T, operationTimeMeasurement: T)(implicit wmc: WearMarginCalculator[T]): Double = {
		wmc.calculate(obsolescence, operationTimeMeasurement)
	}

	def receive: PartialFunction[Any, Unit] = {
		case SubSystemRequest =>
			val now = System.nanoTime
			// Elapsed time counts only if the last reported state was On, and a missing state
			// counts as Off; for example, state On and 2 s since the last request adds
			// 2,000,000,000 ns.
			operationTicks += (if (oldState.getOrElse(State.Off) == State.On) now - lastTick else 0)
			// Moving the baseline on every request keeps any interval from being added twice.
			lastTick = now
			val remainingOperationTime = OperationTimeBetweenMaintenance.map(_ - operationTime)
			// For example, 500 cycles allowed with 120 counted leaves 380; the result goes
			// negative once the limit is exceeded.
			val remainingOperationCycles = OperationCyclesBetweenMaintenance.map(_ - cycles)
			val wearMarginOption = processMeasurements
			wearMarginOption.foreach(wearMargin => infoModel !<- AddressedV2(
				wearMarginPathResolved,
				SessionData.defaultSystem,
				Write(VariableValue(wearMargin)(DoubleValueType))
			))
			sender ! SubSystemResponse(
				SubSystemResponseData(
					SubSystemStatePath, operationTime, remainingOperationTime, cycles, remainingOperationCycles, wearMarginOption
				)
			)

		// The uppercase SubSystemStatePath matches by equality, so Changed messages for other
		// paths, or values that are not a State, fall to the warning case.
		case Changed(SubSystemStatePath, _, ValueOnly(State(value))) =>
			// Cycles are counted only when a cycle limit exists. For example, with a limit of 500,
			// a step from 120 to 121 writes 121 as the total and 379 as the remainder.
			OperationCyclesBetweenMaintenance.foreach { commonCycles =>
				if (oldState.isDefined && oldState.get == State.Off && value == State.On) {
					cycles += 1
					infoModel !<- AddressedV2(
						operationCyclesPathResolved,
						SessionData.defaultSystem,
						Write(VariableValue(cycles)(IntValueType))
					)
					infoModel !<- AddressedV2(
						remainingOperationCyclesPathResolved,
						SessionData.defaultSystem,
						Write(VariableValue(commonCycles - cycles)(IntValueType))
					)
				}
			}
			// The state is stored whether or not any limit exists, because the time accounting in
			// SubSystemRequest depends on it.
			oldState = Some(value)

		case unknown => logger.warn(s"Sub-system monitor received unknown message: $unknown")
	}
}
