/*
 * Drives three actuators from one control value, each through its own curve built from supporting
 * points over a shared X range. Settings holds plain values, and params wraps them into Params,
 * pairing each point list with that actuator's own Y range. Params builds the segments for each
 * curve once, when it is constructed. On every advance, CascadeFunctionBlock reads the input's
 * control value, evaluates the three curves and replaces only the output in the state.
 * Settings.fromState reverses the conversion, taking plain values back out of a state's Params.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.fbs.api.{FunctionBlock, Nanos}
import com.valsavel.bpc.fbs.utils.Eq.Implicits.VariableValue._
import com.valsavel.bpc.fbs.utils.{Eq, Initial}
import com.valsavel.bpc.fbs.utils.VariableValueFractional._
object Cascade3 extends Cascade {
  import Cascade._

  case class Settings[V]( minX: V,
                          maxX: V,
                          supportingPoints1: Seq[Point[V]],
                          supportingPoints2: Seq[Point[V]],
                          supportingPoints3: Seq[Point[V]]
                        ) {
    /**
     * Each curve gets its own y range's min and max, so the three actuators can use different
     * output limits while sharing minX and maxX. The resulting Params compares values with
     * valueOnlyEq.
     */
    def params(y1Range: ValueRange[V], y2Range: ValueRange[V], y3Range: ValueRange[V])
              (implicit vt: ValueType[V], fractional: Fractional[V], eq: Eq[V]): Params[V] = Params(
      VariableValue(minX),
      VariableValue(maxX),
      supportingPoints1 map (convertPoint(_, minX, maxX, y1Range.min, y1Range.max)),
      supportingPoints2 map (convertPoint(_, minX, maxX, y2Range.min, y2Range.max)),
      supportingPoints3 map (convertPoint(_, minX, maxX, y3Range.min, y3Range.max)),
      valueOnlyEq[V],
      variableValueFractional[V]
    )
  }

  object Settings {
    /**
     * Reverses params by unwrapping values. Point coordinates are nested two levels deep, hence
     * value.value; the y ranges given to params are not read back.
     */
    def fromState[V : Fractional](state: State[V]): Settings[V] = {
      val params = state.params
      Settings[V](
        minX              = params.minX.value,
        maxX              = params.maxX.value,
        supportingPoints1 = params.supportingPoints1.map { vvPoint =>
          Point(vvPoint.x.value.value, vvPoint.y.value.value)
        },
        supportingPoints2 = params.supportingPoints2.map { vvPoint =>
          Point(vvPoint.x.value.value, vvPoint.y.value.value)
        },
        supportingPoints3 = params.supportingPoints3.map { vvPoint =>
          Point(vvPoint.x.value.value, vvPoint.y.value.value)
        }
      )
    }
  }

  case class Params[V]( minX: VariableValue[V],
                        maxX: VariableValue[V],
                        supportingPoints1: Seq[PointWithRange[VariableValue[V]]],
                        supportingPoints2: Seq[PointWithRange[VariableValue[V]]],
                        supportingPoints3: Seq[PointWithRange[VariableValue[V]]],
                        eq: Eq[VariableValue[V]],
                        fractional: Fractional[VariableValue[V]]
                      ) extends ParamsGeneric[V] {
    /**
     * These implicits must be declared before the segment vals below, because makeSegments and y
     * need them during construction.
     */
    private[this] implicit val implicitEq: Eq[VariableValue[V]] = eq
    private[this] implicit val implicitFractional: Fractional[VariableValue[V]] = fractional

    /**
     * Segments are built once per Params instance; advance reuses them, so changing the curves
     * means building a new Params.
     */
    private[this] val segments1 = makeSegments(minX, maxX, supportingPoints1)
    private[this] val segments2 = makeSegments(minX, maxX, supportingPoints2)
    private[this] val segments3 = makeSegments(minX, maxX, supportingPoints3)

    def y1(x: VariableValue[V]): VariableValue[V] = y(segments1)(x)
    def y2(x: VariableValue[V]): VariableValue[V] = y(segments2)(x)
    def y3(x: VariableValue[V]): VariableValue[V] = y(segments3)(x)
  }

  case class Output[V](
                        actuatorValue1: VariableValue[V],
                        actuatorValue2: VariableValue[V],
                        actuatorValue3: VariableValue[V],
                      ) extends OutputGeneric[V] {
    /**
     * Resets all three outputs to numeric zero, which need not equal the Initial value that
     * InitialState uses.
     */
    def reset(implicit numeric: Numeric[VariableValue[V]]): Output[V] = Output(
      actuatorValue1 = numeric.zero,
      actuatorValue2 = numeric.zero,
      actuatorValue3 = numeric.zero
    )
  }

  object InitialState {
    /**
     * The input and all three outputs start at init.initial, while the curves come from the given
     * params.
     */
    def apply[V](initialParams: Params[V])(
      implicit init: Initial[VariableValue[V]], fractional: Fractional[VariableValue[V]], eq: Eq[VariableValue[V]])
    : State[V] = State(
      new Input(init.initial),
      initialParams,
      Output(
        actuatorValue1 = init.initial,
        actuatorValue2 = init.initial,
        actuatorValue3 = init.initial,
      )
    )
  }

  class CascadeFunctionBlock[V : ValueType] extends FunctionBlock[State[V]] {

    /**
     * tNanos is ignored. Each output depends only on the current control value and params, so
     * nothing is remembered between calls, and copy keeps the input and params unchanged.
     */
    override def advance(tNanos: Nanos)(state: State[V]): State[V] = {
      val x: VariableValue[V] = state.input.controlValue
      val params = state.params
      val output = Output(
        actuatorValue1 = params.y1(x),
        actuatorValue2 = params.y2(x),
        actuatorValue3 = params.y3(x)
      )
      state.copy(output = output)
    }
  }

  def createCascadeFunctionBlock[V : ValueType]: CascadeFunctionBlock[V] = new CascadeFunctionBlock[V]
}
