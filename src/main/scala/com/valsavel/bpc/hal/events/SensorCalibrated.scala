/*
 * Builds event creators for dissolved-oxygen and pH sensors that compare a sensor's previous and
 * new state and emit a sensor-calibrated event when calibration has just completed. Each factory
 * reads the calibration state and current calibration factors from its own sensor type. It takes
 * the offset and slope fractional digits from the information-model variable metadata and hands
 * everything to the shared createEvents. The event is attached to the calibration-state variable
 * path and carries the subject id of the new calibration state.
 */
package com.valsavel.bpc.hal.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.RemoteAwareLocalizer.{DoubleRemoteAwareLocalizer, simpleValueTypeLocalizer}
import com.renvaro.controller.common.informationmodel.events.RemoteLocalizableValue
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator.RichPathOpt
import com.renvaro.controller.common.informationmodel.imaccess.{IMAccessActor, IMaccess}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.BpcEvents._
import com.valsavel.bpc.sensor.api.data.UniversalSensor.CalibrationFactors
import com.valsavel.bpc.sensor.api.data.{DOSensor, PHSensor}
import com.valsavel.bpc.sensor.api.paths.{DOPaths, PHPaths}
import com.valsavel.bpc.symbollists.DOCalibration.{State => DOCalibrationState}
import com.valsavel.bpc.symbollists.PHCalibration.{State => PHCalibrationState}

object SensorCalibrated {

  /**
   * Fallback used when the Offset variable metadata declares no fractional digits, so offsets
   * still show one decimal.
   */
  private val defaultOffsetFractionalDigits: Int = 1
  /**
   * Fallback for the slope when its metadata gives no fractional digits, so slopes show as whole
   * numbers.
   */
  private val defaultSlopeFractionalDigits: Int = 0

  /**
   * Pairs a Double with a localizer configured for the given number of fractional digits.
   */
  private def remoteLocalizableValue(value: Double, fractionalDigits: Int) = RemoteLocalizableValue(value, new DoubleRemoteAwareLocalizer(fractionalDigits))

  // Emits a single sensor-calibrated event when the calibration has just finished, nothing otherwise.
  private def createEvents(basePath: => Path, justFinished: Boolean,
                           currentCalibrationFactors: CalibrationFactors,
                           offsetFractionalDigits: Option[Int],
                           slopeFractionalDigits: Option[Int],
                           processPathOpt: Option[CanonicalPath],
                           eventContextPath: Path,
                           eventSubject: SubjectId)(implicit localization: ItemLocalizationComponent#ItemLocalization): Seq[IMAccessActor.SideEffect] = {

    // Any other transition yields an empty sequence, so the caller gets no side effect at all.
    if (justFinished) {

      // basePath is by-name, so the path is only resolved and localized when an event is actually
      // built.
      val sensorName = localization.localizedPath(basePath.canonicalized)

      val offset = currentCalibrationFactors.offset.value
      val offsetEu = currentCalibrationFactors.offsetEU.value
      val slope = currentCalibrationFactors.slope.value
      val slopeEu = currentCalibrationFactors.slopeEU.value

      // Arguments run in a fixed order: sensor name, offset, offset unit, slope, slope unit,
      // position name. Units pass through euWithBlank and are formatted as plain strings.
      val ev = sensorCalibrated(
        eventContextPath.canonicalized,
        Option(eventSubject),
        processPathOpt
      )(
        RemoteLocalizableValue(sensorName, simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter)),
        remoteLocalizableValue(offset, offsetFractionalDigits.getOrElse(defaultOffsetFractionalDigits)),
        RemoteLocalizableValue(com.renvaro.controller.common.informationmodel.events.euWithBlank(offsetEu), simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter)),
        remoteLocalizableValue(slope, slopeFractionalDigits.getOrElse(defaultSlopeFractionalDigits)),
        RemoteLocalizableValue(com.renvaro.controller.common.informationmodel.events.euWithBlank(slopeEu), simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(processPathOpt.positionName, simpleValueTypeLocalizer(StringValueType, Formatter.StringFormatter))
      )
      // The event is wrapped as a Reaction side effect and is the only element of the sequence.
      Seq(IMAccessActor.SideEffect.Reaction.Event(ev))
    }
    else {
      Seq.empty
    }
  }


  def doSensor(processPathOpt: Option[CanonicalPath], halPaths: DOPaths)(implicit localization: ItemLocalizationComponent#ItemLocalization) = new EventCreator[DOSensor] {

    override def apply(imAccess: IMaccess[DOSensor], stateFrom: DOSensor, stateTo: DOSensor): Seq[IMAccessActor.SideEffect] = {
      // The whole calState is kept, not only its value, because its subjectId becomes the event
      // subject.
      val calStateTo = stateTo.calibration.calState
      val calStateToVal = calStateTo.value
      val calStateFromVal = stateFrom.calibration.calState.value

      import DOCalibrationState._

      // Calibration node in the information model, whose Offset and Slope metadata supply the
      // optional fractional digits.
      val imCalibration = halPaths.imAccess.Extensions.Sensor.Extensions.Calibration

      // justFinished holds only for Finishing to Idle. For example, Idle to Idle or Running to
      // Idle gives false and emits nothing.
      createEvents(
        halPaths.basePath,
        calStateFromVal == Finishing && calStateToVal == Idle,
        stateTo.calibration.universalSensorCalibration.currentCalibrationFactors,
        imCalibration.Offset.variableMetadata.fractionalDigits,
        imCalibration.Slope.variableMetadata.fractionalDigits,
        processPathOpt,
        halPaths.CalState.path,
        calStateTo.subjectId
      )
    }
  }

  /**
   * The pH variant mirrors doSensor but reads everything from phSensorCalibration and compares
   * PHCalibration states.
   */
  def phSensor(processPathOpt: Option[CanonicalPath], halPaths: PHPaths)(implicit localization: ItemLocalizationComponent#ItemLocalization) = new EventCreator[PHSensor] {

    override def apply(imAccess: IMaccess[PHSensor], stateFrom: PHSensor, stateTo: PHSensor): Seq[IMAccessActor.SideEffect] = {
      val calStateTo = stateTo.phSensorCalibration.calState
      val calStateToVal = calStateTo.value
      val calStateFromVal = stateFrom.phSensorCalibration.calState.value

      import PHCalibrationState._

      val imCalibration = halPaths.imAccess.Extensions.Sensor.Extensions.Calibration

      // Same Finishing to Idle test as doSensor, applied to the pH calibration states.
      createEvents(
        halPaths.basePath,
        calStateFromVal == Finishing && calStateToVal == Idle,
        stateTo.phSensorCalibration.universalSensorCalibration.currentCalibrationFactors,
        imCalibration.Offset.variableMetadata.fractionalDigits,
        imCalibration.Slope.variableMetadata.fractionalDigits,
        processPathOpt,
        halPaths.CalState.path,
        calStateTo.subjectId
      )
    }
  }
}
