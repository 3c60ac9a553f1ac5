/*
 * Builds the information-model paths for one pump, addressed by position, drawer index and pump
 * index, and parses such paths back. The case class validates its indices, builds the pump's base
 * path from the main board down through partition, bay, multi-pump and pump elements, and resolves
 * every mode, calibration and hardware path against it. The companion lists the pumps of one
 * position and offers extractors that read a `PumpPaths` out of any path at or below a pump. Its
 * regexes match an element name in full, so a prefix followed by extra text does not match.
 */
package com.valsavel.bpc.pump.api.paths

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path, PathElement, *::}
import com.renvaro.controller.common.informationmodel.symbollists
import com.renvaro.controller.common.informationmodel.constants.DeviceElements
import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.performance.Maybe.Nothing
import com.valsavel.bpc.hal.api.common.elements.{ComponentTreeElements, MainBoardElements}
import com.valsavel.bpc.pump.api.elements.MultiPumpElements
import com.valsavel.bpc.pump.api.access.PumpIMAccess
import com.valsavel.bpc.realm.BpcDeviceRealm.resolvePath
import com.valsavel.bpc.realm.Position

import scala.annotation.tailrec
import scala.util.matching.Regex

/**
  * Helper class which defines and provides the paths to all information model elements on a pump required for operating the pump.
  *
  * @param position position of the pump
  * @param drawerIndex index of the drawer inside the bioreactor
  * @param pumpIndex index of pump inside the drawer
  */
case class PumpPaths(position: Position, drawerIndex: Int, pumpIndex: Int) {

  // Both checks throw `IllegalArgumentException` during construction, so `FromPath` also throws
  // instead of returning `Nothing` when a parsed path holds, say, drawer 5.
  require(drawerIndex >= 1 && drawerIndex <= 4 , s"Currently, only drawers with number 1 to 4 are supported but got ${drawerIndex}")
  require(pumpIndex >= 1 && pumpIndex <= 2 , s"Currently only 2 pumps per drawer are supported 1 and 2 but got ${pumpIndex}")

  // label of the pump location, e.g. "1", "2a" or "2b"
  val locationName = {
    // Drawer 1 gets no suffix, while other drawers append a letter per pump. For example, drawer 3
    // with pump 2 gives "3b". The inner match covers every case because the checks above limit
    // `pumpIndex` to 1 or 2.
    drawerIndex match {
      case 1 => "1"
      case _ => pumpIndex match {
        case 1 => s"${drawerIndex}a"
        case 2 => s"${drawerIndex}b"
      }
    }
  }

  /********************* Pump Base Path ********************/
  val basePath = resolvePath(DeviceElements.ComponentsElement / ComponentTreeElements.MainBoardElement /
    DeviceElements.ComponentsElement / MainBoardElements.partitionElement(position) /
    DeviceElements.ComponentsElement / MainBoardElements.BayElement /
    DeviceElements.ComponentsElement / MultiPumpElements.multiPumpElement(drawerIndex) /
    DeviceElements.ComponentsElement / MultiPumpElements.pumpElement(pumpIndex))

  /**
   * Every path below is built by joining a node of this access tree with `basePath`. `path` gives
   * an untyped path, while `typedPath` pairs it with the node's value type.
   */
  val imAccess = PumpIMAccess.forMSP(position, drawerIndex, pumpIndex)
  // Common
  private val modesIMAccess = imAccess.Extensions.Pump.Modes
  private val calibrationAccess = imAccess.Extensions.Pump.Extensions.Calibration

  val flowPath = modesIMAccess.Flow.path(basePath)
  val volumePath = modesIMAccess.Volume.path(basePath)
  val speedPath = modesIMAccess.Speed.path(basePath)

  // Hardware extension
  val PumpTypePath = imAccess.Extensions.HardwareExtension.PumpType.typedPath(basePath)
  val RawAvailable = imAccess.Extensions.HardwareExtension.RawAvailable.typedPath(basePath)
  val CommunicationPV = imAccess.Extensions.HardwareExtension.CommunicationPV.typedPath(basePath)
  val Available = imAccess.Extensions.HardwareExtension.Available.typedPath(basePath)

  // Pump extensions access
  // Pump
  val Mode = imAccess.Extensions.Pump.Extensions.Pump.DispenseMode typedPath(basePath)
  /**
   * Here the typed path is assembled by hand from the raw `Cmd` path, with
   * `symbollists.Cmd.ValueType` as its value type.
   */
  val Cmd = TypedPath(imAccess.Extensions.Pump.Cmd.path(basePath))(symbollists.Cmd.ValueType)
  val State = imAccess.Extensions.Pump.Extensions.Pump.PumpState typedPath(basePath)

  // Calibration
  val SmallTubeIDPath = calibrationAccess.SmallTubeID typedPath(basePath)
  val BigTubeIDPath = calibrationAccess.BigTubeID typedPath(basePath)
  val FCal = calibrationAccess.FCal typedPath(basePath)
  val CalRes = calibrationAccess.CalRes typedPath(basePath)
  val calState = calibrationAccess.State typedPath(basePath)


  // Pump common access
  val DirSP = imAccess.Extensions.Pump.Extensions.Pump.Direction.SP typedPath(basePath)
  val DirPV = imAccess.Extensions.Pump.Extensions.Pump.Direction.PV typedPath(basePath)

  // Flow mode access
  val FlowSP = modesIMAccess.Flow.SP typedPath(basePath)
  val FlowPV = modesIMAccess.Flow.PV typedPath(basePath)
  val FlowSPMin = modesIMAccess.Flow.Extensions.SP.Min typedPath(basePath)
  val FlowSPMax = modesIMAccess.Flow.Extensions.SP.Max typedPath(basePath)

  // Volume mode access
  val VolumeSP = modesIMAccess.Volume.SP typedPath(basePath)
  val VolumePV = modesIMAccess.Volume.PV typedPath(basePath)
  val VolumeTotalizer = imAccess.Extensions.Pump.Extensions.Pump.Totalizer typedPath(basePath)

  // Speed mode access
  val SpeedSP = modesIMAccess.Speed.SP typedPath(basePath)
  val SpeedPV = modesIMAccess.Speed.PV typedPath(basePath)
  val SpeedNMin = modesIMAccess.Speed.Extensions.SP.Min typedPath(basePath)
  val SpeedNMax = modesIMAccess.Speed.Extensions.SP.Max typedPath(basePath)
  val MotorNMin = modesIMAccess.Speed.Extensions.SP.MotorMin typedPath(basePath)
  val MotorNMax = modesIMAccess.Speed.Extensions.SP.MotorMax typedPath(basePath)
  val GearRatio = modesIMAccess.Speed.Extensions.SP.GearRatio typedPath(basePath)
}

object PumpPaths {

  def allForPositionForMSP(position: Position): Seq[PumpPaths] =
    for {
      // This yields five pumps in this order: (1,1), (2,1), (2,2), (3,1), (3,2).
      drawerIndex <- Seq(1, 2, 3)
      pumpIndex <- Seq(1, 2) if drawerIndex != 1 || pumpIndex != 2 // drawer 1 has a single pump, all other drawers have 2 pumps
    } yield new PumpPaths(position, drawerIndex, pumpIndex)

  /**
    * Extracts the pump paths from a path pointing to a pump or to an element below it
    */
  object FromPath {
    /**
     * The path is first shortened to its deepest pump element, so a path ending at a setpoint
     * below a pump still yields that pump. An empty path, or one with no pump element, yields
     * `Nothing`.
     */
    def unapply(path: Path): Maybe[PumpPaths] = {

      // cuts off all trailing elements until the last element is a pump element
      @tailrec
      def trimTillPumpElem(pathToTrim: Path): Path =
        // `*::` splits a path into everything but the last element and the last element. Each
        // recursive step drops one trailing element until the last one matches the pump prefix
        // followed by digits.
        pathToTrim match {
          case _ if pathToTrim.isEmpty => pathToTrim
          case _ *:: PathElement(indexRegex(_)) => pathToTrim
          case noPumpPath *:: _ => trimTillPumpElem(noPumpPath)
        }

      trimTillPumpElem(path) match {
        // The nested pattern mirrors the tail of `basePath`, read from the right: the pump
        // element, a components element, the multi-pump element, and then a prefix that `Prefix`
        // must accept.
        case ((Prefix(position) *:: MultiPumpElem(drawerIndex)) *:: componentsElem) *:: PumpElem(pumpIndex)
          if DeviceElements.ComponentsElement == componentsElem =>
          Maybe(new PumpPaths(position, drawerIndex, pumpIndex))
        case _ => Nothing
      }
    }
  }

  /**
    * Extracts the pump index
    */
  object PumpElem {
    /**
     * The pump prefix must be followed only by digits. `toInt` then turns, for example, a trailing
     * "2" into 2.
     */
    def unapply(elem: PathElement): Option[Int] =
      elem match {
        case PathElement(indexRegex(index)) => Some(index.toInt)
        case _ => None
      }
  }

  /**
    * Extracts the drawer index
    */
  object MultiPumpElem {
    def unapply(elem: PathElement): Option[Int] =
      elem match {
        case PathElement(drawerRegex(index)) => Some(index.toInt)
        case _ => None
      }
  }

  /**
    * Extracts the position
    */
  object Prefix {
    def unapply(path: Path): Maybe[Position] =
      path match {
        // The pattern reads backwards from the end: components, bay, components, and then a
        // partition element. The name of the partition element, minus its suffix, must also match
        // `Position`'s extractor. Elements before the partition element are not checked.
        case (((_ *:: PathElement(positionRegex(Position(position)))) *:: partitionComponentsElem) *:: bayElement) *:: bayComponentsElem
          if DeviceElements.ComponentsElement == partitionComponentsElem
            && MainBoardElements.BayElement == bayElement
            && DeviceElements.ComponentsElement == bayComponentsElem =>
          Maybe(position)
        case _ => Nothing
      }
  }

  /**
   * `\w+` captures the part of the element name that comes before `PartitionSuffix`.
   */
  private val positionRegex: Regex = ("""(\w+)""" + MainBoardElements.PartitionSuffix).r
  private val drawerRegex: Regex = regex(MultiPumpElements.MultiPumpPrefix)
  private val indexRegex: Regex = regex(MultiPumpElements.PumpPrefix)

  /**
   * The prefix is followed by a capture group of one or more digits, and that captured number
   * becomes the index.
   */
  private def regex(element: String): Regex = (element + """([0-9]+)""").r
}
