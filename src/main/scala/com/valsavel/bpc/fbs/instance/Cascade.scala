/*
 * Models a piecewise-linear mapping from x to y for function blocks whose state holds an input,
 * params and output. The companion object sorts supporting points by x and pads them so they reach
 * minX and maxX. It then turns each pair of neighbouring points into a segment that carries its
 * gradient. ParamsGeneric.y finds the segment that holds a given x and interpolates along it.
 * Implementers choose the concrete Params, Output and block types through the abstract type
 * members.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.performance.numord.CustomBasicOps._
import com.valsavel.bpc.fbs.api.FunctionBlock
import com.valsavel.bpc.fbs.instance.Cascade.{Segment, findSegment}
import com.valsavel.bpc.fbs.utils.Eq.Implicits._
import com.valsavel.bpc.fbs.utils.{Eq, VariableValueWithRange}
import com.valsavel.bpc.informationmodel.VariableValueOrdering

import scala.annotation.elidable
import scala.annotation.elidable.ASSERTION

trait Cascade {

  type Params[V] <: ParamsGeneric[V]
  type Output[V] <: OutputGeneric[V]

  type CascadeFunctionBlock[V] <: FunctionBlock[State[V]]

  trait ParamsGeneric[V] {
    implicit def fractional: Fractional[VariableValue[V]]

    def minX: VariableValue[V]
    def maxX: VariableValue[V]

    /**
     * Rejects any x outside minX to maxX with an IllegalArgumentException, then interpolates on
     * the chosen segment. Example: for a segment from (0, 10) to (4, 18), the gradient is 2, so x
     * = 3 gives 10 + 2 * 3 = 16.
     */
    final protected[this] def y(segments: List[Segment[VariableValue[V]]])(x: VariableValue[V]): VariableValue[V] = {
      require(
        x >= minX && x <= maxX,
        s"When calculating y-values, x-values must be between $minX and $maxX (both inclusively)."
      )

      val segment = findSegment(segments, x = x)
      segment.from.y.value + segment.gradient * (x - segment.from.x.value)
    }
  }

  trait OutputGeneric[V] {
    def reset(implicit numeric: Numeric[VariableValue[V]]): Output[V]
  }

  case class State[V](input: Input[V], params: Params[V], output: Output[V])

  case class Input[V](controlValue: VariableValue[V])

  def createCascadeFunctionBlock[V: ValueType]: CascadeFunctionBlock[V]

  object State {

    object Lenses {

      import monocle.Lens
      import monocle.macros.GenLens

      /**
       * Composes two lenses so the control value nested inside the input can be read or replaced
       * in one step.
       */
      def inputControlValue[V]: Lens[State[V], VariableValue[V]] =
        GenLens[State[V]](_.input) composeLens GenLens[Input[V]](_.controlValue)

      def params[V]: Lens[State[V], Params[V]] = GenLens[State[V]](_.params)

      def output[V]: Lens[State[V], Output[V]] = GenLens[State[V]](_.output)
    }
  }
}

object Cascade {

  /**
   * Gives x and y their own ranges, so a point carries both its value and its bounds.
   */
  private[instance] def convertPoint[V](point: Point[V], minX: V, maxX: V, minY: V, maxY: V)(implicit vt: ValueType[V], ordering: Ordering[V]): PointWithRange[VariableValue[V]] = {
    implicit val vvOrdering: Ordering[VariableValue[V]] = VariableValueOrdering.apply
    PointWithRange(
      x = VariableValueWithRange.fromValueWithRange(ValueWithRange(point.x, minX, maxX)),
      y = VariableValueWithRange.fromValueWithRange(ValueWithRange(point.y, minY, maxY))
    )
  }

  case class PointWithRange[V: Ordering](x: ValueWithRange[V], y: ValueWithRange[V]) {
    override def toString: String = s"PointWithRange(${x.value} in [${x.min}, ${x.max}], ${y.value} in [${y.min}, ${y.max}])"
  }

  case class Point[V](x: V, y: V) {
    override def toString: String = s"Point($x, $y)"
  }

  case class Segment[A: Ordering](from: PointWithRange[A], to: PointWithRange[A], gradient: A)

  @elidable(ASSERTION)
  private def pointsAssertions[V: Eq: Numeric](minX: V, maxX: V, points: Seq[PointWithRange[V]]): Unit = {}

  /**
   * Sorts the points by x and makes sure the first lies exactly at minX and the last exactly at
   * maxX. If the lowest point sits elsewhere, a copy of it with x moved to minX takes its place
   * and keeps its y, and the same holds for the highest point at maxX. Example: points at x = 2
   * and 5 with the range 0 to 10 become x = 0, 2, 5 and 10. An empty input throws from minBy.
   */
  private[this] def convertSupportingPoints[V: Eq: Fractional](minX: V, maxX: V, supportingPoints: Seq[PointWithRange[V]]): Seq[PointWithRange[V]] = {

    def boundaryValue(pointOpt: Option[PointWithRange[V]],
                      boundaryValue: V, boundary: Seq[PointWithRange[V]] => (PointWithRange[V] => V) => PointWithRange[V]): PointWithRange[V] = {

      pointOpt.filter(_.x.value === boundaryValue).getOrElse {
        val boundaryV = boundary(supportingPoints)(_.x.value)
        boundaryV.copy(x = boundaryV.x.copy(value = boundaryValue))
      }
    }

    val pointsOrdered = supportingPoints.sorted(PointWithRange.xOrdering[V])
    val first = boundaryValue(pointsOrdered.headOption, minX, _.minBy)
    val last = boundaryValue(pointsOrdered.lastOption, maxX, _.maxBy)

    // Points already on a boundary are dropped from the middle so they are not repeated next to
    // first or last.
    first +: pointsOrdered.filterNot(p => p.x.value === minX || p.x.value === maxX) :+ last
  }

  def makeSegments[V: Eq: Fractional](minX: V, maxX: V, supportingPoints: Seq[PointWithRange[V]]): List[Segment[V]] = {
    val points = convertSupportingPoints(minX, maxX, supportingPoints)
    // first and last are always present, so there are at least two points and every window matches
    // the two-element pattern.
    points.sliding(2).map { case Seq(from, to) =>
      // The gradient is the rise over the run between the two endpoints, for example (18 - 10) /
      // (4 - 0) = 2.
      Segment(from, to, (to.y.value - from.y.value) / (to.x.value - from.x.value))
    }.toList
  }

  /**
   * Segments ascend, so the first segment whose end is at or beyond x is the one that holds x. At
   * a shared endpoint the earlier segment wins. If x lies past the last end, ??? throws
   * NotImplementedError.
   */
  def findSegment[V: Ordering](segments: List[Segment[V]], x: V): Segment[V] = {
    @scala.annotation.tailrec
    def rec(remainingSegments: List[Segment[V]]): Segment[V] = remainingSegments match {
      case s :: rest => if (x <= s.to.x.value) s else rec(rest)
      case Nil => ??? // should never happen as long as segments is properly configured
    }

    rec(segments)
  }

  object PointWithRange {
    /**
     * Compares by the x value only, so points with equal x keep their relative order under a
     * stable sort.
     */
    def xOrdering[V: Ordering]: Ordering[PointWithRange[V]] = Ordering.by(_.x.value)

    object Implicits {
      implicit def xOrdering[V: Ordering]: Ordering[PointWithRange[V]] = PointWithRange.xOrdering[V]
    }
  }
}
