package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.utils.text.StringUtil

/** Scope for definitions of URIs for unit types. */
object UnitClassification {

  // Constants for classification URIs.
  private[this] val BaseURI = "http://schema.labvendor.example"
  /**
   * Root for every classification URI; each group appends its own elements to this.
   */
  private[this] val UnitClassURI = BaseURI + StringUtil.uriElement("unitclass")

  /**
    * Base class for classification groups.
    */
  sealed abstract class UnitClassGroup(groupName: String, parentClass: String = UnitClassURI) {
    import StringUtil.uriElement

    /** @return the URI string representing this classification group. */
    def uriString = parentClass + uriElement(groupName)

    /** Appends an element name to the URI string.
      *
      * @param element the new URI path element.
      * @return concatenated URI string.
      */
    def append(element: String) = uriString + uriElement(element)
  }

  /** Introduces implicit conversion of [[UnitClassGroup]] to the URI string. */
  object UnitClassGroup {
    /**
     * This conversion lets a group object be passed as a parentClass string, as the nested groups
     * below do.
     */
    implicit def groupToUriString(group: UnitClassGroup): String = group.uriString
  }

  /** Classification URIs for bioreactors. */
  object BioReactor extends UnitClassGroup("bioreactor") {

    /** Class defining bioreactor types for a certain scale. */
    abstract class Scale(scale: String) extends UnitClassGroup(s"$scale-scale", BioReactor) {
      /**
       * Each Scale object gets its own copy of these three, e.g. BenchScale.Microbial is
       * BioReactor + uriElement("bench-scale") + uriElement("microbial").
       */
      val Microbial = append("microbial")
      val Fermentation = append("fermentation")
      val CellCulture = append("cell-culture")
    }

    object SmallScale extends Scale("small")
    object BenchScale extends Scale("bench")
    object IntermediateScale extends Scale("intermediate")
    object LargeScale extends Scale("large")
  }

  /** Classification URIs for Centrifuges. */
  object Centrifuge extends UnitClassGroup("centrifuge") {
    object Micro extends UnitClassGroup("micro", Centrifuge) {
      val Refrigerated = append("refrigerated")
    }

    object MultiPurpose extends UnitClassGroup("multi-purpose", Centrifuge) {
      val Refrigerated = append("refrigerated")
    }
  }

  /** Classification URIs for ThermoCyclers. */
  object ThermoCycler extends UnitClassGroup("thermocycler") {
    /**
     * WithoutPanel is the bare group URI; only WithPanel adds the "master" element.
     */
    val WithPanel = append("master")
    val WithoutPanel = uriString
  }

  /** Classification URIs for Freezers. */
  object Cooling extends UnitClassGroup("freezer") {
    object Upright extends UnitClassGroup("upright", Cooling) {
      val Freezer80 = append("80")
      /**
       * Built on Freezer80, so the low-energy URI nests one element below the "80" URI.
       */
      val Freezer80LowEnergy = Freezer80 + StringUtil.uriElement("low-energy")
    }

    object Chest extends UnitClassGroup("chest", Cooling) {
      val Freezer80 = append("80")
      val Freezer80LowEnergy = Freezer80 + StringUtil.uriElement("low-energy")
    }
  }

  /** Classification URIs for Incubators. */
  object Incubation extends UnitClassGroup("incubator") {
    /**
     * SmallSize has no members; use the group itself, converted to its URI.
     */
    object SmallSize extends UnitClassGroup("small-size", Incubation)

    object MidSize extends UnitClassGroup("mid-size", Incubation) {
      /**
       * Equals the group URI itself; only the shaker variant adds an element.
       */
      val CO2Incubator = uriString
      val CO2IncubatorShaker = append("shaking")
    }

    object HighCapacity extends UnitClassGroup("high-capacity", Incubation) {
      val CO2Incubator = uriString
      val CO2IncubatorShaker = append("shaking")
    }
  }

  /** Classification URIs for Shakers. */
  object Shaking extends UnitClassGroup("shaker") {
    /**
     * OpenAir is a plain string, not a group, so nothing can be nested under it.
     */
    val OpenAir = append("open-air")

    object Closed extends UnitClassGroup("closed", Shaking) {
      val Refrigerated = append("refrigerated")

      /**
       * This Refrigerated differs from Closed.Refrigerated: it has an extra "incubated" element.
       */
      object Incubated extends UnitClassGroup("incubated", Closed) {
        val Refrigerated = append("refrigerated")
      }
    }
  }
}
