/*
 * Supplies, for one Position, the typed paths to values under EGCElements.CondenserElement. Each
 * field pairs one child path with the value type held there. Fields are fixed at construction, so
 * a different Position needs a new instance.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd => CmdList, Mode => ModeList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.hal.api.elements.EGCElements
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.EGCState

case class EGCPaths(position: Position) {

  /**
   * Shared root of every field below. It goes from the position's snsPath, through numbered
   * element 5, to the condenser element, so changing it moves all ten paths together.
   */
  val basePath: Path = position.snsPath / BaseElements.numberedElement(5) / EGCElements.CondenserElement

  val Connected = TypedPath(basePath / EGCElements.ConnectedElement)(ValueType.UShortValueType)
  val Mode = TypedPath(basePath / FunctionSubElements.ModeElement)(ModeList.ValueType)
  val Cmd = TypedPath(basePath / FunctionSubElements.CmdElement)(CmdList.ValueType)
  val CmdDeice = TypedPath(basePath / EGCElements.CmdDeiceElement)(CmdList.ValueType)
  val State = TypedPath(basePath / FunctionSubElements.StateElement)(StateList.ValueType)
  /**
   * SubState is typed with EGCState's value type, not the shared State symbol list used one line
   * above.
   */
  val SubState = TypedPath(basePath / FunctionSubElements.SubStateElement)(EGCState.ValueType)
  val SP = TypedPath(basePath / FunctionSubElements.SPElement)(ValueType.FloatValueType)
  val PV = TypedPath(basePath / FunctionSubElements.PVElement)(ValueType.FloatValueType)
  val SPDeice = TypedPath(basePath / EGCElements.SPDeiceElement)(ValueType.FloatValueType)
  val Duration = TypedPath(basePath / EGCElements.DurationElement)(ValueType.UShortValueType)

}
