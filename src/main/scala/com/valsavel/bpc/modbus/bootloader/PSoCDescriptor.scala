/*
 * Decodes a fixed-length block of Modbus register values into a description of a PSoC device: its
 * device id string, PSoC id, three short versions, silicon id and state. The FromRegisters
 * extractor checks the block length, then cuts each field out by the address and length given in
 * ModbusHeader and parses it. Bootloader mode is derived from the device id.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.modbus.api.{ModbusRegistersFormatter, RegisterValue}
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.modbus.bootloader.BootloaderActor.BootloaderId
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.Device.DeviceId.{Length => DeviceIdLength}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.Device.{HwVersion, IimVersion, SwVersion}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.UniqueId.{Address => UniqueIdAddress, Length => UniqueIdLength}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.{State, Id}
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.{PSoC, Length}
import com.valsavel.bpc.utils.psoc.SiliconId

import scala.collection.immutable.Seq

private[bootloader] case class PSoCDescriptor(deviceId: String,
                                              pSoCId: Id,
                                              iimVersion: ShortVersion,
                                              swVersion: ShortVersion,
                                              hwVersion: ShortVersion,
                                              siliconId: SiliconId,
                                              state: ModbusHeader.State) {
  /**
   * True when the device id contains BootloaderId anywhere as a substring, not only as an exact
   * match.
   */
  val isInBootloaderMode: Boolean = deviceId.contains(BootloaderId)
}

private[bootloader] object PSoCDescriptor {
  object FromRegisters {
    /**
     * Use it as a pattern, as in case FromRegisters(d). A block whose size differs from
     * ModbusHeader.Length matches nothing instead of being partly parsed.
     */
    def unapply(registers: Seq[RegisterValue]): Option[PSoCDescriptor] = if (registers.length != Length) None else
      for {
        // The device id is taken from the first registers with no drop, so it must sit at offset
        // zero of the block.
        deviceId ← ModbusRegistersFormatter.parseStringN(8, registers.take(DeviceIdLength))
        // If a version string parses but fails the ShortVersion.FromString pattern, the Option is
        // filtered to None. The whole descriptor then fails, as it does when any field parser
        // returns None.
        ShortVersion.FromString(iimVersion) ← ModbusRegistersFormatter.parseVersionString(registers.drop(IimVersion.Address.intValue).take(IimVersion.Length))
        ShortVersion.FromString(swVersion) ← ModbusRegistersFormatter.parseVersionString(registers.drop(SwVersion.Address.intValue).take(SwVersion.Length))
        ShortVersion.FromString(hwVersion) ← ModbusRegistersFormatter.parseVersionString(registers.drop(HwVersion.Address.intValue).take(HwVersion.Length))
        state ← State.FromRegisters.parse(registers.drop(PSoC.State.Address.intValue).take(PSoC.State.Length))
        psocId ← Id.FromRegisters.parse(registers.drop(Id.Address.intValue).take(Id.Length))
        siliconId ← SiliconId.fromRegisters(registers.drop(UniqueIdAddress.intValue).take(UniqueIdLength))
      } yield PSoCDescriptor(
        deviceId = deviceId,
        iimVersion = iimVersion,
        swVersion = swVersion,
        hwVersion = hwVersion,
        state = state,
        pSoCId = psocId,
        siliconId = siliconId)
  }
}
