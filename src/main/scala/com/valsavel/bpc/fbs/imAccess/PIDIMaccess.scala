/*
 * Builds the information-model access description of a PID control function's state, for any value
 * type A that has ValueType and NumericAndOrdering instances. The apply factory first creates a
 * Value descriptor with metadata for each PID quantity. It then binds each descriptor to a field
 * of State, Input, Params or Memory through Monocle lenses. These bindings are grouped under
 * input, parameter, memory and output children of a single control-function domain. The caller
 * supplies the setpoint access and the ranges, so the same builder serves different engineering
 * units.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, EngineeringUnits}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Value, Domain}
import com.renvaro.controller.utils.constraint._
import com.renvaro.controller.utils.lenses.UtilityLenses._
import com.renvaro.controller.utils.math.NumericAndOrdering
import com.renvaro.controller.utils.performance.numord.CustomBasicOps
import CustomBasicOps._
import com.valsavel.bpc.fbs.instance.PID._
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS
import monocle.macros.GenLens
import ValueType._

object PIDIMaccess {

  /**
   * Metadata for operator-writable variables: validation uses RejectionPolicy and immediate
   * persistence is off. Precision is left to the caller, and the Boolean flags below pass None.
   */
  private[this] def metaRW[A: ValueType](desc: String, eu: EngineeringUnit, constraint: Constraint[A], fractionalDigits: Option[Int]): VariableMetadata[A] = VariableMetadata(
    description = desc,
    eu = eu,
    constraint = constraint,
    fractionalDigits = fractionalDigits,
    writeable = true,
    immediatePersistence = false,
    validation = RejectionPolicy)

  /**
   * Metadata for read-only variables, which are shown with one fractional digit. History and
   * constraint default to WithoutHistory and Anything, so most read-only values need only a
   * description and a unit.
   */
  private[this] def metaRO[A: ValueType](desc: String, eu: EngineeringUnit, historyKind: HistoryKind[A] = WithoutHistory, constraint: Constraint[A] = Anything): VariableMetadata[A] = VariableMetadata(
    description = desc,
    eu = eu,
    constraint = constraint,
    fractionalDigits = Some(1),
    writeable = false,
    immediatePersistence = false,
    validation = RejectionPolicy,
    historyKind = historyKind)

  /**
   * Here spRange is used only for its extent, which sizes the dead band limits; the setpoint's own
   * constraint comes inside the caller's spAccess. The controllerOutputRange bounds both the
   * integral part and the control output. The result is the value of the final controlFunction
   * call.
   */
  def apply[A: ValueType](engUnit: EngineeringUnit,
                spAccess: Value[A],
                spRange: ValueRange[A],
                controllerOutputRange: Constraint[A])
               (implicit numericAndOrdering: NumericAndOrdering[A]): IMaccess[State[A]] = {
    // The additive zero of A, used as the inner bound of both dead band ranges.
    val zero = numericAndOrdering.numeric.zero

    // Holds the descriptors that the domain below refers to. The Implicits import supplies the
    // unary minus on A that the negative dead band bound needs.
    object values {
      import numericAndOrdering.Implicits._

      /**
       * All three gains share writable metadata with no constraint and three fractional digits;
       * only the description and the unit differ.
       */
      private def metaDataKx(desc: String, engUnit: EngineeringUnit) = metaRW[A](
        desc = desc,
        eu = engUnit,
        constraint = Anything,
        fractionalDigits = Some(3)
      )

      val pv = Value(metaRO[A](desc = "Sensor value aka process value.", eu = engUnit))
      /**
       * The empty unit marks K_p as a plain factor.
       */
      val kp = Value(metaDataKx("K_p", EngineeringUnit("")))
      val ki = Value(metaDataKx("K_i", BpcEngineeringUnits.IntegralUnit))
      val kd = Value(metaDataKx("K_d", BpcEngineeringUnits.DerivativeUnit))

      val deadbandEnabled = Value(
        metaRW[Boolean](
          desc = "Flag indicating whether the PID controller should make use of the dead band.",
          eu = EngineeringUnit(""),
          constraint = Anything,
          fractionalDigits = None
        ))
      /**
       * Covers the band below zero error. With an spRange extent of 10, accepted widths run from
       * -10 to 0.
       */
      val negativeDeadbandWidth = Value(
        metaRW[A](
          desc = "Negative dead band width extending below the error = SP - PV. (Must be negative or zero)",
          eu = engUnit,
          constraint = ValueRange(-spRange.extent, zero),
          fractionalDigits = Some(2)
        ))
      /**
       * Mirrors the negative band. With an extent of 10, accepted widths run from 0 to 10, so
       * neither side of the band can exceed the setpoint range's extent.
       */
      val positiveDeadbandWidth = Value(
        metaRW[A](
          desc = "Positive dead band width extending above the error = SP - PV. (Must be positive or zero)",
          eu = engUnit,
          constraint = ValueRange(zero, spRange.extent),
          fractionalDigits = Some(2)
        ))
      val autoresetEnabled = Value(
        metaRW[Boolean](
          desc = "Flag indicating whether the PID controller should make use of the autoreset feature: integral memory for calculating the controller output is assumed 0 within deadband. As soon as\u00a0the deadband is left we continue with the memory of the time of entering the deadband. " +
                 "Note: Autoreset only makes sense when deadband is enabled.",
          eu = EngineeringUnit(""),
          constraint = Anything,
          fractionalDigits = None
        ))

      /**
       * Writable, so the accumulated integral can be preset or cleared. It carries the same
       * constraint as the control output, so a written integral must lie within
       * controllerOutputRange.
       */
      val integralPart = Value(
        metaRW[A](
          desc = "Weighted (by K_i) integral part accumulated so far.",
          eu = BpcEngineeringUnits.IntegralUnit,
          constraint = controllerOutputRange,
          fractionalDigits = Some(3)
        ))
      /**
       * The only descriptor recorded WithHistory, and it always uses the concentration unit rather
       * than engUnit. Its output child uses an identity lens because controlValue sits directly on
       * State and not in a sub-record.
       */
      val controlValue = Value(
        metaRO[A](
          desc = "Control output value of this PID control.",
          eu = EngineeringUnits.ConcentrationUnit,
          historyKind = WithHistory,
          constraint = controllerOutputRange
        ))

      /**
       * Typed Long rather than A. This is why its lens below defaults to a Long 0 with
       * waiting-for-data quality instead of the numeric zero.
       */
      val runtimeNanos = Value(
        metaRO[Long](
          desc = "Passed nanoseconds since the process was started excluding pauses.",
          eu = EngineeringUnit("ns")
        ))
      /**
       * Read-only view of Memory.lastError, in the same unit as the process value.
       */
      val lastError = Value(
        metaRO[A](
          desc = "Last error (numeric difference between setpoint and process value).",
          eu = engUnit
        ))
    }

    // the optional runtime is exposed with a zero value until the first real one arrives
    val runtimeNanosLens = lensWithDefault(VariableValue[Long](0L, quality = Quality.BadWaitingForInitialData))(GenLens[Memory[A]](_.runtimeNanosOpt))

    //Domain
    CommonDomains.controlFunction("PID control",
      Domain.Child(FBS.InputsElement,
        GenLens[State[A]](_.input),
        CommonDomains.inputAccess(
          Domain.Child(FunctionSubElements.PVElement,
            GenLens[Input[A]](_.pv),
            values.pv
          )
        )
      ),
      Domain.Child(FBS.ParamsElement,
        GenLens[State[A]](_.params),
        CommonDomains.parameterAccess(
          Domain.Child(FunctionSubElements.SPElement,
            GenLens[Params[A]](_.sp),
            spAccess
          ),
          Domain.Child(FBS.KpElement,
            GenLens[Params[A]](_.kp),
            values.kp
          ),
          Domain.Child(FBS.KiElement,
            GenLens[Params[A]](_.ki),
            values.ki
          ),
          Domain.Child(FBS.KdElement,
            GenLens[Params[A]](_.kd),
            values.kd
          ),
          Domain.Child(FBS.DeadbandEnabledElement,
            GenLens[Params[A]](_.deadbandEnabled),
            values.deadbandEnabled
          ),
          Domain.Child(FBS.NegativeDeadbandElement,
            GenLens[Params[A]](_.negativeDeadbandWidth),
            values.negativeDeadbandWidth
          ),
          Domain.Child(FBS.PositiveDeadbandElement,
            GenLens[Params[A]](_.positiveDeadbandWidth),
            values.positiveDeadbandWidth
          ),
          Domain.Child(FBS.AutoresetEnabledElement,
            GenLens[Params[A]](_.autoresetEnabled),
            values.autoresetEnabled
          )
        )
      ),
    //Memory
      Domain.Child(FBS.MemoryElement,
        GenLens[State[A]](_.memory),
        CommonDomains.memoryAccess(
          Domain.Child(FBS.RuntimeNanos,
            runtimeNanosLens,
            values.runtimeNanos
          ),
          Domain.Child(FBS.LastErrorElement,
            GenLens[Memory[A]](_.lastError),
            values.lastError
          ),
          Domain.Child(FBS.IntegralPartElement,
            GenLens[Memory[A]](_.weightedIntegralPart),
            values.integralPart
          )
        )
      ),
      Domain.Child(FBS.OutputsElement,
        monocle.Lens.id,
        CommonDomains.outputAccess(
          Domain.Child(FBS.ControlValueElement,
            GenLens[State[A]](_.controlValue),
            values.controlValue
          )
        )
      )
    )
  }

}
