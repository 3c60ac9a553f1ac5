package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.fbs.api.{FunctionBlock, Nanos}
import com.valsavel.bpc.fbs.instance.PID._
import com.valsavel.bpc.fbs.utils.{DurationTo, Initial}
import monocle.Lens
import org.joda.time.{DateTime, DateTimeZone, Duration}

import scala.concurrent.duration.DurationDouble
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._

/**
 * A finite-difference PID control function block.
 *
 * The integral part is stored already weighted, i.e. the weights and the cumulations are kept in one component.
 * Outside, only weighted values are seen. The weighted integral part is kept within the range of the
 * controller output.
 *
 * The time passed between two consecutive calls is measured and used as sampling time.
 *
 * This function block has an internal dead band with adjustable extent. Internally, the error signal is then
 * shifted to exclude the dead band extent.
 * The lower and upper dead band extents can be adjusted separately.
 *
 * In case automatic reset and dead band are enabled and the process value is inside the dead band,
 * the control output is set to zero while the weighted integral part is kept unchanged.
 *
 * The control output and the weighted integral part are clamped to [minControlOut, maxControlOut].
 */
final class PID[V: ValueType : DurationTo](minControlOut: VariableValue[V], maxControlOut: VariableValue[V])
                           (implicit fractional: Fractional[VariableValue[V]],
                            logger: Logger)
  extends FunctionBlock[State[V]] {

  /**
   * The bounds are fixed at construction and apply to both the output and the stored integral.
   */
  private[this] val clampToControllerRange: (VariableValue[V]) => VariableValue[V] = PID.clamp(minControlOut, maxControlOut)(_)

  /**
   * Advances the PID controller using explicit time delta values.
   *
   * @param tNanos   current system time
   * @param dtSeconds time passed since last computation
   * @param state    regarded state of controller
   */
  private[this] def advanceInternal(tNanos: VariableValue[Nanos], dtSeconds: VariableValue[V], state: State[V]): State[V] = {
    // These requires throw IllegalArgumentException. advance guards dt itself, but widths with the
    // wrong sign still throw from advance.
    require(dtSeconds > fractional.zero, "There must have been time passed, thus delta time must be greater zero.")
    require(state.params.negativeDeadbandWidth <= fractional.zero, s"The negative dead band extent must be negative or zero but was ${state.params.negativeDeadbandWidth.value}")
    require(state.params.positiveDeadbandWidth >= fractional.zero, s"The positive dead band extent must be positive or zero but was ${state.params.positiveDeadbandWidth.value}")

    val rawError: VariableValue[V]                       = state.params.sp - state.input.pv
    def pvIsAbovePositiveDeadband    : Boolean = state.params.sp + state.params.positiveDeadbandWidth < state.input.pv
    def pvIsBelowNegativeDeadband    : Boolean = state.params.sp + state.params.negativeDeadbandWidth > state.input.pv
    // Inside means sp + negativeDeadbandWidth <= pv <= sp + positiveDeadbandWidth, with both edges
    // inclusive. With sp = 10, widths -1 and 2, pv from 9 to 12 is inside.
    def insideDeadband               : Boolean = rawError <= -state.params.negativeDeadbandWidth && rawError >= -state.params.positiveDeadbandWidth
    val deadbandIsEnabled            : Boolean = state.params.deadbandEnabled.value
    val error                  : VariableValue[V]                         =
      if (deadbandIsEnabled)
        // Shifting by the crossed width makes the error continuous at the band edge. With sp = 10,
        // positive width 2 and pv = 13, rawError = -3 and error = -1. At pv = 12 the error would
        // be 0.
        if (pvIsAbovePositiveDeadband) rawError + state.params.positiveDeadbandWidth
        else if (pvIsBelowNegativeDeadband) rawError + state.params.negativeDeadbandWidth
        else fractional.zero
      else
        rawError

    // Autoreset needs dead band enabled; inside the band the error is already zero, so autoreset
    // only changes the output and the integral.
    val autoresetIsEffective: Boolean = state.params.autoresetEnabled.value && deadbandIsEnabled && insideDeadband

    val p                      : VariableValue[V] = state.params.kp * error
    val i                            : VariableValue[V] =
      if (autoresetIsEffective) fractional.zero
      else clampToControllerRange(state.memory.weightedIntegralPart + state.params.ki * error * dtSeconds)
    // lastError is zero after Memory.initial or reset, so the first computed step treats the whole
    // error as a change. A small dt makes that derivative term large.
    val d                            : VariableValue[V] = state.params.kd * (error - state.memory.lastError) / dtSeconds
    val output                 : VariableValue[V]                         =
      if (autoresetIsEffective) fractional.zero
      else clampToControllerRange(p + i + d)

    // The stored integral must not take i here, because i was forced to zero; the held value
    // resumes once pv leaves the band.
    val newWeightedIntegralPart: VariableValue[V] = if (autoresetIsEffective) state.memory.weightedIntegralPart else i
    // The shifted error is stored, not rawError, so the next derivative compares values on the
    // same scale.
    val newMemory              : Memory[V] = Memory(Some(tNanos),
                                                    error,
                                                    weightedIntegralPart = newWeightedIntegralPart)

    State(state.input,
          state.params,
          newMemory,
          output)
  }

  override def advance(tNanos: Nanos)(state: State[V]): State[V] = {
    val now = DateTime.now(DateTimeZone.UTC)
    val tNanosVV: VariableValue[Nanos] = VariableValue(tNanos,
                                                       now)(ValueType.LongValueType)
    state.memory.runtimeNanosOpt match {
      case None => // first call: only remember the time, nothing is computed yet
        // Output, lastError and the integral stay as they were; only the time is stored, so a
        // first dt exists on the next call.
        val memory: Memory[V] = state.memory.copy(runtimeNanosOpt = Some(tNanosVV))
        state.copy(memory = memory)
      case Some(lastTNanos) =>
        val dtNanos: Nanos    = tNanos - lastTNanos.value
        // dtDuration is only used for the log message and for conversion to seconds below.
        val dtDuration: Duration = dtNanos.toDouble.nanos.asJoda
        // The state is returned untouched, including the old timestamp, so the next call measures
        // dt from the last accepted time. Passing dt <= 0 on would fail the first require.
        if (dtNanos <= 0) {
          logger.error(s"Negative or zero time delta occurred: $dtDuration. No advancing, ignoring...")
          state
        } else
          // dt is passed in seconds, so ki is per second and kd is multiplied by seconds.
          advanceInternal(tNanosVV,
                          VariableValue(DurationTo[V].seconds(dtDuration), now),
                          state)
    }
  }
}

object PID {
  /**
   * Clamps the given value to the interval [<b>minValue</b>, <b>maxValue</b>], keeping the timestamp of <b>value</b>.
   *
   * @param minValue this is the smallest value to return
   * @param maxValue this is the largest value to return
   * @param value    value to clamp
   * @return max(min(<b>value</b>, <b>maxValue</b>), <b>minValue</b>)
   */
  private def clamp[V](minValue: VariableValue[V], maxValue: VariableValue[V])(value: VariableValue[V])
                      (implicit ordering: Ordering[VariableValue[V]]): VariableValue[V] =
    // min and max return a bound with its own timestamp, so the timestamp of value is restored. If
    // minValue exceeds maxValue the result is always minValue.
    value.min(maxValue).max(minValue).copy(timestamp = value.timestamp)

  case class Input[V](pv: VariableValue[V])

  case class Settings[V](sp: V,
                         kp: V,
                         ki: V,
                         kd: V,
                         deadbandEnabled: Boolean,
                         negativeDeadbandWidth: V,
                         positiveDeadbandWidth: V,
                         autoresetEnabled: Boolean)

  object Settings {
    /**
     * Only the values are kept; timestamps of the params are dropped.
     */
    def fromState[V](state: State[V]): Settings[V] = Settings(state.params.sp.value,
                                                              state.params.kp.value,
                                                              state.params.ki.value,
                                                              state.params.kd.value,
                                                              state.params.deadbandEnabled.value,
                                                              state.params.negativeDeadbandWidth.value,
                                                              state.params.positiveDeadbandWidth.value,
                                                              state.params.autoresetEnabled.value)

    def toParams[V](settings: Settings[V])(implicit vt: ValueType[V]): Params[V] = Params(sp = VariableValue(settings.sp),
                                                               kp = VariableValue(settings.kp),
                                                               ki = VariableValue(settings.ki),
                                                               kd = VariableValue(settings.kd),
                                                               deadbandEnabled = VariableValue(settings.deadbandEnabled)(ValueType.BooleanValueType),
                                                               negativeDeadbandWidth = VariableValue(settings.negativeDeadbandWidth),
                                                               positiveDeadbandWidth = VariableValue(settings.positiveDeadbandWidth),
                                                               autoresetEnabled = VariableValue(settings.autoresetEnabled)(ValueType.BooleanValueType))

    /**
     * This allows settings.params as shorthand for Settings.toParams without allocating a wrapper.
     */
    implicit class ConvertibleSettings[V](private val settings: Settings[V]) extends AnyVal {
      def params(implicit vt : ValueType[V]) = Settings.toParams(settings)
    }

  }

  case class Memory[V](
    /**
     * holds system time in nanoseconds (potentially monotonic one) at which the last iteration occurred.
     */
    runtimeNanosOpt: Option[VariableValue[Nanos]],

    /**
     * holds x_(k-1) = w_0 - y_(k-1), with w_0 being the setpoint at that time,
     * and y_(k-1) being the process value measured at that time (shifted by the dead band if enabled).
     */
    lastError: VariableValue[V],

    /**
     * holds the cumulated integral part, already weighted with K_I.
     * It is ensured that this always stays in the bounds given for controller output.
     */
    weightedIntegralPart: VariableValue[V]) {

    /**
     * Clearing the time makes the next advance only record time again without computing.
     */
    def reset(implicit numeric: Numeric[VariableValue[V]]): Memory[V] = copy(None, numeric.zero, numeric.zero)
  }
  object Memory                       {
    def initial[V](implicit numeric: Numeric[VariableValue[V]]): Memory[V] = Memory[V](None, numeric.zero, numeric.zero)
  }

  case class Params[V](
    /**
     * The setpoint to which the process should be controlled
     */
    sp: VariableValue[V],

    /**
     * the proportional gain
     */
    kp: VariableValue[V],

    /**
     * the integral gain
     */
    ki: VariableValue[V],

    /**
     * the differential gain
     */
    kd: VariableValue[V],

    /**
     * Enabled dead bands set the error to be passed into the algorithm to zero while the process value is inside
     * the dead band.
     */
    deadbandEnabled: VariableValue[Boolean],

    /**
     * the negative half of the width of the dead band. Shall have a value of <= 0.
     */
    negativeDeadbandWidth: VariableValue[V],

    /**
     * the positive half of the width of the dead band. Shall have a value of >= 0.
     */
    positiveDeadbandWidth: VariableValue[V],

    /**
     * Enables automatically resetting the controller when being inside the dead band.
     * While the reset is effective, the control output is zero and the weighted integral part is kept.
     */
    autoresetEnabled: VariableValue[Boolean])

  object Params {
    def initial[V](kp: VariableValue[V],
                   ki: VariableValue[V],
                   kd: VariableValue[V],
                   deadbandEnabled: VariableValue[Boolean],
                   negativeDeadbandWidth: VariableValue[V],
                   positiveDeadbandWidth: VariableValue[V],
                   autoresetEnabled: VariableValue[Boolean])
                  (implicit init: Initial[VariableValue[V]]) =
      // The setpoint starts at the Initial value, not at a caller-given one.
      Params[V](sp = init.initial,
                kp = kp,
                ki = ki,
                kd = kd,
                deadbandEnabled = deadbandEnabled,
                negativeDeadbandWidth = negativeDeadbandWidth,
                positiveDeadbandWidth = positiveDeadbandWidth,
                autoresetEnabled = autoresetEnabled)
  }

  case class State[V](input: Input[V],
                      params: Params[V],
                      memory: Memory[V],
                      controlValue: VariableValue[V])

  object State {

    def initial[V](initalParams: Params[V])
                  (implicit init: Initial[VariableValue[V]], numeric: Numeric[VariableValue[V]]): State[V] = State(input = Input(init.initial),
                                                                                 params = initalParams,
                                                                                 memory = Memory.initial[V],
                                                                                 controlValue = init.initial)

    object Lenses {

      import monocle.macros.GenLens

      def input[V]: Lens[State[V], Input[V]] = GenLens[State[V]](_.input)

      def params[V]: Lens[State[V], Params[V]] = GenLens[State[V]](_.params)

      def memory[V]: Lens[State[V], Memory[V]] = GenLens[State[V]](_.memory)

      def controlValue[V]: Lens[State[V], VariableValue[V]] = GenLens[State[V]](_.controlValue)
    }
  }
}
