package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.fbs.instance.Cascade.{Point, makeSegments}
import com.valsavel.bpc.fbs.utils.{Eq, Initial}

/** This function block returns output values for two actuators depending on the input value(setpoint)
  *
  * The function block transforms a given input value(setpoint) into two values for an actuator,
  * by using a piecewise linear function for the first actuator and an another piecewise linear function for the second
  * actuator.
  * The piecewise linear functions are defined by a set of supporting points and a minimum and a maximum element.
  * Two consecutive supporting
  * define a line if there are no other supporting points between them. The supporting points between the minimum and
  * maximum element in
  * a set define a sequence of linear segments.
  *
  */
/** This cascade has two piecewise-linear functions - one for each output.
  */
object Cascade2 extends Cascade {

  def createCascadeFunctionBlock[V: ValueType] = new CascadeFunctionBlock[V]

  case class Settings[V](
      minX: V,
      maxX: V,
      supportingPoints1: Seq[Point[V]],
      supportingPoints2: Seq[Point[V]],
      extrapolateToBoundaryValues: Boolean
  ) {
    def params(y1Range: ValueRange[V], y2Range: ValueRange[V])(
        implicit vt: ValueType[V],
        fractional: Fractional[V],
        eq: Eq[V]
    ): Params[V] = {
      val minValue = VariableValue(minX)
      val maxValue = VariableValue(maxX)
      import com.valsavel.bpc.fbs.utils.VariableValueFractional.variableValueFractional
      // Each point set is scaled with its own output range: set 1 with y1Range, set 2 with
      // y2Range.
      Params(
        minValue,
        maxValue,
        supportingPoints1.map(
          point =>
            Cascade
              .convertPoint(point, minX, maxX, y1Range.min, y1Range.max)
        ),
        supportingPoints2.map(
          point =>
            Cascade
              .convertPoint(point, minX, maxX, y2Range.min, y2Range.max)
        ),
        eq = Eq.Implicits.VariableValue.valueOnlyEq,
        fractional = variableValueFractional,
        extrapolateToBoundaryValues = extrapolateToBoundaryValues
      )
    }
  }

  object Settings {
    /**
     * Rebuilds plain Settings from the Params held in a state by unwrapping each VariableValue to
     * its raw value.
     */
    def fromState[V: Fractional](state: State[V]) = {
      val params = state.params
      import params._
      Settings(
        minX = minX.value,
        maxX = maxX.value,
        supportingPoints1 = supportingPoints1.map(
          vvPoint => Cascade.Point(x = vvPoint.x.value.value, y = vvPoint.y.value.value)
        ),
        supportingPoints2 = supportingPoints2.map(
          vvPoint => Cascade.Point(x = vvPoint.x.value.value, y = vvPoint.y.value.value)
        ),
        extrapolateToBoundaryValues = params.extrapolateToBoundaryValues
      )
    }
  }

  case class Params[V](
      minX: VariableValue[V],
      maxX: VariableValue[V],
      supportingPoints1: Seq[Cascade.PointWithRange[VariableValue[V]]],
      supportingPoints2: Seq[Cascade.PointWithRange[VariableValue[V]]],
      eq: Eq[VariableValue[V]],
      fractional: Fractional[VariableValue[V]],
      extrapolateToBoundaryValues: Boolean
  ) extends ParamsGeneric[V] {

    /**
     * Makes the given eq and fractional implicit for makeSegments and the comparisons below.
     */
    implicit private[this] val implicitEq         = eq
    implicit private[this] val implicitFractional = fractional

    /**
     * Segments are built once per Params instance, not on every y1/y2 call.
     */
    private[this] val segments1 = makeSegments(minX, maxX, supportingPoints1)
    private[this] val segments2 = makeSegments(minX, maxX, supportingPoints2)

    private[this] def calculateOutput(
        supportingPoints: Seq[Cascade.PointWithRange[VariableValue[V]]],
        segments: List[Cascade.Segment[VariableValue[V]]]
    )(controlValue: VariableValue[V]) = {
      // Sorting by x on each call lets the supporting points be stored in any order; head and last
      // are then the x extremes.
      val pointsOrdered = supportingPoints.sorted(Cascade.PointWithRange.xOrdering[VariableValue[V]])
      // With extrapolation off, a control value below the smallest or above the largest supporting
      // x yields zero instead of a boundary value. head and last need at least one supporting
      // point.
      if (!extrapolateToBoundaryValues && (controlValue < pointsOrdered.head.x.value || controlValue > pointsOrdered.last.x.value)) {
        fractional.zero
      } else y(segments)(controlValue)
    }

    def y1(x: VariableValue[V]) = calculateOutput(supportingPoints1, segments1)(x)

    def y2(x: VariableValue[V]) = calculateOutput(supportingPoints2, segments2)(x)

  }

  case class Output[V](actuatorValue1: VariableValue[V], actuatorValue2: VariableValue[V]) extends OutputGeneric[V] {
    override def reset(implicit numeric: Numeric[VariableValue[V]]) = {
      // Reset sets both actuator outputs to zero.
      Output(numeric.zero, numeric.zero)
    }
  }

  class CascadeFunctionBlock[V: ValueType] extends FunctionBlock[State[V]] {

    override def advance(tNanos: Nanos)(state: State[V]): State[V] = {
      val x = state.input.controlValue
      val output = Output(
        actuatorValue1 = state.params.y1(x),
        actuatorValue2 = state.params.y2(x)
      )
      // Input and params are carried over unchanged. The output depends only on the current
      // control value, not on tNanos.
      State(state.input, state.params, output)
    }
  }

  object InitialState {
    def apply[V](initialParams: Params[V])(
        implicit init: Initial[VariableValue[V]],
        fractional: Fractional[VariableValue[V]],
        eq: Eq[VariableValue[V]]
    ): State[V] =
      // The input and both outputs all start from the same initial value.
      State(
        Input(init.initial),
        initialParams,
        Output(init.initial, init.initial)
      )
  }

}
