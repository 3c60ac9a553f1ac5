/*
 * Mirrors a culture broth temperature reading into a temperature compensation PV by sending
 * messages to an information model actor. On start it writes a NaN value with bad-sensor quality,
 * subscribes to the sensor connection flag and switches to a state that only watches that flag. A
 * good-quality Connected change subscribes to the temperature PV and adds a handler that forwards
 * each float reading to the compensation PV. Any other good-quality state unsubscribes and writes
 * the bad value again. Missing paths stop the actor, and stopping writes the bad value and
 * unsubscribes both paths.
 */
package com.valsavel.bpc.sync

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.PVElement
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.hal.api.elements.TMElements.ConnectionElement
import com.valsavel.bpc.symbollists.SensorConnection
import com.valsavel.bpc.sync.InternalElements.{CultureBrothElement, SensorSystemElement, TCompPVElement}

/**
 * Compensates for the culture temperature in case there is a temperature sensor connected. If a temperature sensor is
 * connected this actor subscribes to the temperature measurement, and writes each measured value to the
 * temperature compensation PV.
 */
class TemperatureCompensationActor private (informationModel: ActorRef,
                                            snsBasePath: Path,
                                            temperatureMeasurementBasePath: Path) extends Actor with AkkaLogging {

  /**
   * These names start with upper case, so the receive patterns below compare incoming paths
   * against their values instead of binding new variables.
   */
  private[this] val TCompPvPath: Path = snsBasePath / SensorSystemElement / TCompPVElement
  private[this] val TemperaturePVPath = temperatureMeasurementBasePath / CultureBrothElement / PVElement
  private[this] val TemperatureSensorConnectionPath = temperatureMeasurementBasePath / CultureBrothElement / ConnectionElement

  /**
   * Value written when there is no temperature sensor value available
   */
  private[this] val BadSensorPV = VariableValue(Float.NaN, quality = Quality.BadSensorFailure)

  override def preStart() {
    // Write a defined initial value
    writeTCompPv(BadSensorPV)
    // Go into a wait state for temperature sensor connection
    subscribe(TemperatureSensorConnectionPath)
    // become replaces the empty initial behaviour, so every reply to the subscription above is
    // handled by the flag-watching state.
    context become monitoringTemperatureSensorState
  }

  override def postStop() {
    writeTCompPv(BadSensorPV)
    unsubscribe(TemperatureSensorConnectionPath)
    unsubscribe(TemperaturePVPath)
  }

  /**
   * Empty, so any message handled before preStart switches behaviour goes unhandled.
   */
  override def receive: Receive = Map.empty

  private[this] def monitoringTemperatureSensorState: Receive = {
    case SubscriptionTerminated(TemperatureSensorConnectionPath) =>
      logger.warn(s"Subscription to culture broth temperature sensor state flag at $TemperatureSensorConnectionPath has been terminated. Shutting down...")
      context stop self

    case PathNotFound(TemperatureSensorConnectionPath, lastFound, _) =>
      logger.warn(s"Unable to subscribe to culture broth temperature sensor state flag at $TemperatureSensorConnectionPath last path found: $lastFound. Shutting down...")
      context stop self

    // Changes with bad quality match no case, so the current state, including an active
    // compensation, stays as it is.
    case Changed(TemperatureSensorConnectionPath, _, sensorStateVarValue @ ValueOnly(SensorConnection(sensorState))) if sensorStateVarValue.quality.isGood =>
      if (sensorState == SensorConnection.Connected) {
        subscribe(TemperaturePVPath)
        // A repeated Connected change subscribes again and builds the same combined handler;
        // become replaces the behaviour rather than stacking it.
        context become (monitoringTemperatureSensorState orElse compensating)
      } else {
        unsubscribe(TemperaturePVPath)
        writeTCompPv(BadSensorPV)
        // Dropping the compensating handler means late temperature changes that still arrive after
        // the unsubscribe are ignored.
        context become monitoringTemperatureSensorState
      }
  }

  private[this] def compensating: Receive = {
    // Only matched while compensating; a failed write made in the flag-watching state, such as the
    // one from preStart, is not handled here.
    case PathNotFound(TCompPvPath, lastFound, _: Write[_]) =>
      logger.warn(s"Unable to write temperature PV to $TCompPvPath, last path found: $lastFound. Shutting down...")
      context stop self

    case SubscriptionTerminated(TemperaturePVPath) =>
      logger.warn(s"Subscription to temperature PV at $TemperaturePVPath has been terminated.")
      writeTCompPv(BadSensorPV)
      // The actor keeps its flag subscription, so a later good-quality Connected change subscribes
      // to the temperature PV again.
      context become monitoringTemperatureSensorState

    case PathNotFound(TemperaturePVPath, lastFound, _) =>
      logger.warn(s"Unable to subscribe to temperature PV at $TemperaturePVPath, last path found: $lastFound. Shutting down...")
      context stop self

    // Readings with any quality except waiting-for-initial-data are forwarded, so other bad
    // qualities reach the compensation PV along with their quality.
    case Changed(TemperaturePVPath, _, pvValue @ ValueOnly(FloatValueType(_))) if pvValue.quality != Quality.BadWaitingForInitialData =>
      writeTCompPv(pvValue.cast[Float](FloatValueType))
  }

  private[this] def writeTCompPv(pvValue: VariableValue[Float]) {
    informationModel ! AddressedV2(TCompPvPath, SessionData.defaultSystem, Write(pvValue))
  }

  private[this] def subscribe(path: Path) {
    informationModel ! AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(false)))
  }

  private[this] def unsubscribe(path: Path) {
    informationModel ! AddressedV2(path, SessionData.defaultSystem, Unsubscribe)
  }
}

object TemperatureCompensationActor {

  /**
   * The constructor is private, so this factory is the way to create the actor's Props.
   */
  def props(informationModel: ActorRef,
            snsBasePath: Path,
            temperatureMeasurementBasePath: Path): Props = Props(new TemperatureCompensationActor(informationModel, snsBasePath, temperatureMeasurementBasePath))
}
