/*
 * Seeds the information model with a fixed list of support contacts and their display order. Each
 * static contact gets a numbered path under the contacts element.
 * writeInitialServiceContactListToInfoModel sends one WriteMultiple per contact, holding its name,
 * role, organization, e-mail and phone entries, and then a single write of all contact paths to
 * the ordering variable. Every write is built by addressed, which attaches the default system
 * session data, and is sent with !<- to the given information model root actor.
 */
package com.valsavel.bpc.app

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.constants.device.ContactElements._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.device.{ContactElements, ServiceElements}
import com.renvaro.controller.common.informationmodel.messages.{SessionData, AddressedV2, Write, WriteMultiple}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.utils.akka._
import com.valsavel.bpc.realm.BpcDeviceRealm

object BPCServiceContacts {
  private[this] case class ServiceContact(name: String, role: String, organization: String, eMailAddress: String, phoneNumbers: String*)

  private[this] object BPCServiceContact {
    def apply(organization: String, region: String, eMailAddress: String, phoneNumbers: String*) = {
      val contactName =
        // Region "Global" gets a fixed name, and any other region is embedded, e.g. "Europe"
        // becomes "Bioprocess Support for Europe"; the role is always left empty.
        if (region == "Global") "Global Bioprocess Support"
        else s"Bioprocess Support for $region"

      new ServiceContact(contactName, "", organization, eMailAddress, phoneNumbers: _*)
    }
  }

  private[this] val ContactsPath = BpcDeviceRealm.resolvePath(ServiceElements.ContactsElement / ContactElements.ContactsElement)
  private[this] val OrderingPath = BpcDeviceRealm.resolvePath(ServiceElements.ContactsElement / OrderingElement)

  private[this] val StaticList = Seq(
    BPCServiceContact("Northwind Labs Europe", "Europe", "support@northwind.example", "+00 0000 000-001"),
    BPCServiceContact("Northwind Labs Americas", "Americas", "americas@northwind.example", "US: +0 000-000-0001", "CA: +0 000-000-0002"),
    BPCServiceContact("Northwind Labs Asia", "Asia Pacific", "asia@northwind.example", "+00 0 0000 0001"),
    BPCServiceContact("Northwind Labs China", "China", "china@northwind.example", "+00 0000000001"),
    BPCServiceContact("Northwind Labs HQ", "Global", "support@northwind.example", "+00 0000 000-000")
  )

  private[this] val ContactsByPath: Seq[(Path, ServiceContact)] = StaticList.zipWithIndex.map {
    // Numbering is one-based, so the fifth contact lands at the path built from
    // numberedElement(5).
    case (contact, index) => (ContactsPath / BaseElements.numberedElement(index + 1)) -> contact
  }

  private[app] def writeInitialServiceContactListToInfoModel(informationmodelRoot: ActorRef) = {

    ContactsByPath.foreach {
      case (basePath, contact) =>

        val namePath = basePath / NameElement
        val rolePath = basePath / RoleElement
        val organizationPath = basePath / OrganizationElement
        val emailAddressPath = basePath / EMailAddressElement

        informationmodelRoot !<- WriteMultiple(Seq(
          addressed(namePath, contact.name),
          addressed(rolePath, contact.role),
          addressed(organizationPath, contact.organization),
          addressed(emailAddressPath, contact.eMailAddress)
        ) ++ contact.phoneNumbers.zipWithIndex.map {
          // Phone children are numbered from 1 in the order given, so a contact with two numbers
          // gets Phone1 and Phone2.
          case (number, index) => addressed(basePath / ChildReference(s"Phone${index + 1}"), number)
        })
    }

    // The ordering list follows StaticList order, the same order in which the numbered paths were
    // assigned.
    val contactsOrderingList = ContactsByPath.map(_._1)
    informationmodelRoot !<- addressed(OrderingPath, contactsOrderingList)
  }

  private[this] def addressed[V: ValueType](path: Path, value: V): AddressedV2[Write[V]] = {
    val data = SessionData.defaultSystem
    AddressedV2(path, data, Write(VariableValue(value)))
  }
}
