/*
 * Declares an event package whose vals each pair a priority, event kind, subclass and optional
 * notification channels (via typed or generic) with a function that turns the event's arguments
 * into an English message. The String aliases name each argument's role in those signatures.
 * printUnit and the implicit Direction formatter are helpers shared by several messages. Most
 * messages wrap each argument in ~~ before inserting it, while the generic sensor events insert
 * theirs directly.
 */
package com.valsavel.bpc

import com.renvaro.controller.common.informationmodel.events.EventSubclass.Unspecified
import com.renvaro.controller.common.informationmodel.events.{EventPackage, _}
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Type.{Audible, Visual}
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.symbollists.Direction
import org.joda.time.Duration

object BpcEvents extends EventPackage("76000100") {

  /**
   * These aliases are all plain String, so they label argument roles in the event signatures
   * without giving any compile-time separation; a function name passed where a process name is
   * expected still compiles.
   */
  type ProcessName = String
  type TemplateName = String
  type FunctionName = String
  type ActuatorName = String
  type PumpName = String
  type SensorName = String
  type ParameterName = String
  type Coordinate = String
  type ControllerMode = String
  type Position = String
  val unknownPosition: String = "unknown"
  type OrderNumber = String
  type EngineeringUnits = String

  /**
   * Appends " unit" to the position, so "left" yields "left unit"; callers lowercase the position
   * first, except unitFreed, which capitalizes it to start the sentence.
   */
  private[this] def printUnit(position: Position): String = position + " unit"

  /**
   * Being implicit inside this object, it is in scope wherever a Formatter[Direction.Symbol] is
   * required within these event definitions, such as directionChanged.
   */
  implicit case object DirectionFormatterForEvents extends Formatter[Direction.Symbol] {
    private[this] val CWString = "clockwise"
    private[this] val CCWString = "counter-clockwise"

    /**
     * Each direction maps to one fixed phrase, and fromString maps the same phrases back, so the
     * two methods form a round trip.
     */
    override def toString(a: Direction.Symbol): String = a match {
      case Direction.CW  => CWString
      case Direction.CCW => CCWString
    }

    /**
     * The capitalized constants are matched as stable identifiers, compared by equality, rather
     * than bound as new variables. Matching is exact and case-sensitive, so "Clockwise" or "
     * clockwise" gives None.
     */
    override def fromString(string: String): Option[Direction.Symbol] = string match {
      case CWString  => Some(Direction.CW)
      case CCWString => Some(Direction.CCW)
      case _         => None
    }

  }

  // event codes go here:

  val setupStarted = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, TemplateName, Position] { (processName, templateName, position) =>
    // The first literal ends in a space, so the two parts join as "... template "T" initialized on
    // left unit". The position is lowercased before ~~ and printUnit, so "LEFT" reads "left unit".
    s"""Process "${~~(processName)}" based on template "${~~(templateName)}" """ +
      s"""initialized on ${printUnit(~~(position.toLowerCase))}""".stripMargin
  }

  val setupCanceled = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, Position] { (processName, position) =>
    s"""Setup of process "${~~(processName)}" canceled on ${printUnit(~~(position.toLowerCase))}."""
  }

  val processRenamed = typed(Priority.Info, EventKind.Single, Unspecified).apply[ProcessName, ProcessName] { (oldName, newName) =>
    s"""Process renamed from "${~~(oldName)}" to "${~~(newName)}"."""
  }

  val conditioningStarted = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, Position] { (processName, position) =>
    s"""Conditioning started for process "${~~(processName)}" on ${printUnit(~~(position.toLowerCase))}."""
  }

  /**
   * The three cases cover every sequence length: empty, exactly one, and two or more. For Seq(a,
   * b, c), init is Seq(a, b), giving "Functions a, b and c have been ...".
   */
  val conditioningAutomaticFunctionStart = typed(Priority.Notice, EventKind.Single, Unspecified).apply[Seq[FunctionName]] {
    case Seq() => "No functions have been automatically started due to conditioning start."
    case Seq(oneFunction) => s"Function ${~~(oneFunction)} has been automatically started due to conditioning start."
    case init :+ last =>
      s"Functions ${init.map(~~(_)).mkString(", ")} and ${~~(last)} have been automatically started due to conditioning start."
  }

  /**
   * Unlike the Notice-level phase events, this one is raised at Warn and names the Visual
   * notification channel.
   */
  val conditioningStopped = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[ProcessName, Position] { (processName, position) =>
    s"""Conditioning of process "${~~(processName)}" discarded on """ +
      s"""${printUnit(~~(position.toLowerCase))}. """ +
      "Returned to Setup phase."
  }

  val conditioningAutomaticFunctionStop = typed(Priority.Notice, EventKind.Single, Unspecified) { () =>
    "All functions have been automatically stopped due to canceling conditioning."
  }

  val inoculationStarted = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, Position] { (processName, position) =>
    s"""Inoculation started for process "${~~(processName)}" on ${printUnit(~~(position.toLowerCase))}."""
  }

  /**
   * The two sentences are joined with a newline, so the message spans two lines.
   */
  val inoculationAutomaticFunctionStart = typed(Priority.Notice, EventKind.Single, Unspecified) { () =>
    "All functions have been automatically started due to inoculation start.\n" +
      "All totalizers have been reset due to inoculation start."
  }

  val processPaused = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Visual)).apply[ProcessName, Position] { (processName, position) =>
    s""""${~~(processName)}" on ${printUnit(~~(position.toLowerCase))} paused."""
  }

  /**
   * The pause length arrives as a Joda Duration and is passed through ~~ like the other arguments.
   */
  val processResumed = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, Position, Duration] { (processName, position, duration) =>
    s"""Process "${~~(processName)}" on ${printUnit(~~(position.toLowerCase))} resumed after ${~~(duration)} in pause."""
  }

  val processStopped = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ProcessName, Position] { (processName, position) =>
    s"""Process "${~~(processName)}" stopped on ${printUnit(~~(position.toLowerCase))}."""
  }

  val unitFreed = typed(Priority.Info, EventKind.Single, Unspecified).apply[Position] { positionId =>
    // The position is lowercased and then capitalized because it opens the sentence: "LEFT"
    // becomes "Left unit released.".
    s"""${printUnit(~~(positionId.toLowerCase.capitalize))} released."""
  }

  /**
   * The units string is appended right after each number with no separator, so the caller supplies
   * any leading blank. With " rpm", old 10 and new 12 give "from 10 rpm to 12 rpm".
   */
  val pidParameterChanged = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ParameterName, Double, Double, FunctionName, EngineeringUnits] {
    (parameterName, oldValue, newValue, functionName, euWithBlank) =>
      ~~(parameterName).capitalize +
        s" value changed for ${~~(functionName)} control " +
        s"""from ${~~(oldValue)}$euWithBlank to ${~~(newValue)}$euWithBlank."""
  }

  val pidModeChanged = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ControllerMode, ControllerMode, FunctionName] { (oldMode, newMode, functionName) =>
    s"""Controller mode changed from ${~~(oldMode)} to ${~~(newMode)} for function ${~~(functionName)}."""
  }

  /**
   * Same wording pattern as pidParameterChanged, with the coordinate added and "cascade" in place
   * of "control". The units again follow each value directly.
   */
  val cascadeParameterChanged = typed(Priority.Notice, EventKind.Single, Unspecified).apply[ParameterName, Coordinate, Double, Double, FunctionName, EngineeringUnits] {
    (parameterName, coordinate, oldValue, newValue, functionName, euWithBlank) =>
      ~~(parameterName).capitalize +
        s" parameter at coordinate ${~~(coordinate)} changed " +
        s"for ${~~(functionName)} cascade " +
        s"from ${~~(oldValue)}$euWithBlank to ${~~(newValue)}$euWithBlank."
  }

  val vesselKitChanged = typed(Priority.Info, EventKind.Single, Unspecified).apply[OrderNumber, OrderNumber] { (oldVesselVariantOrderNumber, newVesselVariantOrderNumber) =>
    s"""Vessel variant was changed from ${~~(oldVesselVariantOrderNumber)} to ${~~(newVesselVariantOrderNumber)}."""
  }

  val directionChanged = typed(Priority.Info, EventKind.Single, Unspecified).apply[ActuatorName, Direction.Symbol] { (actuatorName, newDirection) =>
    s"""Direction of ${~~(actuatorName)} changed to ${~~(newDirection)}."""
  }

  /**
   * The function name is capitalized after ~~ because it starts the message, and the units attach
   * to the value with no space.
   */
  val pumpPrimed = typed(Priority.Info, EventKind.Single, Unspecified).apply[FunctionName, Double, EngineeringUnits] { (functionName, value, euWithBlank) =>
    ~~(functionName).capitalize + s" was primed with ${~~(value)}$euWithBlank."
  }

  val foamStillPresent = typed(Priority.Info, EventKind.Single, Unspecified).apply[Position, Duration] { (position, duration) =>
    s"Foam still present on ${printUnit(~~(position.toLowerCase))} after waiting for ${~~(duration)}."
  }

  val totalizerReset = typed(Priority.Info, EventKind.Single, Unspecified).apply[ActuatorName] { actuatorName =>
    s"""Totalizer for "${~~(actuatorName)}" has been reset."""
  }

  val processRecordsExported = typed(Priority.Info, EventKind.Single, Unspecified).apply[ProcessName] { processName =>
    s"""Process records for "${~~(processName)}" exported."""
  }

  val pidDeadbandTurnedOn = typed(Priority.Notice, EventKind.Single, Unspecified).apply[FunctionName] { functionName =>
    s"Deadband has been turned on for function ${~~(functionName)}."
  }

  val pidDeadbandTurnedOff = typed(Priority.Notice, EventKind.Single, Unspecified).apply[FunctionName] { functionName =>
    s"Deadband has been turned off for function ${~~(functionName)}."
  }

  val pidAutoResetTurnedOn = typed(Priority.Notice, EventKind.Single, Unspecified).apply[FunctionName] { functionName =>
    s"Automatic reset of integral memory has been turned on for function ${~~(functionName)}."
  }

  val pidAutoResetTurnedOff = typed(Priority.Notice, EventKind.Single, Unspecified).apply[FunctionName] { functionName =>
    s"Automatic reset of integral memory has been turned off for function ${~~(functionName)}."
  }

  /**
   * The flow-rate units attach directly to the number, and the position is lowercased before
   * printUnit.
   */
  val pumpCalibrated = typed(Priority.Notice, EventKind.Single, Unspecified).apply[PumpName, Double, EngineeringUnits, Position] { (pumpName, flowRate, euWithBlank, position) =>
    ~~(pumpName).capitalize + s" has been calibrated at ${~~(flowRate)}$euWithBlank" + s" on ${printUnit(~~(position.toLowerCase))}."
  }

  val pumpCalibrationCanceled = typed(Priority.Notice, EventKind.Single, Unspecified).apply[PumpName] { pumpName =>
    s"Calibration of ${~~(pumpName)} has been canceled."
  }

  /**
   * Uses generic instead of typed, so its arguments arrive as one sequence. This case matches only
   * a sequence of exactly six elements. Values are inserted directly rather than through ~~, and
   * the position goes through toString and lowercase before printUnit.
   */
  val sensorCalibrated = generic(Priority.Notice) {
    case Seq(sensorName, offset, offsetEuWithBlank, slope, slopeEuWithBlank, position) =>
      s"$sensorName".capitalize +
        s" has been calibrated with $offset$offsetEuWithBlank as offset and $slope$slopeEuWithBlank as slope" +
        s" on ${printUnit(position.toString.toLowerCase)}."
  }

  val sensorCalibrationCanceled = typed(Priority.Notice, EventKind.Single, Unspecified).apply[SensorName] { sensorName =>
    s"Calibration of ${~~(sensorName)} has been canceled."
  }

  /**
   * Raised at Warn on both the Audible and Visual channels.
   */
  val processRecordsHaveBeenAutomaticallyDeleted = typed(Priority.Warn, EventKind.Single, Unspecified, notificationChannels = Set(Audible, Visual)).apply[Int] { count: Int =>
    // Only a count of exactly 1 takes the singular wording; every other value, including 0, uses
    // the plural form, e.g. 3 gives "The 3 oldest records ...".
    if (count == 1) {
      s"The oldest record has been deleted to free data storage space for current processes."
    } else {
      s"The ${~~(count)} oldest records have been deleted to free data storage space for current processes."
    }
  }

  /**
   * Like sensorCalibrated, this matches only a sequence of exactly four elements: sensor name,
   * delta, its units and position. The delta's units are appended with no separator.
   */
  val sensorAdjusted = generic(Priority.Notice) {
    case Seq(sensorName, delta, deltaEuWithBlank, position) =>
      s"$sensorName".capitalize +
        s" has been adjusted in-process with a delta of $delta$deltaEuWithBlank " +
        s"on ${printUnit(position.toString.toLowerCase)}."
  }

  val sensorAdjustmentCanceled = typed(Priority.Notice, EventKind.Single, Unspecified).apply[SensorName] { sensorName =>
    s"In-process adjustment of ${~~(sensorName)} has been canceled."
  }

}
