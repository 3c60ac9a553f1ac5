/*
 * Immutable message and data types for the Modbus bootloader package, built from serial-port,
 * unit-address, version and silicon-id values; the Internal messages are scoped to this package
 * alone.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.utils.psoc.SiliconId

object Api {

  /**
   * Descriptors are held in a Set, so descriptors with equal fields collapse into one entry.
   */
  final case class BootloaderPreProcessingHook(componentDescriptors: Set[InternalComponentDescriptor])
  final case class ContinueProgramming(componentsFailedInPreProcessing: Set[InternalComponentDescriptor])

  private[bootloader] object Internal {
    final case class ProgrammingSuccess(busId: SerialPortId, slave: UnitAddress, overallData: Int)
    /**
     * Progress is carried as two Int counts, sentData and overallData.
     */
    final case class ProgrammingProgressed(busId: SerialPortId, slave: UnitAddress, sentData: Int, overallData: Int)
    final case class ProgrammingFailed(busId: SerialPortId, slave: UnitAddress)
    final case class ConnectionFailed(busId: SerialPortId)
  }

  /**
   * Case-class equality makes two identifiers equal whenever bus and slave match.
   */
  case class BootloaderIdentifier(bus: SerialPortId, slave: UnitAddress)
  case class ComponentInfo(deviceId: String, iimVersion: ShortVersion, siliconId: SiliconId, currentState: ModbusHeader.State)

  /**
   * Equality covers all four fields, so the same bootloader with different flags gives distinct
   * Set entries.
   */
  final case class InternalComponentDescriptor(bootloaderIdentifier: BootloaderIdentifier,
                                                  info: ComponentInfo,
                                                  requiresUpdate: Boolean,
                                                  isInBootloaderMode: Boolean)

}
