/*
 * Builds typed paths from a bay position to the data elements of one pump in a drawer, and
 * recovers that pump from any path below it. The case class checks its indices when it is
 * constructed. It then derives a pump base path and a drive path under the drawer's numbered
 * element, and wraps each element in a TypedPath with its value type. The companion works in
 * reverse: FromPath trims a path back to its last pump element, and Prefix, MultiPumpElem and
 * PumpElem take that path apart to rebuild a PumpPaths.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.BaseElements.numberedElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{PVElement, _}
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.symbollists.Cal
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd => CmdSymbols}
import com.renvaro.controller.utils.performance.Maybe
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements._
import com.valsavel.bpc.pump.api.elements.MultiPumpElements._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.{BigTubeID => BigTubeIdSymbols, DispenseMode, Direction => DirectionSymbols, PumpState => PumpStateSymbols, PumpType => PumpTypeSymbols, SmallTubeID => SmallTubeIdSymbols}

/**
  * Collects the relative pathes from a given position to all elements of a pump
  * @param position Position of the bay in which the drawer of this pump is located
  * @param drawerIndex Number of the drawer in the bay (1-4). In multi pump terminology this is known as pump index where pump index = drawer index + 3
  * @param pumpIndex Number of the pump in the drawer (1-2)
  *                  In multi pump implementation this index belongs to the real pump elements
  */
case class PumpPaths(position:Position, drawerIndex:Int, pumpIndex:Int) {
  // A failed require throws IllegalArgumentException. FromPath also constructs through here, so a
  // parsed drawer or pump index outside these ranges throws instead of yielding Nothing.
  require(drawerIndex >= 1 && drawerIndex <= 4 ,"Currently, only drawers with number 1 to 4 are supported but got " + drawerIndex)
  require(pumpIndex >= 1 && pumpIndex <= 2, "Currently only 2 pumps per drawer are supported 1 and 2 but got " + pumpIndex)

  /**
   * The drawer's element number is drawerIndex + 3. For example, drawer 2, pump 1 gives bay /
   * numbered element 5 / pump element 1.
   */
  val basePath: Path = position.bayPath / numberedElement(drawerIndex + 3) / pumpElement(pumpIndex)
  /**
   * Sibling of the pump element under the same drawer, named "Drive" plus the pump index.
   * PumpType, GearRatio, NMin and NMax live here rather than under basePath.
   */
  private[this] val drivePath: Path = position.bayPath / numberedElement(drawerIndex + 3) / ChildReference("Drive" + pumpIndex)
  /**
   * Sits at drawer level, not under the pump, so both pumps of one drawer resolve to the same
   * path.
   */
  val CommunicationPV = TypedPath[Double](position.bayPath / numberedElement(drawerIndex + 3) / CommunicationElement / PVElement)

  /**
   * Symbol-valued paths pass the symbol list's ValueType explicitly in a second argument list,
   * while the Float paths leave that argument unwritten.
   */
  val PumpType    = TypedPath[PumpTypeSymbols.type#Symbol](drivePath / ChildReference("Type"))(PumpTypeSymbols.ValueType)
  val Available   = TypedPath[Availability.type#Symbol](basePath / AvailableElement)(Availability.ValueType)
  val Mode        = TypedPath[DispenseMode.type#Symbol](basePath / ModeElement)(DispenseMode.ValueType)
  val Cmd         = TypedPath[CmdSymbols.type#Symbol](basePath / CmdElement)(CmdSymbols.ValueType)
  val State       = TypedPath[PumpStateSymbols.type#Symbol](basePath / StateElement)(PumpStateSymbols.ValueType)

  val FCal        = TypedPath[Float](basePath / CalibrationElements.FCalElement)

  val CalCmd      = TypedPath[Cal.Cmd.type#Symbol](basePath / CalCmdElement)(Cal.Cmd.ValueType)
  val CalState    = TypedPath[Cal.State.type#Symbol](basePath / CalStateElement)(Cal.State.ValueType)
  val CalRef1     = TypedPath[Float](basePath / CalRef1Element)
  val CalRes1     = TypedPath[Float](basePath / CalRes1Element)

  val DirSP       = TypedPath[DirectionSymbols.type#Symbol](basePath / InternalMPElements.DirSPElement)(DirectionSymbols.ValueType)
  val DirPV       = TypedPath[DirectionSymbols.type#Symbol](basePath / InternalMPElements.DirPVElement)(DirectionSymbols.ValueType)
  val FSP         = TypedPath[Float](basePath / InternalMPElements.FSPElement)
  val FPV         = TypedPath[Float](basePath / InternalMPElements.FPVElement)
  val FSPMin      = TypedPath[Float](basePath / InternalMPElements.FSPMinElement)
  val FSPMax      = TypedPath[Float](basePath / InternalMPElements.FSPMaxElement)
  val VSP         = TypedPath[Float](basePath / InternalMPElements.VSPElement)
  val VPV         = TypedPath[Float](basePath / InternalMPElements.VPVElement)
  val VPVTot      = TypedPath[Float](basePath / InternalMPElements.VPVTotElement)
  val NSP         = TypedPath[Float](basePath / InternalMPElements.NSPElement)
  val NPV         = TypedPath[Float](basePath / InternalMPElements.NPVElement)
  val GearRatio   = TypedPath[Float](drivePath / InternalMPElements.GearRatioElement)
  val NMin        = TypedPath[Float](drivePath / InternalMPElements.NMinElement)
  val NMax        = TypedPath[Float](drivePath / InternalMPElements.NMaxElement)
  val BigTubeID   = TypedPath[BigTubeIdSymbols.type#Symbol](basePath / CalibrationElements.BigTubeIDElement)(BigTubeIdSymbols.ValueType)
  val SmallTubeID = TypedPath[SmallTubeIdSymbols.type#Symbol](basePath / CalibrationElements.SmallTubeIDElement)(SmallTubeIdSymbols.ValueType)
}

object PumpPaths {
  /**
   * Builds a pattern of the element name followed by digits, with the digits captured. A Scala
   * Regex extractor must match the whole string.
   */
  private[this] def regex(element: String) = (element + "([0-9]+)").r
  /**
   * Captures the word characters before "Bay" and hands them to the Position extractor.
   */
  private[this] val positionRegex      = "(\\w+)Bay".r
  private[this] val indexRegex = regex(PumpPrefix)

  object Prefix {
    def unapply(path: Path): Maybe[Position] = {
      val prefix = path match {
        // Looks only at the last element of the path. If that text does not form a Position, the
        // result is Nothing.
        case _ *:: PathElement(positionRegex(Position(position))) => Maybe(position)
        case _ => Maybe.Nothing
      }
      prefix
    }
  }

  object MultiPumpElem {
    // the multi pump element number is the drawer index + 3
    def unapply(elem: PathElement): Option[Int] = {
      elem match {
        // Accepts any element name and subtracts 3, so element 5 yields drawer 2. A name that is
        // not digits makes toInt throw NumberFormatException.
        case PathElement(index) => Some(index.toInt - 3)
        case _ => None
      }
    }
  }

  object PumpElem {
    def unapply(elem: PathElement): Option[Int] = {
      elem match {
        // Only elements matching the pump prefix plus digits match, so "…2" yields pump index 2.
        case PathElement(indexRegex(index)) => Some(index.toInt)
        case _ => None
      }
    }
  }

  object FromPath {
    def unapply(path: Path): Maybe[PumpPaths] = {
      def trimTillPumpElem(pathToTrim: Path): Path = {
        // Recursion ends on an empty path, so a path with no pump element trims away to nothing.
        if (pathToTrim.isEmpty) pathToTrim
        else pathToTrim match {
          // The last element is a pump element, so the trimmed path keeps it and drops everything
          // after it.
          case _ *:: PathElement(indexRegex(_)) => pathToTrim
          case init *:: last => trimTillPumpElem(init)
        }
      }

      val FromPath = trimTillPumpElem(path) match {
        // Reads from the right: the last element must be the pump element, the one before it the
        // drawer's numbered element, and the one before that the bay element.
        case (Prefix(position) *:: MultiPumpElem(drawerIndex)) *:: PumpElem(pumpIndex) =>
          Maybe(PumpPaths(position, drawerIndex, pumpIndex))
        case _ => Maybe.Nothing
      }

      FromPath
    }
  }
}
