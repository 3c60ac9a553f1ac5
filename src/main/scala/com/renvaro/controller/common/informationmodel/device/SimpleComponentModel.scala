/*
 * Turns a component description into an immutable domain definition of the component pattern.
 * SimpleComponentModel lays out the children of that domain in a fixed order and leaves one hook,
 * additionalChildren, through which subclasses insert further children. ExtendedComponentModel
 * uses that hook to add an internal domain. The companion objects only forward to the
 * constructors, mapping the arguments the device code passes.
 */
package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.constants.BaseElements.InternalElement
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory.VendorRecurringTask
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.patterns.{ComponentModel, ComponentPattern}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition

/** A component given by its general information and sub-components. */
class SimpleComponentModel(val itemName: String,
                           val description: String,
                           val generalInformation: GeneralInformation,
                           val maintenanceInformationOpt: Option[MaintenanceInformation] = None,
                           val components: Map[ChildReference, ComponentModel] = Map.empty,
                           val vendorRecurringTaskDefinitions: Seq[VendorRecurringTask] = Seq.empty,
                           val serviceInformationOpt: Option[ServiceInformation] = None,
                           val preventiveMaintenanceOpt: Option[PreventiveMaintenance] = None) extends ComponentModel {

  /**
   * Hook for subclasses, empty here; whatever it returns lands after the sub-components and before
   * the vendor recurring tasks.
   */
  protected[this] def additionalChildren: Seq[ChildDefinition] = Seq.empty

  /**
   * Builds a new definition on each call. The five fixed children come first; the recurring task,
   * service and preventive maintenance definitions are appended with ++, so each adds a sequence
   * of children. The two persist flags are inherited from ComponentModel, since this class does
   * not define them.
   */
  override def modelDefinition: DomainDefinition =
    DomainDefinition(
      patternType = ComponentPattern,
      description = description,
      children = Seq(
        DefinitionsFactory.itemName(itemName),
        ComponentDefinitionsFactory.componentGeneral(generalInformation),
        ComponentDefinitionsFactory.operationalReadiness,
        ComponentDefinitionsFactory.aggregateOperationalReadiness,
        ComponentDefinitionsFactory.components(components)) ++
        additionalChildren ++
        ComponentDefinitionsFactory.vendorRecurringTasksDefinition(vendorRecurringTaskDefinitions, persistRecurringTaskLastResult, persistRecurringTaskCalendarLast) ++
        ComponentDefinitionsFactory.serviceInformationDefinition(serviceInformationOpt) ++
        ComponentDefinitionsFactory.preventiveMaintenanceDefinition(preventiveMaintenanceOpt))(ImmutableDomainActorFactoryProvider)
}

object SimpleComponentModel {
  /** The form used by the device code: the component's name, its description and its sub-components. */
  def apply(identity: ChildReference, name: String, generalInformation: GeneralInformation, children: Map[ChildReference, ComponentModel] = Map.empty): SimpleComponentModel =
    // The identity's name becomes the item name and `name` becomes the description, e.g.
    // apply(ref, "Pump", info) gives a model whose description is "Pump"; every optional part
    // keeps its default.
    new SimpleComponentModel(identity.nameAsString, name, generalInformation, components = children)
}

/** A component that also carries an internal domain, placed under `Internal`. */
class ExtendedComponentModel(itemName: String,
                             description: String,
                             generalInformation: GeneralInformation,
                             val internalModel: DomainDefinition) extends SimpleComponentModel(itemName, description, generalInformation) {
  /**
   * Adds exactly one child, the internal domain under InternalElement. The super call passes only
   * three arguments, so this model has no sub-components and none of the optional maintenance
   * parts.
   */
  override protected[this] def additionalChildren: Seq[ChildDefinition] = Seq(ChildDefinition(InternalElement, internalModel))
}

object ExtendedComponentModel {
  /**
   * Forwards its four arguments unchanged to the constructor.
   */
  def apply(itemName: String, description: String, generalInformation: GeneralInformation, internalModel: DomainDefinition): ExtendedComponentModel =
    new ExtendedComponentModel(itemName, description, generalInformation, internalModel)
}
