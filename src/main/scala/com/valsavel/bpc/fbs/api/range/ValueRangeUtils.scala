package com.valsavel.bpc.fbs.api.range

import com.renvaro.controller.utils.constraint._

object ValueRangeUtils {

  /**
   * Being an AnyVal wrapper, intersect adds no allocation. For example, [0,10] with [5,20] gives
   * [5,10].
   */
  final implicit class ValueRangeOps[V](private val underlying: ValueRange[V]) extends AnyVal {
    // Overlap of both ranges: the larger of the minima up to the smaller of the maxima.
    def intersect(other: ValueRange[V])(implicit ord: Ordering[V]): ValueRange[V] = ValueRange[V](ord.max(underlying.min, other.min), ord.min(underlying.max, other.max))
  }

}
