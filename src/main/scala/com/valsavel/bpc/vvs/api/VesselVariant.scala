/*
 * Holds a vessel variant whose family and tempering constellation are resolved objects rather than
 * a name and a symbol. The companion builds one from a VesselVariantSpecification plus those
 * resolved objects.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.ApplicationType

case class VesselVariant(orderNumber: OrderNumber,
                         description: String,
                         application: ApplicationType.Symbol,
                         vesselFamily: VesselFamily,
                         shortname: String,
                         configuration: Configuration,
                         temperingConstellation: TemperingConstellation,
                         volumes: Volumes,
                         agitation: AgitationSpeed)
{
  /**
   * Prints only the simple class name and the order number, leaving all other fields out of logs.
   */
  override def toString(): String = s"${getClass.getSimpleName}(#$orderNumber)"
}

object VesselVariant {
  /**
   * Copies every specification field except vesselFamilyName and constellation, which the given
   * objects replace; nothing checks that they match the specification.
   */
  def apply(vesselVariant:VesselVariantSpecification, vesselFamily: VesselFamily, temperingConstellation: TemperingConstellation) = {
    new VesselVariant(vesselVariant.orderNumber, vesselVariant.description, vesselVariant.application, vesselFamily, vesselVariant.shortname, vesselVariant.configuration, temperingConstellation, vesselVariant.volumes, vesselVariant.agitation)
  }
}
