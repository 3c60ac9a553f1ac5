/*
 * Holds the fixed ChildReference names for the service information folder, each built once from a
 * literal string the first time the object is used. The indentation shows the intended nesting,
 * but every value is a flat member of one object, so the hierarchy exists only in how callers
 * combine them.
 */
package com.renvaro.controller.common.informationmodel.constants.device

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Element names for the service information folder.
  *
  */
object ServiceElements {
    val ServiceElement : ChildReference = ChildReference("Service")
        val ContactsElement : ChildReference = ChildReference("Contacts")
            val LocalElement : ChildReference = ChildReference("Local")
            val RegionalElement : ChildReference = ChildReference("Regional")
            val GlobalElement : ChildReference = ChildReference("Global")
                // These four names carry no Local, Regional or Global prefix, so the three contact
                // scopes share one set of names rather than one per scope.
                val AddressElement : ChildReference = ChildReference("Address")
                val TelephoneNumberElement : ChildReference = ChildReference("TelephoneNumber")
                val EmailAddressElement : ChildReference = ChildReference("EmailAddress")
                val WebSiteURLElement : ChildReference = ChildReference("WebSiteURL")
        val WebServiceURLElement : ChildReference = ChildReference("WebServiceURL")
        val ResourcesElement : ChildReference = ChildReference("Resources")
            val OperatingManualsElement : ChildReference = ChildReference("OperatingManuals")
            val ServiceManualsElement : ChildReference = ChildReference("ServiceManuals")
            val ApplicationNotesElement : ChildReference = ChildReference("ApplicationNotes")
            val FirmwareUpdatesElement : ChildReference = ChildReference("FirmwareUpdates")
}
