/*
 * Maps variable metadata to a remote-aware localizer, with implicit instances for Double and
 * Duration found through the companion.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import org.joda.time.Duration

trait LocalizerFromMetadata[A] {
  def apply(metadata: VariableMetadata[A]): RemoteAwareLocalizer[A]
}
object LocalizerFromMetadata {
  implicit object DoubleLocalizerFromMetadata extends LocalizerFromMetadata[Double] {
    override def apply(metadata: VariableMetadata[Double]): RemoteAwareLocalizer[Double] = {
      import RemoteAwareLocalizer._
      // One fractional digit is used when the metadata gives none.
      val digits = metadata.fractionalDigits.getOrElse(1)
      new DoubleRemoteAwareLocalizer(digits)
    }
  }

  implicit object DurationLocalizerFromMetadata extends LocalizerFromMetadata[Duration] {
    /**
     * Duration metadata is ignored; one shared localizer is returned.
     */
    override def apply(metadata: VariableMetadata[Duration]): RemoteAwareLocalizer[Duration] = RemoteAwareLocalizer.DurationRemoteAwareLocalizer
  }
}
