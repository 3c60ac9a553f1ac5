/*
 * Builds an event creator that turns pH sensor state changes into at most one sensor-adjusted
 * event. It compares the calibration state before and after each change, and only the move from
 * finishing an in-process calibration back to idle yields the event. The event carries the
 * localized sensor name, the gap between the in-process reference value and the sample pH, the
 * reference value's engineering unit and the process position name, each wrapped for remote
 * localization. Every other transition yields no side effects.
 */
package com.valsavel.bpc.hal.events

import com.renvaro.controller.common.informationmodel.events.RemoteAwareLocalizer.{DoubleRemoteAwareLocalizer, simpleValueTypeLocalizer}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor._
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.formatter.Formatter.StringFormatter
import com.valsavel.bpc.BpcEvents
import com.valsavel.bpc.sensor.api.data.PHSensor
import com.valsavel.bpc.sensor.api.paths.PHPaths
import com.valsavel.bpc.symbollists.PHCalibration

object SensorAdjusted {
  /**
   * Used only when neither the reference value nor the sample pH metadata declares fractional
   * digits.
   */
  private val defaultFractionalDigits = 1

  /**
   * Wraps a number so it is rendered remotely with a fixed count of fractional digits.
   */
  private def remoteLocalizableValue(value: Double, fractionalDigits: Int) = {
    RemoteLocalizableValue(value)(new DoubleRemoteAwareLocalizer(fractionalDigits))
  }

  def phSensor(processPathOpt: Option[CanonicalPath], halPaths: PHPaths)(implicit localization: ItemLocalizationComponent#ItemLocalization) = new EventCreator[PHSensor] {
    override def apply(imAccess: IMaccess[PHSensor], stateFrom: PHSensor, stateTo: PHSensor): Seq[SideEffect] = {
      val imCalibration = halPaths.imAccess.Extensions.Sensor.Extensions.Calibration
      val inProcRefMeta = imCalibration.InProcessReferenceValue.variableMetadata
      val sampleMeta = imCalibration.SamplePH.variableMetadata

      val calibTo = stateTo.phSensorCalibration
      val calStateTo = calibTo.calState
      val calStateToVal: SymbolList#Symbol = calStateTo.value
      val calStateFromVal: SymbolList#Symbol = stateFrom.phSensorCalibration.calState.value

      // An in-process calibration has just finished
      if (calStateFromVal == PHCalibration.State.FinishingInProcessCalibration && calStateToVal == PHCalibration.State.Idle) {
        // Reference minus sample, so a reference of 7.20 and a sample of 7.05 give 0.15, and a
        // reference below the sample gives a negative delta.
        val delta = calibTo.currentCalibrationFactors.inProcessReferenceValue.value - calibTo.samplePH.value
        // Takes the larger of the two variables' fractional digits, each falling back to the
        // other's and then to 1. With reference 2 and sample unset this gives max(2, 2) = 2, and
        // with both unset it gives 1.
        val digits: Int = inProcRefMeta.fractionalDigits.getOrElse(sampleMeta.fractionalDigits.getOrElse(defaultFractionalDigits)).
          max(sampleMeta.fractionalDigits.getOrElse(inProcRefMeta.fractionalDigits.getOrElse(defaultFractionalDigits)))

        val sensorName = localization.localizedPath(halPaths.basePath.canonicalized)

        // The event is anchored at the calibration state path and carries that state's subject id.
        val ev = BpcEvents.sensorAdjusted(
          halPaths.CalState.path.canonicalized,
          Option(calStateTo.subjectId),
          processPathOpt)(
          RemoteLocalizableValue(sensorName)(simpleValueTypeLocalizer(StringValueType, StringFormatter)),
          remoteLocalizableValue(delta, digits),
          RemoteLocalizableValue(euWithBlank(inProcRefMeta.eu.eu))(simpleValueTypeLocalizer(StringValueType, StringFormatter)),
          RemoteLocalizableValue(processPathOpt.positionName)(simpleValueTypeLocalizer(StringValueType, StringFormatter))
        )

        Seq(SideEffect.Reaction.Event(ev))
      } else
        Seq.empty
    }
  }
}
