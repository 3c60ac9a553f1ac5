/*
 * Synchronizes serial Modbus busses with the information model by configuring the base actor with
 * this realm's bus map, device-info mapper, symbol lists and per-bus Modbus props. Startup enters
 * the initializing state with every configured bus pending, and a Skip message shrinks that
 * pending list.
 */
package com.valsavel.bpc.sync

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.synchronization.InternalModbusSerialSynchronizationActorV2
import com.renvaro.controller.modbus.api.serial.BusData
import com.valsavel.bpc.app.BpcSerialModbusSettings
import com.valsavel.bpc.realm.BpcDeviceRealm

class BpcInternalSerialSynchronizationActor(informationModel: ActorRef)
    extends InternalModbusSerialSynchronizationActorV2(
      informationModel,
      scala.collection.immutable.Seq.empty,
      BpcSerialModbusSettings.bussesByPath,
      BpcDeviceInfoMapper,
      BpcDeviceRealm.symbolListByInternalName,
      (busData: BusData) => BpcSerialModbusSettings.modbusProps(busData)
    ) {

  /**
   * The pending busses are exactly the keys of the bus map handed to the superclass.
   */
  override def preStart(): Unit =
    context.become(initializing(BpcSerialModbusSettings.bussesByPath.keys.toSeq))

  override protected def initializing(pendingBusses: Seq[CanonicalPath]): Receive = super.initializing(pendingBusses).orElse {

    // drop a bus from the pending list without waiting for it
    case BpcInternalSerialSynchronizationActor.Skip(busPath) => {
      // Skipping an unknown or already removed path re-enters the state with the list unchanged.
      context.become(initializing(pendingBusses.filterNot(x => x == busPath)))
    }
  }
}

object BpcInternalSerialSynchronizationActor {
  case class Skip(busPath: CanonicalPath)
}

// Replaces the device id of every reported device info with a fixed one.
object BpcDeviceInfoMapper extends (DeviceInfo => DeviceInfo) {

  override def apply(v1: DeviceInfo): DeviceInfo = v1.copy(deviceId = "7600218364")
}
