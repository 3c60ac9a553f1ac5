/*
 * Declares, for each element of the vessel-variants XML format, how it maps to and from an API
 * value, so a VesselVariants structure can be read from and written to that format. Each
 * declaration pairs a mutable Buffer with makeValueFromBuffer: reading fills the Buffer attribute
 * by attribute and child by child, and makeValueFromBuffer then turns it into the immutable value.
 * Each attribute and child declaration carries a getter on the value, used when writing, and a
 * setter on the buffer, used when reading. Nested elements go through the declaration for their
 * own type. The root pulls in specifications, families, constellations and drives, and these pull
 * in their leaf elements.
 */
package com.valsavel.bpc.vvs.parser

import com.renvaro.controller.utils.formatter.Formatter._
import com.renvaro.controller.utils.xml.xmlpull.XmlFormatting
import com.renvaro.controller.utils.xml.{ElementDeclaration, XmlNamespace}
import com.valsavel.bpc.symbollists.Constellation.Symbol
import com.valsavel.bpc.symbollists._
import com.valsavel.bpc.vvs.api._

object ElementDeclarations {

  /**
   * Every element name below is qualified with this namespace, bound to the prefix "vv".
   */
  private[this] val vesselVariants = XmlNamespace("http://schema.vendor.example/xml/vesselvariants", "vv")

  // Wrapper values for grouping elements that have no own type in the API
  object Intermediate {
    /**
     * The root and list elements each need a value type. Tempering and VesselTempering also let
     * two different "tempering" elements have separate declarations, keyed by type.
     */
    case class VesselVariantSpecifications(specs: Set[VesselVariantSpecification])
    case class VesselFamilies(vesselSet: Set[VesselFamily])
    case class VesselTempering(maxTemperature: Double)
    case class TemperingConstellations(temperingConstellations: Set[TemperingConstellation])
    case class Drives(drives: Set[Drive])
    case class Tempering(constellation: Constellation.Symbol)
  }

  /**
   * Maps the volumes element to Volumes through three required Double attributes; the element has
   * no children.
   */
  implicit object VolumesDeclaration extends ElementDeclaration[Volumes](vesselVariants *:* "volumes") {

    /**
     * All three fields start at 0.0 and are filled by the attribute setters below.
     */
    class Buffer {
      var min: Double = _
      var max: Double = _
      var total: Double = _
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Volumes = Volumes(buffer.min, buffer.max, buffer.total)

    /**
     * Attribute names differ from field names: minimumWorkingVolume is read into min and written
     * from minWorking. So minimumWorkingVolume="2" maximumWorkingVolume="10" totalVolume="12"
     * becomes Volumes(2.0, 10.0, 12.0).
     */
    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("minimumWorkingVolume")(_.minWorking)((b: Buffer, v: Double) => b.min = v),
      @!("maximumWorkingVolume")(_.maxWorking)((b: Buffer, v: Double) => b.max = v),
      @!("totalVolume")(_.total)((b: Buffer, v: Double) => b.total = v))

    def children: List[ChildDeclaration] = List.empty
  }

  implicit object DriveDeclaration extends ElementDeclaration[Drive](vesselVariants *:* "drive") {

    class Buffer {
      /**
       * Starts as MotorType.Unknown rather than null.
       */
      var name: MotorType.Symbol = MotorType.Unknown
      var descriptionOpt: Option[String] = None
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Drive = Drive(buffer.name, buffer.descriptionOpt)

    /**
     * description is paired with an Option-typed getter and setter, matching descriptionOpt, which
     * starts as None.
     */
    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("name")(_.motor)((b: Buffer, v: MotorType.Symbol) => b.name = v),
      @?("description")(_.descriptionOpt)((b: Buffer, v: Option[String]) => b.descriptionOpt = v))

    def children: List[ChildDeclaration] = List.empty

  }

  implicit object AgitationDeclaration extends ElementDeclaration[AgitationSpeed](vesselVariants *:* "agitation") {

    class Buffer {
      var recommendedMinimumSpeed: Option[Double] = None
      var recommendedMaximumSpeed: Option[Double] = None
      var recommendedDrive: MotorType.Symbol = MotorType.Unknown
      /**
       * Collects one symbol per alloweddrive child. It starts empty, so an agitation element
       * without such children yields an empty set.
       */
      var allowedDrives = Set.empty[MotorType.Symbol]
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): AgitationSpeed =
      AgitationSpeed(
        recommendedMinOpt = buffer.recommendedMinimumSpeed,
        recommendedMaxOpt = buffer.recommendedMaximumSpeed,
        recommendedDrive = buffer.recommendedDrive,
        allowedDrives = buffer.allowedDrives)

    /**
     * Only recommendedDrive is declared with @!; the two speed limits are Option values declared
     * with @?.
     */
    def attributes: Seq[AttributeDeclaration] = Seq(
      @?("recommendedMinimumSpeed")(_.recommendedMinOpt)((b: Buffer, v: Option[Double]) => b.recommendedMinimumSpeed = v),
      @?("recommendedMaximumSpeed")(_.recommendedMaxOpt)((b: Buffer, v: Option[Double]) => b.recommendedMaximumSpeed = v),
      @!("recommendedDrive")(_.recommendedDrive)((b: Buffer, v: MotorType.Symbol) => b.recommendedDrive = v))

    /**
     * Each alloweddrive text is parsed with MotorType.apply and added to the set, so repeated
     * drives collapse into one. When writing, each allowed drive is emitted as its name, in the
     * set's iteration order.
     */
    def children: List[ChildDeclaration] = List(
      text_*(vesselVariants *:* "alloweddrive")(
        _.allowedDrives.map(_.name).toSeq)(
        (b: Buffer, v: String) => b.allowedDrives = b.allowedDrives + MotorType.apply(v)))

  }

  /**
   * Configuration has no attributes; both of its fields come from optional text children.
   */
  implicit object ConfigurationDeclaration extends ElementDeclaration[Configuration](vesselVariants *:* "configuration") {

    class Buffer {
      var impellerOpt: Option[String] = None
      var spargerOpt: Option[String] = None
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Configuration = Configuration(
      impellerOpt = buffer.impellerOpt,
      spargerOpt = buffer.spargerOpt)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    /**
     * text_? pairs an Option[String] with a child element's text, so impeller and sparger each
     * fill their own Option.
     */
    def children: List[ChildDeclaration] = List(
      text_?(vesselVariants *:* "impeller")(
        _.impellerOpt)(
        (b: Buffer, v: Option[String]) => b.impellerOpt = v),
      text_?(vesselVariants *:* "sparger")(
        _.spargerOpt)(
        (b: Buffer, v: Option[String]) => b.spargerOpt = v))
  }

  /**
   * Reads the variant's tempering element, whose only content is a constellation attribute;
   * VesselVariantDeclaration unwraps it again.
   */
  implicit object TemperingDeclaration extends ElementDeclaration[Intermediate.Tempering](vesselVariants *:* "tempering") {

    class Buffer {
      /**
       * Holds null until the constellation attribute setter runs.
       */
      var constellation: Constellation.Symbol = _
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.Tempering = Intermediate.Tempering(buffer.constellation)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("constellation")(_.constellation)((b: Buffer, v: Symbol) => b.constellation = v))

    def children: List[ChildDeclaration] = List.empty
  }

  /**
   * Describes the minimum temperature by an offset and a reference symbol, both required
   * attributes.
   */
  implicit object MinimumTemperatureDeclaration extends ElementDeclaration[MinimumTemperatureCalculation](vesselVariants *:* "minimum-temperature-calculation") {

    class Buffer {
      var offset: Double = _
      var reference: MinimumTemperatureReference.Symbol = _
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): MinimumTemperatureCalculation = MinimumTemperatureCalculation(
      buffer.offset,
      buffer.reference)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("offset")(_.offset)((b: Buffer, v: Double) => b.offset = v),
      @!("reference")(_.reference)((b: Buffer, v: MinimumTemperatureReference.Symbol) => b.reference = v))

    def children: List[ChildDeclaration] = List.empty
  }

  implicit object TemperingConstellationDeclaration extends ElementDeclaration[TemperingConstellation](vesselVariants *:* "constellation") {

    class Buffer {
      var constellation: Constellation.Symbol = _
      var heaterClassOpt: Option[TemperingActuatorClass.Symbol] = None
      var coolingClassOpt: Option[TemperingActuatorClass.Symbol] = None
      /**
       * Holds null until the minimum-temperature-calculation child below sets it.
       */
      var minimumTemperature: MinimumTemperatureCalculation = _
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): TemperingConstellation = TemperingConstellation(
      buffer.constellation,
      buffer.heaterClassOpt,
      buffer.coolingClassOpt,
      buffer.minimumTemperature)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("name")(_.constellation)((b: Buffer, v: Constellation.Symbol) => b.constellation = v),
      @?("heaterClass")(_.heaterClassOpt)((b: Buffer, v: Option[TemperingActuatorClass.Symbol]) => b.heaterClassOpt = v),
      @?("coolingClass")(_.coolingClassOpt)((b: Buffer, v: Option[TemperingActuatorClass.Symbol]) => b.coolingClassOpt = v))

    /**
     * Unlike the other nested children in this file, this one is handed its formatting explicitly,
     * as XmlFormatting built from MinimumTemperatureDeclaration.
     */
    def children: List[ChildDeclaration] = List(
      /-!(vesselVariants *:* "minimum-temperature-calculation")(
        tc => tc.minimumTemperatureCalculation)(
        (b: Buffer, v: MinimumTemperatureCalculation) => b.minimumTemperature = v)(XmlFormatting(MinimumTemperatureDeclaration)))
  }

  /**
   * Maps one vesselvariant: five required attributes plus four nested elements, each read by its
   * own declaration.
   */
  implicit object VesselVariantDeclaration extends ElementDeclaration[VesselVariantSpecification](vesselVariants *:* "vesselvariant") {

    class Buffer {
      var orderNumber: String = _
      var description: String = _
      var application: ApplicationType.Symbol = _
      var vesselFamilyName: String = _
      var shortname: String = _
      var volumes: Volumes = _
      var constellation: Intermediate.Tempering = _
      var agitation: AgitationSpeed = _
      var configuration: Configuration = _
    }

    def newBuffer(): Buffer = new Buffer

    /**
     * Flattens the tempering wrapper to its constellation symbol. This dereferences
     * buffer.constellation, so the tempering child must have set it before this runs.
     */
    def makeValueFromBuffer(buffer: Buffer): VesselVariantSpecification =
      VesselVariantSpecification(
        orderNumber = buffer.orderNumber,
        description = buffer.description,
        application = buffer.application,
        vesselFamilyName = buffer.vesselFamilyName,
        shortname = buffer.shortname,
        configuration = buffer.configuration,
        constellation = buffer.constellation.constellation,
        volumes = buffer.volumes,
        agitation = buffer.agitation)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("orderNumber")(_.orderNumber)((b: Buffer, v: String) => b.orderNumber = v),
      @!("description")(_.description)((b: Buffer, v: String) => b.description = v),
      @!("application")(_.application)((b: Buffer, v: ApplicationType.Symbol) => b.application = v),
      @!("vesselfamily")(_.vesselFamilyName)((b: Buffer, v: String) => b.vesselFamilyName = v),
      @!("shortname")(_.shortname)((b: Buffer, v: String) => b.shortname = v))

    /**
     * Each child hands a whole nested value to the buffer, and each writing getter reads the same
     * field back from the specification.
     */
    def children: List[ChildDeclaration] = List(
      /-!(vesselVariants *:* "configuration")(
        vvs => vvs.configuration)(
        (b: Buffer, v: Configuration) => b.configuration = v),

      /-!(vesselVariants *:* "tempering")(
        vvs => Intermediate.Tempering(vvs.constellation))(
        (b: Buffer, v: Intermediate.Tempering) => b.constellation = v),

      /-!(vesselVariants *:* "volumes")(
        vvs => vvs.volumes)(
        (b: Buffer, v: Volumes) => b.volumes = v),

      /-!(vesselVariants *:* "agitation")(
        vvs => vvs.agitation)(
        (b: Buffer, v: AgitationSpeed) => b.agitation = v)
        )
  }

  /**
   * Shares the element name "tempering" with TemperingDeclaration but carries a family's
   * maximumTemperature attribute. The distinct Intermediate type keeps the two declarations apart.
   */
  implicit object VesselFamilyTemperingDeclaration extends ElementDeclaration[Intermediate.VesselTempering](vesselVariants *:* "tempering") {

    class Buffer {
      var maxTemperature: Double = _
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.VesselTempering = Intermediate.VesselTempering(buffer.maxTemperature)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("maximumTemperature")(_.maxTemperature)((b: Buffer, v: Double) => b.maxTemperature = v))

    def children: List[ChildDeclaration] = List.empty
  }

  implicit object VesselFamilyDeclaration extends ElementDeclaration[VesselFamily](vesselVariants *:* "vesselfamily") {

    class Buffer {
      var name: String = _
      var tempering: Intermediate.VesselTempering = _
      var material: VesselMaterial.Symbol = _
    }

    def newBuffer(): Buffer = new Buffer

    /**
     * Unwraps the tempering child into a plain Double. This dereferences buffer.tempering, so that
     * child must have set it first.
     */
    def makeValueFromBuffer(buffer: Buffer): VesselFamily = VesselFamily(
      buffer.name,
      buffer.tempering.maxTemperature,
      buffer.material)

    def attributes: Seq[AttributeDeclaration] = Seq(
      @!("name")(_.name)((b: Buffer, v: String) => b.name = v),
      @!("material")(_.material)((b: Buffer, v: VesselMaterial.Symbol) => b.material = v))

    /**
     * For writing, the family's maxTemperature is wrapped back into a VesselTempering.
     */
    def children: List[ChildDeclaration] = List(
      /-!(vesselVariants *:* "tempering")(
        family => Intermediate.VesselTempering(family.maxTemperature))(
        (b: Buffer, v: Intermediate.VesselTempering) => b.tempering = v))
  }

  /**
   * List element holding any number of vesselvariant children.
   */
  implicit object VesselVariantSpecificationsDeclaration extends ElementDeclaration[Intermediate.VesselVariantSpecifications](vesselVariants *:* "vesselvariants") {

    class Buffer {
      var variants: Set[VesselVariantSpecification] = Set.empty
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.VesselVariantSpecifications = Intermediate.VesselVariantSpecifications(buffer.variants)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    /**
     * Each vesselvariant child is added to a set, so equal specifications are kept once. Writing
     * emits the set in its iteration order.
     */
    def children: List[ChildDeclaration] = List(
      /-*(vesselVariants *:* "vesselvariant")(
        _.specs.toSeq)(
        (b: Buffer, v: VesselVariantSpecification) => b.variants = b.variants + v))
  }

  /**
   * Follows the same pattern for vesselfamily children: each parsed family is added to a set, and
   * equal ones collapse.
   */
  implicit object VesselFamiliesDeclaration extends ElementDeclaration[Intermediate.VesselFamilies](vesselVariants *:* "vesselfamilies") {

    class Buffer {
      var vessels: Set[VesselFamily] = Set.empty
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.VesselFamilies = Intermediate.VesselFamilies(buffer.vessels)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    def children: List[ChildDeclaration] = List(
      /-*(vesselVariants *:* "vesselfamily")(
        _.vesselSet.toSeq)(
        (b: Buffer, v: VesselFamily) => b.vessels = b.vessels + v))
  }

  /**
   * Collects every constellation child into a set of TemperingConstellation values, dropping
   * duplicates.
   */
  implicit object TemperingConstellationsDeclaration extends ElementDeclaration[Intermediate.TemperingConstellations](vesselVariants *:* "temperingconstellations") {

    class Buffer {
      var temperingConstellations: Set[TemperingConstellation] = Set.empty
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.TemperingConstellations = Intermediate.TemperingConstellations(buffer.temperingConstellations)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    def children: List[ChildDeclaration] = List(
      /-*(vesselVariants *:* "constellation")(
        _.temperingConstellations.toSeq)(
        (b: Buffer, v: TemperingConstellation) => b.temperingConstellations = b.temperingConstellations + v))
  }

  /**
   * Collects every drive child into a set; a drives element without children yields an empty set.
   */
  implicit object DrivesDeclaration extends ElementDeclaration[Intermediate.Drives](vesselVariants *:* "drives") {

    class Buffer {
      var drives: Set[Drive] = Set.empty
    }

    def newBuffer(): Buffer = new Buffer

    def makeValueFromBuffer(buffer: Buffer): Intermediate.Drives = Intermediate.Drives(buffer.drives)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    def children: List[ChildDeclaration] = List(
      /-*(vesselVariants *:* "drive")(
        _.drives.toSeq)(
        (b: Buffer, v: Drive) => b.drives = b.drives + v))
  }

  // Root element: the variants are written as specifications plus the families and constellations they refer to
  object VesselVariantSpecificationDeclaration extends ElementDeclaration[VesselVariants](vesselVariants *:* "vesselvariant-specification") {

    /**
     * Holds the root's four sections. The first three start as null and are set only by their
     * child declarations.
     */
    class Buffer {
      var variantSpecs: Intermediate.VesselVariantSpecifications = _
      var vesselFamilies: Intermediate.VesselFamilies = _
      var temperingConstellations: Intermediate.TemperingConstellations = _
      /**
       * Unlike the other sections, drives starts as an empty wrapper, so the result has an empty
       * drive set when no drives child was read.
       */
      var drives = Intermediate.Drives(Set.empty)
    }

    def newBuffer(): Buffer = new Buffer

    /**
     * Unwraps each section's set in the order VesselVariants takes them: specifications, families,
     * constellations, drives.
     */
    def makeValueFromBuffer(buffer: Buffer): VesselVariants = VesselVariants(
      buffer.variantSpecs.specs,
      buffer.vesselFamilies.vesselSet,
      buffer.temperingConstellations.temperingConstellations,
      buffer.drives.drives)

    def attributes: Seq[AttributeDeclaration] = Seq.empty

    /**
     * When writing, the first three sections are all derived from vv.variants, while drives come
     * straight from vv.drives.
     */
    def children: List[ChildDeclaration] = List(
      /-!(vesselVariants *:* "vesselvariants")(
        vv => Intermediate.VesselVariantSpecifications(vv.variants.map(VesselVariantSpecification.fromVariant)))(
        (b: Buffer, v: Intermediate.VesselVariantSpecifications) => b.variantSpecs = v),

      /-!(vesselVariants *:* "vesselfamilies")(
        vv => Intermediate.VesselFamilies(vv.variants.map(v => v.vesselFamily)))(
        (b: Buffer, v: Intermediate.VesselFamilies) => b.vesselFamilies = v),

      /-!(vesselVariants *:* "temperingconstellations")(
        vv => Intermediate.TemperingConstellations(vv.variants.map(v => v.temperingConstellation)))(
        (b: Buffer, v: Intermediate.TemperingConstellations) => b.temperingConstellations = v),

      /-!(vesselVariants *:* "drives")(
        vv => Intermediate.Drives(vv.drives))(
        (b: Buffer, v: Intermediate.Drives) => b.drives = v))
  }

}
