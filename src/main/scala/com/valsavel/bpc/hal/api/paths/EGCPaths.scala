/*
 * Builds typed addresses for the exhaust gas condenser extension values on the sensor board at one
 * position. One base path is resolved through the device realm per instance. Each field appends a
 * child element to it and pairs the result with the value type used to read or write that element.
 */
package com.valsavel.bpc.hal.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{DeviceElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.symbollists.{Mode => ModeList, Cmd => CmdList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.hal.api.common.elements.{SensorBoardElements, ComponentTreeElements}
import com.valsavel.bpc.hal.api.elements.EGCElements
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import com.valsavel.bpc.symbollists.EGCState

case class EGCPaths(position: Position)
{
  /**
   * Must stay above the fields that use it, because Scala initialises vals in declaration order,
   * and a later declaration would leave them reading null here.
   */
  val basePath =
    BpcDeviceRealm.resolvePath(
      DeviceElements.ComponentsElement /
        ComponentTreeElements.sensorBoardElement(position) /
        DeviceElements.ComponentsElement /
        SensorBoardElements.ExhaustGasCondenserElement /
        FunctionSubElements.ExtensionsElement /
        EGCElements.EgcExtensionElement)

  val Connected: TypedPath[Boolean] = TypedPath(this.basePath / EGCElements.ConnectedElement)(ValueType.BooleanValueType)

  val Mode: TypedPath[ModeList.Symbol] = TypedPath(this.basePath  / FunctionSubElements.ModeElement)(ModeList.ValueType)
  val Cmd: TypedPath[CmdList.Symbol]  = TypedPath(this.basePath  / FunctionSubElements.CmdElement)(CmdList.ValueType)
  /**
   * The deice command and its setpoint use condenser-specific elements, but the command reuses the
   * generic command symbol type.
   */
  val CmdDeice: TypedPath[CmdList.Symbol]  = TypedPath(this.basePath  / EGCElements.CmdDeiceElement)(CmdList.ValueType)
  val State: TypedPath[StateList.Symbol]  = TypedPath(this.basePath  / FunctionSubElements.StateElement)(StateList.ValueType)
  val SubState: TypedPath[EGCState.Symbol]  = TypedPath(this.basePath  / FunctionSubElements.SubStateElement)(EGCState.ValueType)

  val SP: TypedPath[Double] = TypedPath(this.basePath / FunctionSubElements.SPElement)(ValueType.DoubleValueType)
  val PV: TypedPath[Double] = TypedPath(this.basePath / FunctionSubElements.PVElement)(ValueType.DoubleValueType)
  val SPDeice: TypedPath[Double] = TypedPath(this.basePath / EGCElements.SPDeiceElement)(ValueType.DoubleValueType)

  /**
   * Typed as a Joda duration rather than a number.
   */
  val Duration: TypedPath[org.joda.time.Duration] = TypedPath(this.basePath / EGCElements.DurationElement)(ValueType.DurationValueType)

}
