/*
 * Decodes a device's identification block from a run of Modbus registers into a DeviceInfo event.
 * Each field starts at a fixed register offset: the id at 0, the IIM version at 4, the software
 * version at 6 and the hardware version at 8. Each field is decoded by RegistersFormatter, with
 * its binding type choosing the format.
 */
package com.renvaro.controller.common.synchronization.bus

import com.renvaro.controller.common.informationmodel.binding.{DeviceInfo => DeviceInfoBinding}
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.synchronization.formatter.modbus.RegistersFormatter._
import com.renvaro.controller.modbus.api.{RegisterAddress, RegisterValue}

import scala.collection.immutable

object ModbusDeviceInfo {

  private val IIMVersionIndex: RegisterAddress = RegisterAddress(4)
  private val SwVersionIndex: RegisterAddress = RegisterAddress(6)
  private val HwVersionIndex: RegisterAddress = RegisterAddress(8)

  private[bus] val DeviceIdStartAddress: RegisterAddress = RegisterAddress(0)
  /**
   * The block ends after the hardware version, so the length is its offset 8 plus the register
   * count of one UShortFormatter value.
   */
  private[bus] val DeviceInfoLength: Int = HwVersionIndex.intValue + UShortFormatter.numRegisters

  private[bus] def apply(contextPath: Path, registers: immutable.Seq[RegisterValue]): DeviceInfo = {
    import DeviceInfoBinding.{DeviceIdType, IIMVersionType, SWVersionType, HWVersionType}

    // Each .get throws when a field fails to decode, so a malformed block aborts the whole call
    // and never yields a partial DeviceInfo.
    val id = fromRegisters[String, DeviceIdType](registers).get
    val iimVersion = fromRegisters[String, IIMVersionType](registers.drop(IIMVersionIndex.intValue)).get
    val swVersion = fromRegisters[String, SWVersionType](registers.drop(SwVersionIndex.intValue)).get
    val hwVersion = fromRegisters[String, HWVersionType](registers.drop(HwVersionIndex.intValue)).get

    DeviceInfo(contextPath, id, iimVersion, swVersion, hwVersion)
  }

}
