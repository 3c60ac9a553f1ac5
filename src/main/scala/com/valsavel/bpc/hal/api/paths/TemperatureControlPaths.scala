/*
 * Builds typed addresses into the device information model for the temperature control unit of one
 * main-board partition, so callers can read or write values such as the setpoint, PID parameters
 * and actuator states through a path instead of by assembling elements by hand. The companion
 * holds one instance per position, plus small path groups for each actuator, each rooted at a base
 * path the class passes in. The class resolves its base path once through the device realm and
 * builds every other path from it by appending elements with "/". Enum-valued paths pass their
 * symbol list's value type explicitly, while the Double and Boolean paths pass none and take the
 * imported Double and Boolean value types.
 */
package com.valsavel.bpc.hal.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cmd => CmdList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, DoubleValueType}
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements.MainBoardElement
import com.valsavel.bpc.hal.api.common.elements.MainBoardElements
import com.valsavel.bpc.hal.api.elements.TCElements._
import com.valsavel.bpc.realm.BpcDeviceRealm.resolvePath
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.{ActuatorType => ActuatorTypeList, Constellation => ConstellationList, _}

object TemperatureControlPaths {

  /**
   * Shared instances for the two positions; each one builds every path below when it is created,
   * so reusing these avoids rebuilding identical trees.
   */
  val Left = TemperatureControlPaths(Position.Left)
  val Right = TemperatureControlPaths(Position.Right)

  object Actuators {

    /**
     * All eight heater paths sit directly under basePath, which the class sets to the heater's
     * extension node rather than to the heater component itself.
     */
    case class HeaterPaths(basePath: Path) {
      val Available = TypedPath[Availability.Symbol](basePath / AvailableElement)(Availability.ValueType)
      val ActuatorType = TypedPath[ActuatorTypeList.Symbol](basePath / ActuatorTypeElement)(ActuatorTypeList.ValueType)
      val State = TypedPath[StateList.Symbol](basePath / StateElement)(StateList.ValueType)
      val Out = TypedPath[Double](basePath / OutElement)
      val IPV = TypedPath[Double](basePath / IPVElement)
      val PPV = TypedPath[Double](basePath / PPVElement)
      val PMax = TypedPath[Double](basePath / PMaxElement)
      val TMax = TypedPath[Double](basePath / TMaxElement)
    }

    /**
     * Cooling shares Available, ActuatorType, State and Out with the heater, but adds ScaleOut,
     * feed and return temperatures and a minimum temperature instead of the heater's IPV, PPV,
     * PMax and TMax.
     */
    case class CoolingPaths(basePath: Path) {
      val Available = TypedPath[Availability.Symbol](basePath / AvailableElement)(Availability.ValueType)
      val ActuatorType = TypedPath[ActuatorTypeList.Symbol](basePath / ActuatorTypeElement)(ActuatorTypeList.ValueType)
      val State = TypedPath[StateList.Symbol](basePath / StateElement)(StateList.ValueType)
      val Out = TypedPath[Double](basePath / OutElement)
      val ScaleOut = TypedPath[Double](basePath / ScaleOutElement)
      val TPVFeed = TypedPath[Double](basePath / TPVFeedElement)
      val TPVReturn = TypedPath[Double](basePath / TPVReturnElement)
      val TMin = TypedPath[Double](basePath / TMinElement)
    }

    /**
     * The condenser exposes only a command and a state, with no values or limits.
     */
    case class CondenserPaths(basePath: Path) {
      val Cmd = TypedPath[CmdList.Symbol](basePath / CmdElement)(CmdList.ValueType)
      val State = TypedPath[StateList.Symbol](basePath / StateElement)(StateList.ValueType)
    }

    /**
     * Over-temperature shutdown paths, rooted under the temperature control's own extensions
     * rather than under any one actuator component.
     */
    case class ActuatorControlPaths(basePath: Path) {
      val OverTempShutdownResetCmdPath = TypedPath[CmdList.Symbol](basePath / OverTempShutdownResetCmdElement)(CmdList.ValueType)
      val IsOverTempShutdownActivePath = TypedPath[Boolean](basePath / IsOverTempShutdownActiveElement)
      val OverTempFlagPath = TypedPath[ActuatorTempFlag.Symbol](basePath / OverTempFlagElement)(ActuatorTempFlag.ValueType)
      val ActuatorSensorConnectedPath = TypedPath[SensorConnection.Symbol](basePath / ActuatorSensorConnectedElement)(SensorConnection.ValueType)
      val ActuatorStateHeuristicPath = TypedPath[TemperatureActuatorStateHeuristic.Symbol](basePath / TemperatureActuatorStateHeuristicElement)(TemperatureActuatorStateHeuristic.ValueType)

    }
  }

}

case class TemperatureControlPaths private(position: Position) {

  import TemperatureControlPaths._

  /**
   * For Position.Left the chain is Components, MainBoard, Components, the left partition element,
   * Components, TemperatureControl, and partitionElement picks the partition by position. Every
   * other path in this class extends this value, so changing it moves all of them.
   */
  val basePath = resolvePath(ComponentsElement / MainBoardElement / ComponentsElement / MainBoardElements.partitionElement(position) / ComponentsElement / MainBoardElements.TemperatureControlElement)

  /**
   * Each actuator root follows Components, then the actuator, then Extensions, then its own
   * extension element.
   */
  val heater = Actuators.HeaterPaths(basePath / ComponentsElement / HeaterElement / ExtensionsElement / HeaterExtensionElement)
  val cooling = Actuators.CoolingPaths(basePath / ComponentsElement / CoolingElement / ExtensionsElement / CoolingExtensionElement)
  val condenser = Actuators.CondenserPaths(basePath / ComponentsElement / CondenserElement / ExtensionsElement / CondenserExtensionElement)

  /**
   * Kept as a field because all eleven controller paths below share it as their parent.
   */
  val controlExtensionPath = basePath / ExtensionsElement / TemperatureControlExtensionElement
  val actuatorControl = Actuators.ActuatorControlPaths(basePath / ExtensionsElement / ActuatorControlExtensionElement)
  
  val Cmd = TypedPath[CmdList.Symbol](controlExtensionPath / CmdElement)(CmdList.ValueType)
  val State = TypedPath[StateList.Symbol](controlExtensionPath / StateElement)(StateList.ValueType)
  val Constellation = TypedPath[ConstellationList.Symbol](controlExtensionPath / ConstellationElement)(ConstellationList.ValueType)
  val CtrlOut = TypedPath[Double](controlExtensionPath / CtrlOutElement)
  val CtrlP = TypedPath[Double](controlExtensionPath / CtrlParamPElement)
  val CtrlI = TypedPath[Double](controlExtensionPath / CtrlParamIElement)
  val CtrlD = TypedPath[Double](controlExtensionPath / CtrlParamDElement)
  val CtrlIntegral = TypedPath[Double](controlExtensionPath / CtrlIntegralValueElement)
  val CtrlOutState = TypedPath[CtrlState.Symbol](controlExtensionPath / CtrlOutStateElement)(CtrlState.ValueType)
  val SP = TypedPath[Double](controlExtensionPath / SPElement)
  val PV = TypedPath[Double](controlExtensionPath / PVElement)

}
