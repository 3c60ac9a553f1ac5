/*
 * Maps a unit realm to the Modbus paths of five named pumps. Each path joins the Modbus root, the
 * unit's associated bay, a numbered module and a pump element.
 */
package com.valsavel.bpc.fbs

import com.renvaro.controller.common.informationmodel.constants.BaseElements.numberedElement
import com.valsavel.bpc.realm.BpcDeviceRealm.{Bay, ModbusPath}
import com.valsavel.bpc.realm.BpcUnitRealm

object FixedHardwareAssignment {
  // pump positions on the numbered modules of the unit's bay

  def feed1PumpPath(unitRealm: BpcUnitRealm) =
    ModbusPath / unitRealm.associatedBAY / numberedElement(6) / Bay.Pump1Element

  def feed2PumpPath(unitRealm: BpcUnitRealm) =
    ModbusPath / unitRealm.associatedBAY / numberedElement(4) / Bay.Pump1Element

  def acidPumpPath(unitRealm: BpcUnitRealm) =
    ModbusPath / unitRealm.associatedBAY / numberedElement(5) / Bay.Pump1Element

  /**
   * Module 5 carries acid on its first pump element and base on its second; module 6 pairs feed 1
   * and antifoam the same way.
   */
  def basePumpPath(unitRealm: BpcUnitRealm) =
    ModbusPath / unitRealm.associatedBAY / numberedElement(5) / Bay.Pump2Element

  def antifoamPumpPath(unitRealm:  BpcUnitRealm) =
    ModbusPath / unitRealm.associatedBAY / numberedElement(6) / Bay.Pump2Element
}
