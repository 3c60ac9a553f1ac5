/*
 * Type class that converts a Joda Duration into seconds in a chosen numeric type.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.utils.types.ImplicitResolving
import org.joda.time.Duration

trait DurationTo[A] {

  def seconds(duration: Duration): A
}

object DurationTo extends ImplicitResolving[DurationTo] {

  implicit object Double extends DurationTo[scala.Double] {

    /**
     * Divides by 1000.0 rather than 1000, so fractions survive: 1500 ms gives 1.5.
     */
    override def seconds(duration: Duration): scala.Double = duration.getMillis / 1000.0
  }

}
