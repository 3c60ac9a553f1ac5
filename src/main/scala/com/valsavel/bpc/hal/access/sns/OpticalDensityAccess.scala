/*
 * Builds the information-model domain for the optical density component under the component
 * pattern. The domain pairs a fixed description with the child list from Children.all, which is
 * assembled from ComponentAccess helpers.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.components.sns.OpticalDensity
import monocle.macros.GenLens

object OpticalDensityAccess {

  val Name: String = SensorBoardElements.OpticalDensityElement.nameAsString

  def domain: IMaccess.Domain[OpticalDensity] = IMaccess.Domain(
    ComponentPattern,
    "Details about any connected optical density sensors.",

    Children.all
  )

  object Children {
    /**
     * The node is named after the sensor-board element, and readiness is read and written through
     * a lens generated on operationalReadiness. staticExtensionsCollection gets no arguments, so
     * no extension children are attached.
     */
    def all: Seq[Child[OpticalDensity, _]] = Seq(
      itemName(Name),
      operationalReadiness(GenLens[OpticalDensity](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      emptyGeneral,

      staticExtensionsCollection()
    )
  }

}
