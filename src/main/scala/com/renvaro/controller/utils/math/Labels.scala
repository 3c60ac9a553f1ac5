/*
 * Picks evenly spaced, round-valued labels that cover a numeric range. calculateSignificantLabels
 * scales the range to about two significant digits and builds candidate integer ranges by lowering
 * the start in steps of 5 and lengthening the extent in multiples of the label step count. It
 * keeps candidates that cover the data without too much empty space, scores them and scales the
 * winner back. Labels holds the result and requires it to be non-empty and sorted.
 */
package com.renvaro.controller.utils.math

import com.renvaro.controller.utils.collection.immutable._

object Labels {
  /**
   * Rounding units in normalized scale: starts snap to multiples of humanFactor1, ends divisible
   * by 5 or 10 score higher, and an end of humanConstant earns a bonus.
   */
  private val humanFactor1 = 5
  private val humanFactor2 = 10
  private val humanConstant = 100


  def calculateSignificantLabels(labelsCount: Int, lower: Double, upper: Double, labelFractionalDigits: Int = 0, headroomFraction: Double = 0.10): Labels = if (upper == lower) Labels(Vector(upper)) else {
    require(upper > lower, s"Maximum ${upper} in range should be bigger or equal than minimum ${lower}!")
    require(labelsCount > 0, s"Labels count ${labelsCount} should be greater than zero!")
    // Number of gaps between labels; a single label still uses 1, so the later divisions and
    // modulo never see zero.
    val breakdown = scala.math.max(labelsCount - 1, 1)
    // Ranges with no positive part are mirrored to positive (lower0, upper0) and without headroom;
    // the result is mirrored back before labelling.
    val bothNegative = lower <= 0.0 && upper <= 0.0
    val headroomFract = if (bothNegative) 0.0 else headroomFraction
    val maxEmptyFract = 0.20

    // Rounds x/modulus with roundBy and scales back, e.g. 37 with modulus 4 and ceil gives
    // ceil(9.25)*4 = 40.
    def makeModulo(x: Double, modulus: Int, roundBy: (Double => Double)): Int = (roundBy(x / modulus).toInt) * modulus

    val (lower0, upper0) = if (bothNegative) (-upper, -lower) else (lower, upper)

    case class Interval[T: Numeric](start: T, end: T) {
      require(implicitly[Numeric[T]].lteq(start,end), s"Interval end must be greater or equal than start : ${start} > ${end}")
      import Numeric.Implicits._
      val extent = end - start
      def negate: Interval[T] = Interval(-end, -start)
      def /(divisor: Double): Interval[Double] = Interval(start.toDouble / divisor, end.toDouble / divisor)

    }
    type LabelRange = Interval[Int]
    def labelRange(start: Int, end: Int) = Interval(start, end)
    type DoubleRange = Interval[Double]
    def closedInterval(from: Double, to: Double) = Interval(from, to)
    /*
    * Normalize interval to a scale of two significant decimal digits
    */
    val largerAbs: Double = scala.math.max(scala.math.abs(upper0),scala.math.abs(lower0))
    val logLargerAbs = scala.math.log10(largerAbs)
    val distAbs = scala.math.abs(upper0 - lower0)
    val logDistAbs = scala.math.log10(distAbs)
    // Uses the smaller of the magnitude and width orders, so a narrow range far from zero is
    // scaled by its width; 0..0.37 gives order 0 and factor 100, i.e. 0..37.
    val orderOfMagnitude = scala.math.min(scala.math.ceil(logLargerAbs),scala.math.ceil(logDistAbs))
    val orderDelta = scala.math.log10(100.0) - orderOfMagnitude

    val normalizationFactor = scala.math.pow(10.0, orderDelta)
    // Ceil on upper and floor on lower keep the data inside the integer range.
    val normalizedUpper = (upper0 * normalizationFactor).ceil
    val normalizedLower = (lower0 * normalizationFactor).floor
    val maxEmptyness = 20

    val normalizedRangeLength = normalizedUpper - normalizedLower
    // Two base lengths rounded up to a multiple of breakdown, one with the headroom share removed;
    // each is then lengthened by up to 20.
    val modBreakdownNormalizedRangeLengthHeadroom = makeModulo(normalizedRangeLength / (1.0 + headroomFract), breakdown, _.ceil)
    val modBreakdownNormalizedRangeLengthNoHeadroom = makeModulo(normalizedRangeLength, breakdown, _.ceil)
    val normalizedRangeLengthVariationDeltas = 0 to (maxEmptyness) by breakdown
    val normalizedRangeLengthVariations = (normalizedRangeLengthVariationDeltas.map(modBreakdownNormalizedRangeLengthHeadroom + _) ++
      normalizedRangeLengthVariationDeltas.map(modBreakdownNormalizedRangeLengthNoHeadroom + _)).toSet
    // Start candidates: lower floored to a multiple of 5, then lowered by up to 20 in steps of 5.
    val modHumanFactornormalizedLower = makeModulo(normalizedLower, humanFactor1, _.floor)
    val normalizedLowerVariationDeltas = 0 to (-maxEmptyness) by -(humanFactor1)
    val normalizedLowerVariations = normalizedLowerVariationDeltas.map(modHumanFactornormalizedLower + _)
    val normalizedRanges: Set[LabelRange] = (for (
      lowerVar <- normalizedLowerVariations;
      rangeVar <- normalizedRangeLengthVariations
    ) yield labelRange(lowerVar, lowerVar + rangeVar)).toSet
    // Keeps ranges that start at or below the data and whose end plus headroom reaches the data
    // top.
    val rangesWithCoverage = normalizedRanges.filter(_.start <= normalizedLower).filter(r => r.end + headroomFract * r.extent >= normalizedUpper)
    val rangesWithDataInLowMaxEmptynessPerc = rangesWithCoverage.filter(r => normalizedLower <= r.start + maxEmptyFract * r.extent)
    val rangesWithDataInHighMaxEmptynessPerc = rangesWithCoverage.filter(r => normalizedUpper >= r.end - maxEmptyFract * r.extent)
    val rangesWithDataInBothMaxEmptynessPerc = rangesWithDataInLowMaxEmptynessPerc.intersect(rangesWithDataInHighMaxEmptynessPerc)
    // Prefers ranges with at most 20% empty at both ends; if none exist, either end suffices.
    val resultRanges = if (rangesWithDataInBothMaxEmptynessPerc.isEmpty) rangesWithDataInLowMaxEmptynessPerc.union(rangesWithDataInHighMaxEmptynessPerc) else rangesWithDataInBothMaxEmptynessPerc
    // The extent must split into breakdown equal integer steps.
    val modBreakdownCheckedRanges = resultRanges.filter(_.extent % breakdown == 0)

    type ScoreRule = PartialFunction[LabelRange, Double]

    val scoreRules: Seq[ScoreRule] = Seq(
      {
        case r if r.end % humanFactor1 == 0 => 3.0
      }, {
        case r if r.end % humanFactor2 == 0 => 2.0
      }, {
        case r if r.extent % (breakdown * 2) == 0 => 3.0
      }, {
        case r if r.start == 0 => 2.0
      }, {
        case r if r.start % humanFactor2 == 0 => 2.0
      }, {
        case r if r.start * r.end < 0 => -1.0
      }, {
        case r if humanConstant == r.end => 3.0
      }
    )

    def rangeScore(range: LabelRange): Double = {
      // Grows as the range tightens around the data, so among equal rule scores the smaller range
      // wins.
      val coverage = (normalizedUpper - normalizedLower) / ((1.0 + headroomFract) * range.extent)
      // Rules that do not match add 0; a range straddling zero loses 1.
      val rulesScore = scoreRules.view.map(r => r.applyOrElse(range, {
        _: LabelRange => 0.0
      })).sum
      coverage + rulesScore
    }
    val rangeWithCheckedRangesScore: Seq[(LabelRange, Double)] = modBreakdownCheckedRanges.map(range => range -> rangeScore(range))(scala.collection.breakOut)
    // maxBy throws if no candidate survived. Example: 0..37 with 5 labels, breakdown 4: (0,40)
    // scores about 12.84 against 4.93 for (0,36), giving labels 0,10,20,30,40.
    val bestNormalizedRange = rangeWithCheckedRangesScore.maxBy(_._2)._1
    val bestUnnormalizedRange: DoubleRange = {
      val ci = closedInterval(bestNormalizedRange.start, bestNormalizedRange.end) / normalizationFactor
      if (bothNegative) ci.negate else ci
    }
    val step = bestUnnormalizedRange.extent / breakdown
    // Label i is start + i*step, so the last label equals the range end.
    val labelsSeq = Iterator.tabulate(labelsCount)(x => x * step + bestUnnormalizedRange.start).toVector
    Labels(labelsSeq)

  }
}

case class Labels(values: IndexedSeq[Double]) {
  require(values.nonEmpty, "no labels is not reasonable")
  // isSorted comes from the imported collection helpers.
  require(values.isSorted, "labels must be sorted")
  val minLabel = values.head
  val maxLabel = values.last
}
