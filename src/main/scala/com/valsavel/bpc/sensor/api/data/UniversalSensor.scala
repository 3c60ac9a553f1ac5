/*
 * Defines immutable sensor state records: hardware identity, the process-value control function,
 * and calibration with current and last factor sets, with each field held as a VariableValue.
 * Companion objects supply starting states built with InitialVariableValue, plus Monocle lenses
 * for reaching calibration fields. Changes such as going out of service or saving calibration
 * factors return new copies through case-class copy instead of mutating. Process values start as
 * NaN rather than zero.
 */
package com.valsavel.bpc.sensor.api.data

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Quality}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.symbollists.{CalError, CalSubState, CommunicationInterface, CommunicationProtocol}
import monocle.Lens
import monocle.macros.GenLens
import org.joda.time.Duration

import scala.concurrent.duration._

object UniversalSensor {
  case class HardwareInformation(available:VariableValue[Availability.Symbol],
                                 itemName: VariableValue[String],
                                 communicationInterface: VariableValue[CommunicationInterface.Symbol],
                                 digitalManufacturerName: VariableValue[String],
                                 communicationProtocol: VariableValue[CommunicationProtocol.Symbol]
                                )

  /**
   * Shared by ControlFunction.initial and withOutOfService for pvRaw and pv. NaN is unequal to
   * every number, itself included, so code testing for this value must use isNaN rather than ==.
   */
  private val universalPvInitValue = Double.NaN

  case class ControlFunction(pvRaw:VariableValue[Double],
                             pvRawEU:VariableValue[String],
                             pv:VariableValue[Double],
                             lowPassFilterDuration: VariableValue[Duration],
                             temperatureCompensationPV: VariableValue[Double]

                            ) {
    /**
     * Resets only pvRaw, pvRawEU and pv, giving each BadOutOfService quality.
     * lowPassFilterDuration and temperatureCompensationPV keep their current values and quality.
     */
    def withOutOfService = {
      // replaces the value and marks it as out of service
      def reset[T](vv:VariableValue[T], value:T) = vv.updated(value, quality = Quality.BadOutOfService)

      copy(
        pvRaw = reset(pvRaw, universalPvInitValue),
        pvRawEU = reset(pvRawEU, EngineeringUnit.empty.eu),
        pv = reset(pv, universalPvInitValue)
      )
    }
  }

  object ControlFunction {
    /**
     * The 2-second Scala duration becomes a Joda Duration of 2000 ms through asJoda. Temperature
     * compensation starts at 25.0.
     */
    def initial = ControlFunction(
      pvRaw = InitialVariableValue(universalPvInitValue),
      pvRawEU = InitialVariableValue(EngineeringUnit.empty.eu),
      pv = InitialVariableValue(universalPvInitValue),
      lowPassFilterDuration = InitialVariableValue(2.seconds.asJoda),
      temperatureCompensationPV = InitialVariableValue(25.0)
    )
  }

  case class Calibration(calSubState: VariableValue[CalSubState.Symbol],
                         calErrorReason: VariableValue[CalError.Symbol],
                         currentCalibrationFactors: CalibrationFactors,
                         lastCalibrationFactors:CalibrationFactors
                          ) {
    /**
     * Overwrites the previous last set with the current one and leaves current unchanged. Both
     * therefore hold the same factors until current is next replaced. Calling it after current has
     * changed would lose the earlier set.
     */
    def withCaptureLastCalibrationValues =
      copy(lastCalibrationFactors = currentCalibrationFactors)
  }

  object Calibration {
    object Lenses {
      /**
       * These focus a whole CalibrationFactors set inside a Calibration, so a caller can read or
       * replace current or last without rebuilding the record by hand.
       */
      val currentCalibrationFactor = GenLens[Calibration](_.currentCalibrationFactors)

      val lastCalibrationFactor = GenLens[Calibration](_.lastCalibrationFactors)
    }

    def initial: Calibration = Calibration(
      calSubState = InitialVariableValue(CalSubState.Nothing)(CalSubState.ValueType),
      calErrorReason = InitialVariableValue(CalError.Nothing)(CalError.ValueType),
      currentCalibrationFactors = CalibrationFactors.initial,
      lastCalibrationFactors = CalibrationFactors.initial
    )
  }

  case class CalibrationFactors(offset:VariableValue[Double],
                                slope:VariableValue[Double],
                                offsetEU:VariableValue[String],
                                slopeEU:VariableValue[String],
                                firstReferencePoint:VariableValue[Double],
                                secondReferencePoint:VariableValue[Double],
                                calTPV0:VariableValue[Double],
                                calTPV1:VariableValue[Double])

  object CalibrationFactors {

    object Lenses {
      val offsetEU: Lens[CalibrationFactors, VariableValue[String]] = GenLens[CalibrationFactors](_.offsetEU)
      val slopeEU: Lens[CalibrationFactors, VariableValue[String]] = GenLens[CalibrationFactors](_.slopeEU)
      /**
       * Built from new GenLens instances for the same two fields, not from offsetEU and slopeEU
       * above. It pairs the two unit fields through UtilityLenses.tupled.
       */
      val OffsetSlopeEU = UtilityLenses.tupled(GenLens[CalibrationFactors](_.offsetEU), GenLens[CalibrationFactors](_.slopeEU))
    }

    /**
     * Used for both current and last in Calibration.initial, so the two sets start equal: every
     * number 0.0 and both units empty.
     */
    def initial: CalibrationFactors = CalibrationFactors(
      offset = InitialVariableValue(0.0),
      slope = InitialVariableValue(0.0),
      offsetEU = InitialVariableValue(""),
      slopeEU = InitialVariableValue(""),
      firstReferencePoint = InitialVariableValue(0.0),
      secondReferencePoint = InitialVariableValue(0.0),
      calTPV0 = InitialVariableValue(0.0),
      calTPV1 = InitialVariableValue(0.0)
    )
  }
}
