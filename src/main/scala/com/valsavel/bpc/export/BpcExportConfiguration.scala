/*
 * Builds the table an export uses to turn canonical information-model paths into readable column
 * labels and to put those columns in a fixed order. Each entry of pathNames pairs a label with a
 * regex, which p builds from a path template by swapping its placeholder tokens for the regex
 * fragments held in the private[export] fields. pathName scans that table in order for the first
 * regex matching the whole path string. nameForPath keeps that entry's label, while pathOrdering
 * looks the matched regex up in canonicalOrdering to get its table position. Paths that match no
 * entry keep their own string as label and sort after every matched path.
 */
package com.valsavel.bpc.export

import com.renvaro.controller.common.histories.api.request.ExportConfiguration
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

/**
 * Fields initialise in declaration order, so pathNames is built once before canonicalOrdering,
 * which reads it. Moving canonicalOrdering above pathNames would make it read an uninitialised
 * field.
 */
case object BpcExportConfiguration extends ExportConfiguration {

  /**
   * Regex fragments that p splices in where the placeholder tokens stand. The unit, TMFC,
   * main-board partition and sensor-board fragments each match one or more of any character,
   * including '/', so a unit segment may span several path levels; the last three also require
   * their suffix. The device fragment matches exactly one digit from 1 to 9.
   */
  private[export] val unitRe: String = "(.+)"
  private[export] val deviceRe: String = "[1-9]"
  private[export] val tmfcRe: String = "(.+)TMFC"
  private[export] val mainBoardPartitionRe: String = "(.+)MainBoardPartition"
  private[export] val sensorBoardRe: String = "(.+)SensorBoard"

  /**
   * A sequence of (regex, label) pairs whose order matters twice: pathName returns the first regex
   * that matches, and canonicalOrdering uses each regex's index as its sort rank. Several labels
   * appear twice, once for a unit-level Functions path and once for a device-level hardware path,
   * so both sources export under one name while keeping separate ranks.
   */
  val pathNames = {
    // Location of a pump: drawer (MultiPump) index and pump index within that drawer
    case class PumpIndex(drawerIndex : Int, pumpIndex : Int)

    // Replaces the placeholders in a path template with the regexes matching them
    def p (path : String, unit : String, device : String, tmfc : String, mainBoardPartition : String, sensorBoard : String) : String =
      // String.replace matches the tokens literally, so their parentheses are plain text here, not
      // regex groups; the returned string is the regex. Example: "(unit)/Functions/PH/SP" becomes
      // the UnitsElement name followed by "/(.+)/Functions/PH/SP". The tmfc, partition and
      // sensor-board tokens carry slashes on both sides, which is why templates join them to
      // "Components" without a separator.
      path
        .replace(unit,
          BaseElements.UnitsElement.toString + "/" + unitRe + "/")
        .replace(device,
          BaseElements.DevicesElement.toString + "/" + deviceRe + "/")
        .replace(tmfc, "/" + tmfcRe + "/")
        .replace(mainBoardPartition, "/" + mainBoardPartitionRe + "/")
        .replace(sensorBoard, "/" + sensorBoardRe + "/")

    // Builds the Bay sub-path for one pump and ends it with a slash, so a mode or extension suffix
    // can be appended directly. Example: drawer 2, pump 2 (the base pump) gives
    // "Components/Bay/Components/MultiPump2/Components/Pump2/Extensions/Pump/".
    def pumpPath(pumpIndex : PumpIndex) =
      s"Components/Bay/Components/MultiPump${pumpIndex.drawerIndex}/Components/Pump${pumpIndex.pumpIndex}/Extensions/Pump/"

    // Placeholder tokens that p finds by their literal text, so templates must use these exact
    // strings. unit and device end in a slash and start a template; the other three are placed
    // mid-path.
    val unit = "(unit)/"
    val device = "(device)/"
    val tmfc = "/(tmfc)/"
    val mainBoardPartition = "/(mainBoardPartition)/"
    val sensorBoard = "/(sensorBoard)/"

    // Fixed drawer and pump positions on the Bay: feed 1 and anti-foam share drawer 3, acid and
    // base share drawer 2, and feed 2 uses drawer 1.
    val feed1Index = PumpIndex(drawerIndex = 3, pumpIndex = 1)
    val feed2Index = PumpIndex(drawerIndex = 1, pumpIndex = 1)
    val acidIndex = PumpIndex(drawerIndex = 2, pumpIndex = 1)
    val baseIndex = PumpIndex(drawerIndex = 2, pumpIndex = 2)
    val antifoamIndex = PumpIndex(drawerIndex = 3, pumpIndex = 2)

    // Pump sub-paths that the pump templates below insert between the main-board partition token
    // and the Modes or Extensions suffix.
    val feed1 = pumpPath(feed1Index)
    val feed2 = pumpPath(feed2Index)
    val acid = pumpPath(acidIndex)
    val base = pumpPath(baseIndex)
    val antifoam = pumpPath(antifoamIndex)

    // Trace of the first "Acid pump SP" entry:
    // "(device)/Components/MainBoard/Components/(mainBoardPartition)/" plus the acid sub-path plus
    // "Modes/Flow/SP" becomes the DevicesElement name followed by
    // "/[1-9]/Components/MainBoard/Components/(.+)MainBoardPartition/Components/Bay/Components/MultiPump2/Components/Pump1/Extensions/Pump/Modes/Flow/SP".
    // If two regexes can match the same path, the earlier entry wins.
    Seq(
      (p(unit + "Programming/ActiveProgram/ProgramRuntime", unit, device, tmfc, mainBoardPartition, sensorBoard),         "Process runtime (duration)"),
      (p(unit + "Functions/PH/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),                                    "pH SP"),
      (p(unit + "Functions/PH/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),                                    "pH PV"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/FunctionBlocks/PID/Outputs/ControlValue", unit, device, tmfc, mainBoardPartition, sensorBoard), "pH ctrl out"),

      (p(device + "Components/MainBoard/Components" + mainBoardPartition + acid + "Modes/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Acid pump SP"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/AcidPump/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),                        "Acid pump SP"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + acid + "Modes/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Acid pump PV"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/AcidPump/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),                        "Acid pump PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + acid + "Modes/Volume/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Acid pump volume PV"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/AcidPump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard),                 "Acid pump total volume"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + acid + "Extensions/Pump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Acid pump total volume"),

      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/XCO2/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "CO2 concentration SP"),
      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/XCO2/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "CO2 concentration PV"),

      (p(device + "Components/MainBoard/Components" + mainBoardPartition + base + "Modes/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump SP"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/BasePump/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump SP"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + base + "Modes/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump PV"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/BasePump/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + base + "Modes/Volume/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump volume PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + base + "Extensions/Pump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump total volume"),
      (p(unit + "Functions/PH/Extensions/FunctionBlock/Outputs/BasePump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Base pump total volume"),

      (p(unit + "Functions/DO/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "DO SP"),
      (p(unit + "Functions/DO/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "DO PV"),
      (p(unit + "Functions/DO/Extensions/FunctionBlock/FunctionBlocks/PID/Outputs/ControlValue",unit, device, tmfc, mainBoardPartition, sensorBoard), "DO ctrl out"),

      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Total gas flow SP"),
      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Total gas flow PV"),
      (p(unit + "Functions/DO/Extensions/FunctionBlock/Outputs/Mixer/Flow", unit, device, tmfc, mainBoardPartition, sensorBoard),               "Total gas flow"),
      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/XO2/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "XO2 SP"),
      (p(device + "Components" + tmfc + "Components/Submerse/Extensions/Mixer/XO2/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "XO2 PV"),
      (p(unit + "Functions/DO/Extensions/FunctionBlock/Outputs/Mixer/O2Concentration", unit, device, tmfc, mainBoardPartition, sensorBoard), "O2 Concentration"),

      (p(device + "Components/MainBoard/Components" + mainBoardPartition + "Components/StirrerControl/Extensions/AgitationExtension/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Agitation SP"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + "Components/StirrerControl/Extensions/AgitationExtension/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Agitation PV"),
      (p(unit + "Functions/DO/Extensions/FunctionBlock/Outputs/Stirrer/Agitation", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                     "Agitation"),

      (p(unit + "Functions/Temperature/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Temperature SP"),
      (p(unit + "Functions/Temperature/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Temperature PV"),
      (p(unit + "Functions/Temperature/Extensions/FunctionBlock/FunctionBlocks/PID/Outputs/ControlValue", unit, device, tmfc, mainBoardPartition, sensorBoard), "Temperature ctrl out"),

      (p(unit + "Functions/Feed1/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                     "Feed 1 SP"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed1 + "Modes/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Feed 1 SP"),
      (p(unit + "Functions/Feed1/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                     "Feed 1 PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed1 + "Modes/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Feed 1 PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed1 + "Modes/Volume/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Feed 1 volume PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed1 + "Extensions/Pump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Feed 1 total volume"),
      (p(unit + "Functions/Feed1/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard),                                              "Feed 1 total volume"),

      (p(unit + "Functions/Feed2/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                     "Feed 2 SP"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed2 + "Modes/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Feed 2 SP"),
      (p(unit + "Functions/Feed2/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                     "Feed 2 PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed2 + "Modes/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Feed 2 PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed2 + "Modes/Volume/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Feed 2 volume PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + feed2 + "Extensions/Pump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Feed 2 total volume"),
      (p(unit + "Functions/Feed2/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard),                                              "Feed 2 total volume"),

      (p(unit + "Functions/Agitation/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "Agitation SP"),
      (p(unit + "Functions/Agitation/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Agitation PV"),

      (p(device + "Components/MainBoard/Components" + mainBoardPartition + antifoam + "Modes/Flow/SP", unit, device, tmfc, mainBoardPartition, sensorBoard),    "Anti-foam pump flow SP"),
      (p(unit + "Functions/Antifoam/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                              "Anti-foam sensor PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + antifoam + "Modes/Volume/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "Anti-foam pump volume PV"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + antifoam + "Modes/Flow/PV", unit, device, tmfc, mainBoardPartition, sensorBoard),   "Anti-foam pump flow PV"),
      (p(unit + "Functions/Antifoam/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard),                                                       "Anti-foam pump total volume"),
      (p(device + "Components/MainBoard/Components" + mainBoardPartition + antifoam + "Extensions/Pump/Totalizer", unit, device, tmfc, mainBoardPartition, sensorBoard), "Anti-foam pump total volume"),
      (p(device + "Components" + sensorBoard + "Components/LevelSensors/Components/Sensor1/Extensions/Sensor/Extensions/Sensor/PVRaw", unit, device, tmfc, mainBoardPartition, sensorBoard), "Anti-foam level"),
      (p(unit + "Functions/Antifoam/Extensions/FunctionBlock/Memory/AntifoamState", unit, device, tmfc, mainBoardPartition, sensorBoard),                   "Anti-foam ctrl out state"),

      (p(unit + "Functions/EGC/SP", unit, device, tmfc, mainBoardPartition, sensorBoard), "EGC SP"),
      (p(unit + "Functions/EGC/PV", unit, device, tmfc, mainBoardPartition, sensorBoard), "EGC PV"),

      (p(device + "Time/CurrentOffsetUTC", unit, device, tmfc, mainBoardPartition, sensorBoard), "Local time offset")
    )
  }

  /**
   * Maps each regex string to its index in pathNames. If the same regex string appears twice,
   * toMap keeps the later index, while pathName returns the earlier entry.
   */
  private val canonicalOrdering : Map[String,Int] = pathNames.map(_._1).zipWithIndex.toMap

  // Maps a path to the first (regex, name) entry whose regex matches it; unmatched paths map to themselves.
  // The ordering uses the position of the matched regex in pathNames.
  private[export] def pathName(path: CanonicalPath): (String,String) = {
    // String.matches needs the regex to cover the entire path string, so a path with extra leading
    // or trailing segments matches no entry.
    val pathStr = path.toString
    // Scans the table in order and returns the matched tuple unchanged, so its first element is
    // the regex rather than the path; pathOrdering relies on this to find the rank.
    pathNames.collectFirst { case t@(re, _) if pathStr.matches(re) ⇒ t
    }.getOrElse((pathStr, pathStr))
  }

  /**
   * Returns the label of the matching entry, or the path's own string when no entry matches.
   */
  def nameForPath(path: CanonicalPath) = pathName(path)._2

  /**
   * Compares paths by the table position of their matched regex. An unmatched path is looked up by
   * its own string, which finds no rank unless it equals a regex string, so it gets Int.MaxValue.
   * It therefore sorts after every matched path and compares equal to other unmatched paths. Each
   * comparison reruns pathName on both paths, scanning the whole regex list.
   */
  val pathOrdering: Ordering[CanonicalPath] =
    Ordering.by {p => canonicalOrdering.getOrElse(pathName(p)._1, Int.MaxValue)}
}
