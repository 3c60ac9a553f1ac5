/*
 * Describes the device's serial Modbus RTU buses and how to open them. A map keyed by bus path
 * gives each bus its port connection settings, all taken from settings, and its range of slave
 * unit addresses. The factory methods turn such an entry into Props for a ModbusSerialMasterActor,
 * using either standard RTU framing or bootloader framing.
 */
package com.valsavel.bpc.app

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.serial.{ConnectionSettings, Parity, SerialPortId, StopBits}
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.modbus.api.serial.BusData
import com.renvaro.controller.modbus.serial.SerialPortOpener
import com.renvaro.controller.modbus.serial.rtu.ModbusSerialMasterActor
import com.renvaro.controller.modbus.serialization.DefaultSerialModbusRtuSerializingComponent
import com.valsavel.bpc.modbus.bootloader.serializing.BootloaderProtocolSerializingExtension
import com.valsavel.bpc.realm.BpcDeviceRealm
import BpcDeviceRealm.{BusPath, SerialPort, SerialPortIdByBusPath}

import com.renvaro.controller.utils.unsigned._

object BpcSerialModbusSettings
{
  /**
   * Slave ranges per bus: DM has only unit 1, each SNS bus units 1 to 7, each BAY bus units 4 to
   * 7, each TSC bus 1 to 3, and each TMFC bus 1 and 2.
   */
  private[bpc] val bussesByPath =
    Map(
      BusPath.DM       -> busDataFromPortIdString(SerialPort.DM,       slavesStartIndex = 1, slavesEndIndex = 1),
      BusPath.LeftSNS  -> busDataFromPortIdString(SerialPort.LeftSNS,  slavesStartIndex = 1, slavesEndIndex = 7),
      BusPath.RightSNS -> busDataFromPortIdString(SerialPort.RightSNS, slavesStartIndex = 1, slavesEndIndex = 7),
      BusPath.LeftBAY  -> busDataFromPortIdString(SerialPort.LeftBAY,  slavesStartIndex = 4, slavesEndIndex = 7),
      BusPath.RightBAY -> busDataFromPortIdString(SerialPort.RightBAY, slavesStartIndex = 4, slavesEndIndex = 7),
      BusPath.LeftTSC  -> busDataFromPortIdString(SerialPort.LeftTSC,  slavesStartIndex = 1, slavesEndIndex = 3),
      BusPath.RightTSC -> busDataFromPortIdString(SerialPort.RightTSC, slavesStartIndex = 1, slavesEndIndex = 3),
      BusPath.LeftTMFC -> busDataFromPortIdString(SerialPort.LeftTMFC, slavesStartIndex = 1, slavesEndIndex = 2),
      BusPath.RightTMFC-> busDataFromPortIdString(SerialPort.RightTMFC,slavesStartIndex = 1, slavesEndIndex = 2)
    )

  /**
   * Rebuilt on every call by translating each bus path through SerialPortIdByBusPath, so two paths
   * that resolve to the same port string would leave only one entry.
   */
  private[bpc] def bussesBySerialPortId: Map[SerialPortId, BusData] =
    bussesByPath.map {
      case (path, busData) =>
        SerialPortId(SerialPortIdByBusPath(path)) -> busData
    }

  private[this] def busDataFromPortIdString(serialPortIdString: String, slavesStartIndex: Int, slavesEndIndex: Int): BusData =
    BusData(connectionSettings = settings(SerialPortId(serialPortIdString)),
            firstSlave         = UnitAddress(slavesStartIndex.toUByte),
            lastSlave          = UnitAddress(slavesEndIndex.toUByte))

  /**
   * All buses share 8N2 framing at 115200 baud: 11 bits per byte, about 10,470 bytes per second.
   */
  private[bpc] def settings(serialPortId: SerialPortId) =
    ConnectionSettings(serialPortId     = serialPortId,
                       baud             = 115200,
                       dataBits         = 8,
                       parity           = Parity.None,
                       stopBits         = StopBits.Two)

  private[bpc] def modbusProps(busData: BusData): Props =
    ModbusSerialMasterActor.props(DefaultSerialModbusRtuSerializingComponent, busData.connectionSettings, SerialPortOpener.Default)

  /**
   * Uses the same port settings as modbusProps, but serializes frames with the bootloader protocol
   * extension instead of the default RTU component.
   */
  private[bpc] def bootloaderModbusProps(busData: BusData): Props =
    ModbusSerialMasterActor.props(BootloaderProtocolSerializingExtension, busData.connectionSettings, SerialPortOpener.Default)

  /**
   * A path missing from bussesByPath makes Map.apply throw NoSuchElementException.
   */
  private[bpc] def modbusPropsByBusPath(busRoot: CanonicalPath): Props =
    modbusProps(bussesByPath(busRoot))
}
