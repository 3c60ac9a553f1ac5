/*
 * Gives the "general information" domain for any component type G, plus factory methods that each
 * bind a caller-supplied lens into G to a fixed element reference and value metadata. Callers pick
 * which children to build and pass them to domain, which wraps them under the unspecific pattern.
 * Type ID and serial number take their metadata from ValueAccess.eeprom. The other string fields
 * use explicit read-only metadata that is not persisted immediately. Among the explicit metadata,
 * only documents is writeable and persisted immediately.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.constants.GeneralElements
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.DocumentsElement
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.TypeIdElement
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Value
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.Attachment
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import monocle.Lens

object GeneralAccess {

  /**
   * Passes the children through unchanged and adds none, so an empty sequence yields a general
   * node with no entries.
   */
  def domain[G](children: Seq[Child[G, _]]): Domain[G] = Domain(
    patternType = UnspecificPattern,
    domainDescription = "General information about this component.",
    children = children
  )

  object Children {

    /**
     * Metadata comes from ValueAccess.eeprom, with the value type given in the second argument
     * list.
     */
    def typeId[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = TypeIdElement,
      lensFromParentToChild = lens,
      access = ValueAccess.eeprom[String](
        description = "Component type ID."
      )(StringValueType)
    )

    /**
     * The same shape serves manufacturer, hardwareRevision and softwareRevision, differing only in
     * element and description.
     */
    def modelName[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = GeneralElements.ModelElement,
      lensFromParentToChild = lens,
      access = Value(
        VariableMetadata[String](
          description = "Valsavel product name of the Component.",
          writeable = false,
          immediatePersistence = false
        )(StringValueType)
      )
    )

    def manufacturer[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = GeneralElements.ManufacturerElement,
      lensFromParentToChild = lens,
      access = Value(
        VariableMetadata[String](
          description = "Manufacturer/vendor of this specific component or device.",
          writeable = false,
          immediatePersistence = false
        )(StringValueType)
      )
    )

    /**
     * Like typeId, this takes its metadata from ValueAccess.eeprom instead of an explicit
     * VariableMetadata.
     */
    def serialNumber[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = GeneralElements.SerialNumberElement,
      lensFromParentToChild = lens,
      access = ValueAccess.eeprom[String](
        description = "Serial number. This SHOULD be in the form defined in CP OG 032-04 E."
      )(StringValueType)
    )

    def hardwareRevision[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = GeneralElements.HardwareRevisionElement,
      lensFromParentToChild = lens,
      access = Value(
        VariableMetadata[String](
          description = "Hardware revision number.",
          writeable = false,
          immediatePersistence = false
        )(StringValueType)
      )
    )

    def softwareRevision[G](lens: Lens[G, VariableValue[String]]): Child[G, VariableValue[String]] = Child(
      childReference = GeneralElements.SoftwareRevisionElement,
      lensFromParentToChild = lens,
      access = Value(
        VariableMetadata[String](
          description = "Software revision number.",
          writeable = false,
          immediatePersistence = false
        )(StringValueType)
      )
    )

    /**
     * The value type is built with seqValueTypeOf(AttachmentValueType) to match Seq[Attachment].
     * Both writeable and immediatePersistence are true here, unlike the string children.
     */
    def documents[G](lens: Lens[G, VariableValue[Seq[Attachment]]]): Child[G, VariableValue[Seq[Attachment]]] = Child(
      childReference = DocumentsElement,
      lensFromParentToChild = lens,
      access = Value(
        VariableMetadata[Seq[Attachment]](
          description = "Documents associated with this component.",
          writeable = true,
          immediatePersistence = true
        )(seqValueTypeOf(AttachmentValueType))
      )
    )

  }

}
