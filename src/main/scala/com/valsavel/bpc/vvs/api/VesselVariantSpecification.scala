/*
 * Describes a vessel variant with its family given only by name and its tempering constellation
 * only by symbol. VesselVariant.apply turns this form into a full variant once those have been
 * looked up.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.{ApplicationType, Constellation}

case class VesselVariantSpecification(orderNumber: OrderNumber,
                                      description: String,
                                      application: ApplicationType.Symbol,
                                      vesselFamilyName: String,
                                      shortname: String,
                                      configuration: Configuration,
                                      constellation: Constellation.Symbol,
                                      volumes: Volumes,
                                      agitation: AgitationSpeed)

object VesselVariantSpecification {
  /**
   * Reverses VesselVariant.apply by reducing the family to its name and the tempering
   * constellation to its symbol. A round trip returns an equal specification only if the family
   * and constellation passed to apply carried the same name and symbol.
   */
  def fromVariant(variant: VesselVariant): VesselVariantSpecification = {
    VesselVariantSpecification(
      orderNumber = variant.orderNumber,
      description = variant.description,
      application = variant.application,
      vesselFamilyName = variant.vesselFamily.name,
      shortname = variant.shortname,
      configuration = variant.configuration,
      constellation = variant.temperingConstellation.constellation,
      volumes = variant.volumes,
      agitation = variant.agitation)
  }
}
