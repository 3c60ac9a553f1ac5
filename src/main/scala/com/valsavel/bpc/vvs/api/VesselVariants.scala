/*
 * Holds vessel variants together with the available drives. The companion's four-argument apply
 * turns each specification into a variant by looking up its family by name and its tempering
 * constellation among the given sets. The constructor then checks that order numbers are unique
 * and builds a lookup map keyed by them.
 */
package com.valsavel.bpc.vvs.api

case class VesselVariants private (variants: Set[VesselVariant], drives: Set[Drive]) {
  // Mapping to order numbers collapses duplicates, so two variants sharing order number "A" give a
  // size of 1 against 2 and an IllegalArgumentException.
  require(variants.map(_.orderNumber).size == variants.size,
    "Each order number of vessel variants must be unique. Check vesselvariants.xml.")

  val variantByOrderNumber: Map[OrderNumber, VesselVariant] =
    // breakOut builds the Map directly, and the uniqueness check above ensures no entry overwrites
    // another.
    variants.map(variant => variant.orderNumber -> variant)(collection.breakOut)

  override def toString(): String = variants.toSeq.sortBy(v => v.orderNumber).mkString(", ")
}

object VesselVariants {
  val empty: VesselVariants = VesselVariants(Set(), Set())

  def apply(
    variantSpecs: Set[VesselVariantSpecification],
    vesselFamilies: Set[VesselFamily],
    temperingConstellations: Set[TemperingConstellation],
    drives: Set[Drive]): VesselVariants =
    VesselVariants(
      variantSpecs.map(
        specification =>
          vesselFamilies.find(_.name == specification.vesselFamilyName) match {
            // find takes the first match, and either lookup failing aborts the whole build with an
            // exception.
            case Some(family) => temperingConstellations.find(_.constellation == specification.constellation
            ) match {
              case Some(constellation) => VesselVariant(specification, family, constellation)
              case None => throw new VesselVariantParsingException("There must be no vessel variant with a tempering constellation not defined in the appropriate section.")
            }
            case None => throw new VesselVariantParsingException("There must be no vessel variant with a family not defined in the appropriate section.")
          }),
      drives
    )

  private[this] final class VesselVariantParsingException(msg: String) extends RuntimeException(msg)
}
