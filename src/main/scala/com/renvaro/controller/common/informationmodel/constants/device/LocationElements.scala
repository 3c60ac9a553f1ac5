/*
 * Defines the child names of a device's location data as ChildReference constants, each built only
 * from its string name. The nested objects put the geographical names and the physical names in
 * separate namespaces, apart from the four top-level entries.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object LocationElements {
   val LocationElement = ChildReference("Location")
   val GeographicalElement = ChildReference("Geographical")
   val PhysicalElement = ChildReference("Physical")
   val PhysicalLocationElement = ChildReference("PhysicalLocation")

   /**
    * This nesting only groups names in Scala; no reference here stores a link to
    * GeographicalElement or to any other parent entry.
    */
   object GeographicalElements {
     val LatitudeElement = ChildReference("Latitude")
     val LongitudeElement = ChildReference("Longitude")
     val AltitudeElement = ChildReference("Altitude")
     val AzimuthElement = ChildReference("Azimuth")
   }

   object PhysicalElements {
     /**
      * Each val passes its string exactly as written, so renaming a val leaves the child name it
      * refers to unchanged.
      */
     val CElement = ChildReference("C")
     val STElement = ChildReference("ST")
     val LElement = ChildReference("L")
     val PostalCodeElement = ChildReference("PostalCode")
     val Street1Element = ChildReference("Street1")
     val Street2Element = ChildReference("Street2")
     val OElement = ChildReference("O")
     val SiteElement = ChildReference("Site")
     val BuildingElement = ChildReference("Building")
     val RoomElement = ChildReference("Room")
     val PositionElement = ChildReference("Position")
   }

 }
