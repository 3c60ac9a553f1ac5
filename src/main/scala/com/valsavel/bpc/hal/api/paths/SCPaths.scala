/*
 * Builds the information-model addresses for one board position's stirrer control, under that
 * partition's agitation extension. basePath is resolved once through BpcDeviceRealm, and each
 * typed path appends one element to it. All variables therefore share one prefix and differ only
 * in their last segment. The type parameter fixes each value's type: symbol lists for motor type,
 * command, state and both directions, and Double for the numeric values.
 */
package com.valsavel.bpc.hal.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.realm.{BpcDeviceRealm, Position}
import com.valsavel.bpc.hal.api.common.elements.{MainBoardElements, ComponentTreeElements}
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.valsavel.bpc.hal.api.elements.SCElements._
import com.valsavel.bpc.symbollists.{Direction, MotorType => MotorTypeS }
import com.renvaro.controller.common.informationmodel.symbollists.{State => StateS, Cmd => CmdS}
import ValueType._

// Teilmodel Stirrercontrol
case class SCPaths(position: Position) {

  /**
   * The chain walks components, main board, components, the position's partition, components,
   * stirrer control, extensions, then agitation extension. Vals initialise top to bottom, so this
   * must stay above the typed paths, which would otherwise read a null base.
   */
  val basePath: Path = BpcDeviceRealm resolvePath (
    ComponentsElement /
      ComponentTreeElements.MainBoardElement /
      ComponentsElement /
      MainBoardElements.partitionElement(position) /
      ComponentsElement /
      MainBoardElements.StirrerControlElement /
      ExtensionsElement /
      AgitationExtensionElement
    )

  val MotorType = TypedPath[MotorTypeS.Symbol](basePath / MotorTypeElement)
  val Cmd = TypedPath[CmdS.Symbol](basePath / CmdElement)
  val State = TypedPath[StateS.Symbol](basePath / StateElement)
  val SP = TypedPath[Double](basePath / SPElement)
  val PV = TypedPath[Double](basePath / PVElement)
  val NMin = TypedPath[Double](basePath / NMinElement)
  val NMax = TypedPath[Double](basePath / NMaxElement)
  val DirSP = TypedPath[Direction.Symbol](basePath / DirSPElement)
  val DirPV = TypedPath[Direction.Symbol](basePath / DirPVElement)
  /**
   * PPV is bound to the power consumption element, not to an element named after PV.
   */
  val PPV = TypedPath[Double](basePath / PowerConsumptionElement)
  val Torque = TypedPath[Double](basePath / TorqueElement)

}
