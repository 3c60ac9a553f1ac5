/*
 * Watches the process-run path in the information model and, whenever it points to a new
 * good-quality run, subscribes to that run's vessel-kit order number. Each good-quality order
 * number is looked up among the vessel variants, and the matching tempering constellation and
 * heater and cooling actuator classes are written back to the model. A vesselKitChanged event
 * follows when a previous order number is known. The actor moves through states with
 * context.become: it waits for the variants future, then for a run path, then monitors one order
 * number at a time. A terminated subscription or a missing path stops it.
 */
package com.valsavel.bpc.sync

import akka.actor.{Actor, ActorRef, Props}
import akka.pattern._
import com.renvaro.controller.common.informationmodel.binding.{PathWithTyped, TypedPath}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.utils.typed.TypedPathChanged.Implicits._
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.valsavel.bpc.BpcEvents.vesselKitChanged
import com.valsavel.bpc.constants.BpcElements.{OrderNumberElement, VesselKitElement}
import com.valsavel.bpc.hal.api.paths.TemperatureControlPaths
import com.valsavel.bpc.realm.BpcGenericElements._
import com.valsavel.bpc.realm.{BpcUnitRealm, Position}
import com.valsavel.bpc.symbollists.TemperingActuatorClass.TemperingWell
import com.valsavel.bpc.symbollists.{Constellation, TemperingActuatorClass}
import com.valsavel.bpc.vvs.api._

import scala.concurrent.ExecutionContext

/**
  * Monitors vessel kit changes and updates corresponding variables
  *
  */
class VesselKitChangeActor private(informationModel: ActorRef,
                                   unitRealm: BpcUnitRealm,
                                   vesselVariantSelectionProvider: VesselVariantSelectionProvider,
                                   eventSink: EventSink) extends Actor with AkkaLogging {

  /**
   * Kept as a stable val so it can prefix the changed extractor in the patterns below.
   */
  private[this] val ProcessRunPath = unitRealm.processRun

  /**
   * Initial state handles only the outcome of the variants future. The run path is subscribed only
   * after variants exist, so no order number is ever processed without them.
   */
  override def receive: Receive = {
    case vesselVariants: VesselVariants =>
      subscribe(ProcessRunPath)
      context.become(
        processRunPathChanged(vesselVariants, None)
          .orElse(subscriptionErrorHandlingProcessRunPath))
    // pipeTo turns a failed future into Status.Failure. Without variants no order number can be
    // mapped, so the actor stops.
    case akka.actor.Status.Failure(fail) =>
      logger.error("Unable to retrieve vessel variants. Kit changes won't be completely processed.", fail)
      context.stop(self)
  }

  // Runs during construction. The piping callback runs on the IO dispatcher, and the result
  // reaches receive as an ordinary message, so actor state is only touched from message handling.
  locally {
    val ec: ExecutionContext = actorSystem.dispatchers.lookup(DispatcherKeys.IODispatcher)
    pipe(vesselVariantSelectionProvider.vesselVariantsFuture)(ec).pipeTo(self)(self)
  }

  /**
   * The backticked patterns match only this exact path. Errors for any other path fall through to
   * the next handler in an orElse chain.
   */
  private[this] def subscriptionErrorHandling(path: Path, pathName: String): Receive = {
    case SubscriptionTerminated(`path`) =>
      logger.warn(s"Subscription to $pathName path at $path has been terminated. Shutting down...")
      context.stop(self)
    case PathNotFound(`path`, lastFound, _) =>
      logger.warn(s"Unable to subscribe to $pathName path at $path. Last path found: $lastFound. Shutting down...")
      context.stop(self)
  }

  private[this] def subscriptionErrorHandlingProcessRunPath: Receive = subscriptionErrorHandling(ProcessRunPath.path, "process run")

  /**
   * For run path P this gives P / VesselKitElement / OrderNumberElement, typed as a string value.
   */
  private[this] def getOrderNumberPath(runPath: Path): TypedPath[OrderNumber] = {
    (runPath / VesselKitElement / OrderNumberElement)
      .typed(ValueType.StringValueType)
  }

  /**
   * Bad-quality run path changes are left unhandled. The old order-number subscription (None on
   * the first run) is dropped before the new one is made, so at most one order number is watched.
   */
  private[this] def processRunPathChanged(vesselVariants: VesselVariants, currentOrderNumberPathOpt: Option[TypedPath[OrderNumber]]): Receive = {
    case ProcessRunPath.changed(previousRunPathVV, newRunPathVV) if newRunPathVV.quality.isGood =>
      val runPath = newRunPathVV.value
      currentOrderNumberPathOpt.foreach(unsubscribe)
      subscribe(getOrderNumberPath(runPath))
      context.become(monitorOrderNumber(vesselVariants, runPath))
  }

  private[this] def monitorOrderNumber(vesselVariants: VesselVariants, runPath: Path): Receive = {
    // Built once per state so the changed extractor below matches only the current run's path.
    // Notifications still arriving for an earlier run's path do not match.
    val orderNumberPath: TypedPath[OrderNumber] = getOrderNumberPath(runPath)
    processRunPathChanged(vesselVariants, Some(orderNumberPath))
      .orElse(subscriptionErrorHandlingProcessRunPath)
      .orElse(subscriptionErrorHandling(orderNumberPath.path, "order number"))
      .orElse {
        // When no old value is present, sendVesselKitChangedEvent treats this as initialization
        // and sends no event.
        case orderNumberPath.changed(oldOrderNumberVVOpt, orderNumberVV) if orderNumberVV.quality.isGood =>
          val orderNumber = orderNumberVV.value
          vesselVariants.variantByOrderNumber.get(orderNumber) match {
            case Some(currentVariant) =>
              writeConstellation(currentVariant.temperingConstellation.constellation)
              writeHeaterClass(currentVariant.temperingConstellation.heaterClassOpt)
              writeCoolingClass(currentVariant.temperingConstellation.coolingClassOpt)
              sendVesselKitChangedEvent(runPath, oldOrderNumberVVOpt, orderNumberVV)
            // For an unknown order number nothing is written, no event is sent and the state stays
            // as it is.
            case None => logger.error(s"Could not find a vessel variant for order number $orderNumber. Known variants: $vesselVariants")
          }
      }
  }

  /**
   * The target path is derived from the unit's position within the realm.
   */
  private[this] def writeConstellation(constellation: Constellation.Symbol) =
    informationModel ! AddressedV2(
      TemperatureControlPaths(Position.fromBpcUnitRealm(unitRealm))
        .Constellation.path,
      SessionData.defaultSystem,
      Write(VariableValue(constellation))
    )

  /**
   * An absent class still overwrites the target, writing TemperingWell with BadNotConnected
   * quality so a previous kit's class is not left with good quality.
   */
  private[this] def writeActuatorClass(target: TypedPath[TemperingActuatorClass.Symbol], actuatorClassValueOpt: Option[TemperingActuatorClass.Symbol]): Unit = {
    val value = actuatorClassValueOpt match {
      case Some(actuatorClassValue) => VariableValue(actuatorClassValue, quality = Quality.Good)
      case None => VariableValue(TemperingWell, quality = Quality.BadNotConnected)
    }
    informationModel ! AddressedV2(target.path, SessionData.defaultSystem, Write(value))
  }
  private[this] def writeHeaterClass(heaterActuatorValueOpt: Option[TemperingActuatorClass.Symbol]) = writeActuatorClass(unitRealm.heaterActuatorClassPath, heaterActuatorValueOpt)
  private[this] def writeCoolingClass(coolerActuatorValueOpt: Option[TemperingActuatorClass.Symbol]): Unit = writeActuatorClass(unitRealm.coolingActuatorClassPath, coolerActuatorValueOpt)

  /**
   * The event carries the old and new order numbers, the order-number path as context, the new
   * value's subject id and the run path as procedural context.
   */
  private[this] def sendVesselKitChangedEvent(runPath: Path, oldKitVVOpt: Option[VariableValue[OrderNumber]], newKitVV: VariableValue[OrderNumber]): Unit = {
    oldKitVVOpt.fold {
      logger.info(s"Vessel kit is initialized to $newKitVV. vesselKitChanged event is not needed and will not be sent.")
    } { oldKitVV =>
      val event = vesselKitChanged(oldKitVV.value, newKitVV.value, context = getOrderNumberPath(runPath).path.canonicalized, subject = Some(newKitVV.subjectId), proceduralContext = Option(runPath.canonicalized))
      eventSink(event)
    }
  }

  /**
   * Results come back as changed messages, or as SubscriptionTerminated or PathNotFound, which are
   * handled above.
   */
  private[this] def subscribe[X](typedPath: TypedPath[X]) =
    informationModel ! AddressedV2(typedPath.path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(false)))

  private[this] def unsubscribe[X](typedPath: TypedPath[X]) =
    informationModel ! AddressedV2(typedPath.path, SessionData.defaultSystem, Unsubscribe)
}

object VesselKitChangeActor {
  /**
   * The constructor is private, so actors are created only through these Props.
   */
  def props(informationModel: ActorRef, unitRealm: BpcUnitRealm, vesselVariantSelectionProvider: VesselVariantSelectionProvider, eventSink: EventSink) =
    Props(new VesselKitChangeActor(informationModel, unitRealm, vesselVariantSelectionProvider, eventSink))
}
