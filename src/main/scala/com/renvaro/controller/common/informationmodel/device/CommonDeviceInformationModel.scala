/*
 * Builds the definition tree for a device information model: one root domain whose children are a
 * fixed core followed by optional extras. modelDefinition is the entry point. It calls the private
 * builders in the class, the factories in MaintenanceAndQualificationDefinitions and the location
 * and contact helpers in the companion object. informationmodelConfig reads the constructor's
 * Config and decides how many contact slots and custom recurring task slots are created.
 * defaultKeyRecurringTasks walks the component tree from the device itself to seed the list of key
 * recurring tasks. Most domains are built with the immutable actor factory provider; the custom
 * recurring task domains use the mutable one.
 */
package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.device.{ComponentElements, ContactElements, LocationElements, MaintenanceQualificationElements}
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements._
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory.VendorRecurringTask
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.{ImmutableDomainActorFactoryProvider, MutableDomainActorFactoryProvider, variableActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.patterns._
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.mutable
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.QualificationStatus
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.{LoggerFactory, NopLoggerFactory}
import com.typesafe.config.{Config, ConfigFactory}
import org.joda.time.{DateTime, DateTimeZone, Duration}

import scala.collection.breakOut

/**
 * Abstract class for those information models that model a device (and not a unit).
 *
 * Has a common part (see code) and a custom part, see `modelDefinition`.
 */
abstract class CommonDeviceInformationModel(val itemName: String,
                                            override val basePath: Path,
                                            val generalInformation: GeneralInformation,
                                            config: Config = ConfigFactory.load(),
                                            geographicalLocationOpt: Option[GeographicalLocation] = None,
                                            internalModelDefinitionOpt: Option[ChildDefinition] = None,
                                            deviceDescription: String = "A domain representing a connected device.",
                                            busDefinitions: Seq[ChildDefinition] = Seq.empty,
                                            maintenanceAndQualification: MaintenanceAndQualification)
                                           (implicit loggerFactory: LoggerFactory = NopLoggerFactory)
    extends DeviceModel with InformationmodelConfigComponent {

  import CommonDeviceInformationModel._
  import ComponentDefinitionsFactory._
  import MaintenanceAndQualificationDefinitions._

  /**
   * Secondary constructor using the root path of a DeviceRealm as basePath.
   */
  def this(itemName: String,
           deviceRealm: DeviceRealm,
           generalInformation: GeneralInformation,
           config: Config,
           geographicalLocationOpt: Option[GeographicalLocation],
           internalModelDefinitionOpt: Option[ChildDefinition],
           deviceDescription: String,
           busDefinitions: Seq[ChildDefinition],
           maintenanceAndQualification: MaintenanceAndQualification)
          (implicit loggerFactory: LoggerFactory) = {
    // Delegates to the primary constructor, using the realm's root path as basePath. This
    // constructor declares no defaults, so callers must pass every argument, including the logger
    // factory.
    this(itemName,
      deviceRealm.rootPath,
      generalInformation,
      config,
      geographicalLocationOpt,
      internalModelDefinitionOpt,
      deviceDescription,
      busDefinitions,
      maintenanceAndQualification)(loggerFactory)
  }

  /**
   * Adapts the constructor's Config and logger factory into an InformationmodelConfig; its
   * settings supply maxContacts and maxCustomRecurringTasks. As a Scala object it is created
   * lazily, on first use.
   */
  object informationmodelConfig extends InformationmodelConfig
    with TypesafeNamespacedConfig {
    /**
     * The CommonDeviceInformationModel.this qualifier is required. Inside this object a bare
     * `config` would resolve to this override itself and recurse forever, instead of reaching the
     * constructor parameter.
     */
    override protected[this] def config: Config = CommonDeviceInformationModel.this.config

    /**
     * Qualified for the same reason as config: an unqualified loggerFactory here would refer back
     * to this override.
     */
    override protected[this] implicit def loggerFactory: LoggerFactory = CommonDeviceInformationModel.this.loggerFactory
  }

  /**
   * The physical location domain, with its eleven address fields, is always present. The
   * geographical child is appended only when geographicalLocationOpt is defined, and it is created
   * with no children.
   */
  private[this] def locationDefinition =
    ChildDefinition(LocationElements.LocationElement, DomainDefinition(
      description = "Generic information about the physical and geographical location of the device.",
      children = Seq(
        ChildDefinition(LocationElements.PhysicalLocationElement,
          DomainDefinition("Location of the device in addressing terms (as opposed to geographical terms)",
            patternType = PhysicalLocationPattern,
            children = physicalLocationChildren)(ImmutableDomainActorFactoryProvider)
        )
      ) ++
        geographicalLocationOpt.map(l =>
          ChildDefinition(LocationElements.GeographicalElement,
            DomainDefinition("GeographicalLocation is not modelled in this version of EAI (reserved for future use).",
              patternType = GeographicalLocationPattern,
              children = Seq.empty)(ImmutableDomainActorFactoryProvider)
          )
        ),
      patternType = LocationPattern)(ImmutableDomainActorFactoryProvider))

  /**
   * Creates one numbered contact slot per configured maximum; tabulate passes 0-based n, so a
   * maxContacts of 3 yields contacts numbered 1, 2 and 3. A maximum of zero or less leaves the
   * collection empty.
   */
  private[this] def contactsCollectionDefinition: ChildDefinition =
    ChildDefinition(ContactElements.ContactsElement,
      DomainDefinition("List of contact information for the operator to be able to easily request assistance for a " +
        "device.",
        children = Seq.tabulate(informationmodelConfig.settings.maxContacts)(n => contactDefinition(n + 1)),
        patternType = ContactCollection)(ImmutableDomainActorFactoryProvider))

  /**
   * Wraps the ordering list and the contact collection. The outer and inner domains both use
   * ContactsElement, so the numbered contacts sit one level below a child of the same name.
   */
  private[this] def contactsDefinition: ChildDefinition =
    ChildDefinition(ContactElements.ContactsElement,
      DomainDefinition("Domain containing information about contacts.",
        Seq(contactOrdering, contactsCollectionDefinition),
        patternType = ContactsPattern)(ImmutableDomainActorFactoryProvider))

  /**
   * Protected so that subclasses can override it. The initial values are snapshots taken each time
   * the definition is built. For a default zone at UTC+1, the offset is Duration.millis(3600000),
   * and LocalTime holds the build moment. UpTime is a calculated variable that starts at
   * Duration.ZERO.
   */
  protected[this] def timeDefinition: ChildDefinition =
    ChildDefinition(DateTimeElements.TimeElement,
      DomainDefinition(
        description = "Domain containing information about the local date/time and timezone.",
        children = Seq(
          ChildDefinition(DateTimeElements.NTPServerElement, VariableDefinition(
            metadata = VariableMetadata[String](
              description = "NTP Server used for automatic date/time."
            )(StringValueType),
            value = VariableValue("")(StringValueType)
          )),
          ChildDefinition(DateTimeElements.CurrentOffsetUTCElement, VariableDefinition(
            metadata = VariableMetadata[Duration](
              description = "Time offset from UTC to local time.",
              historyKind = WithHistoryAvailable
            )(DurationValueType),
            value = VariableValue(
              Duration.millis(DateTimeZone.getDefault.getOffset(System.currentTimeMillis())))(DurationValueType)
          )),
          ChildDefinition(DateTimeElements.LocalTimeElement, VariableDefinition(
            metadata = VariableMetadata[DateTime](
              description = "Current device-local time in local timezone."
            )(DateTimeValueType),
            value = VariableValue(DateTime.now())(DateTimeValueType)
          )),
          calculatedVariable(DateTimeElements.UpTimeElement, Duration.ZERO,
            "An information model runtime node with the current system nano time.")(DurationValueType)
        ))(ImmutableDomainActorFactoryProvider))

  // Walks the component tree and collects the paths of all vendor recurring tasks
  private[this] def defaultKeyRecurringTasks: Seq[Path] = {
    // Works through a queue of (path, component) pairs and accumulates the paths of vendor
    // recurring tasks. The queue is breadth-first: children found on a component are appended
    // after the entries that are already waiting.
    def collect(componentsToVisit: List[(Path, ComponentModel)], collected: List[Path]): List[Path] = {
      componentsToVisit match {
        // An empty queue ends the walk, and the paths come back in visit order.
        case Nil => collected
        case (componentPath, component) :: remainingComponents =>
          // breakOut builds the Seq directly from the map over the components Map, without an
          // intermediate Map. Each child path is extended by ComponentsElement and the child's
          // reference.
          val nestedComponents: Seq[(Path, ComponentModel)] = component.components.map {
            case (childRef, componentModel) => componentPath / ComponentsElement / childRef -> componentModel
          }(breakOut)
          // Every task of the current component is addressed as componentPath /
          // VendorRecurringTasksElement / elementName.
          val newPaths: Seq[Path] = component.vendorRecurringTaskDefinitions.map(taskDef => {
            componentPath / VendorRecurringTasksElement / taskDef.elementName
          })(breakOut)
          // Nested components join the end of the queue. The device's own tasks therefore come
          // first, then those of its direct components, then deeper levels. Example: the device
          // with YearlyMaintenanceTask and a component X holding task T gives
          // [../VendorRecurringTasks/YearlyMaintenance, ../Components/X/VendorRecurringTasks/T],
          // written loosely.
          collect(remainingComponents ++ nestedComponents, collected ++ newPaths)
      }
    }
    // The device itself is the root component. Starting from ParentReference makes every collected
    // path relative to the device node.
    collect(((ParentReference: Path) -> this) :: Nil, Nil)
  }

  /**
   * Four children are always present: key recurring tasks, key preventive maintenances, aggregate
   * readiness and the cycle support flag. Each remaining child is appended, in the order written,
   * only when its Option is defined. toSeq.flatMap over a one-element Seq adds zero or one child.
   */
  private[this] def maintenanceAndQualificationDefinition(maq: MaintenanceAndQualification) = {
    ChildDefinition(MaintenanceQualificationElements.MaintenanceAndQualificationElement, DomainDefinition(
      "This domain contains maintenance and qualification related settings.",
      Seq(
        keyReccurringTasks(defaultKeyRecurringTasks),
        keyPreventiveMaintenances(maq.keyPreventiveMaintenances),
        keyAggregateOperationalReadiness,
        supportsDeviceCycles(maq.supportsDeviceCycles)
      ) ++
        maq.qualifiedStatusOpt.toSeq.flatMap(status => Seq(qualifiedStatus(status))) ++
        maq.disqualifyAfterHWChangeOpt.toSeq.flatMap(dq => Seq(deviceDisqualifyAfterHWChange(dq))) ++
        maq.disqualifyAfterSWChangeOpt.toSeq.flatMap(dq => Seq(deviceDisqualifyAfterSWChange(dq))) ++
        maq.disqualifyOnLowDeviceHealthOpt.toSeq.flatMap(dq => Seq(deviceDisqualifyOnLowDeviceHealth(dq))) ++
        maq.cycleNameOpt.toSeq.flatMap(name => Seq(cycleName(name))) ++
        maq.cyclesNameOpt.toSeq.flatMap(name => Seq(cyclesName(name)))
    )(ImmutableDomainActorFactoryProvider))
  }

  /**
   * Canonical paths of the units associated with this device.
   */
  def unitPaths: Seq[CanonicalPath]

  /**
   * Returns an empty sequence whatever units are passed in.
   */
  def children(associatedUnits: Seq[String]): Seq[ChildDefinition] = Seq()

  /**
   * An override replaces this whole map. To keep the AI module entry, an override has to include
   * super.components, because commonComponents is private[this].
   */
  def components: Map[ChildReference, ComponentModel] = commonComponents

  /**
   * Every device gets the AI GUI module component under AiModuleElement unless components is
   * overridden.
   */
  private[this] def commonComponents = Map[ChildReference, ComponentModel](
    ComponentElements.AiModuleElement -> com.renvaro.controller.common.informationmodel.patterns.AiGuiModuleComponent
  )

  /**
   * The child order is fixed here: thirteen core children first, then whatever service
   * information, preventive maintenance and vendor recurring task definitions contribute. If
   * internalModelDefinitionOpt is defined it replaces internalBranchWithBusses entirely, and
   * busDefinitions then go unused. The same two persistence flags are passed to both the custom
   * and the vendor recurring task definitions.
   */
  override def modelDefinition: DomainDefinition = {
    val children = Seq(
      DefinitionsFactory.itemName(itemName),
      nickName("", persisted = false),
      operationalReadiness,
      aggregateOperationalReadiness,
      associatedUnits(unitPaths, basePath),
      timeDefinition,
      deviceGeneral(generalInformation),
      contactsDefinition,
      locationDefinition,
      ComponentDefinitionsFactory.components(this.components),
      internalModelDefinitionOpt.getOrElse(internalBranchWithBusses),
      maintenanceAndQualificationDefinition(maintenanceAndQualification),
      customRecurringTasksDefinition(
        maxCustomRecurringTasks = informationmodelConfig.settings.maxCustomRecurringTasks,
        persistLastResult = persistRecurringTaskLastResult,
        persistCalendarLast = persistRecurringTaskCalendarLast
      )
    ) ++
      serviceInformationDefinition(serviceInformationOpt) ++
      preventiveMaintenanceDefinition(preventiveMaintenanceOpt) ++
      vendorRecurringTasksDefinition(
        vendorRecurringTaskDefinitions,
        persistLastResult = persistRecurringTaskLastResult,
        persistCalendarLast = persistRecurringTaskCalendarLast
      )
    // The root domain takes the constructor's description and is tagged with DevicePattern.
    DomainDefinition(deviceDescription,
      children = children,
      patternType = DevicePattern
    )(ImmutableDomainActorFactoryProvider)
  }

  /**
   * The default Internal branch simply holds the bus definitions passed to the constructor. With
   * an empty Seq it is an Internal domain with no children.
   */
  def internalBranchWithBusses: ChildDefinition = {
    ChildDefinition(InternalElement, DomainDefinition("Internal firmware synchronization branch.",
      children = busDefinitions
    )(ImmutableDomainActorFactoryProvider))
  }

  /**
   * These tasks play two roles. They become the device's vendor recurring task children, and
   * because the device is the root of the component walk, they also appear first in
   * defaultKeyRecurringTasks.
   */
  override def vendorRecurringTaskDefinitions: Seq[VendorRecurringTask] = Seq(
    MaintenanceAndQualificationDefinitions.YearlyMaintenanceTask
  )
}

/**
 * Factories for the maintenance and qualification children, plus the numbered slots for
 * customer-defined recurring tasks.
 */
object MaintenanceAndQualificationDefinitions {

  /**
   * Template copied into every custom recurring task slot: a blank name, never performed, zero
   * durations, disabled, and all flags false.
   */
  private val EmptyRecurringTask = RecurringTask(
    "",
    Some(MaintenanceInformationTask.CalendarLastValues.NeverPerformed),
    Some(Duration.ZERO), Seq(Duration.ZERO),
    enabled = false, affectsQualification = false, isAssistedProcedure = false, isOfferedByValsavel = false
  )

  /**
   * The default vendor task: enabled, never performed yet, with an interval of 365 days. Its
   * elementName becomes the last segment of its key path in defaultKeyRecurringTasks.
   */
  val YearlyMaintenanceTask = VendorRecurringTask(
    "Yearly Maintenance",
    Some(MaintenanceInformationTask.CalendarLastValues.NeverPerformed),
    Some(Duration.standardDays(365)), Seq(Duration.standardDays(275)),
    enabled = true, affectsQualification = false, isAssistedProcedure = false, isOfferedByValsavel = true,
    elementName = YearlyMaintenanceElement
  )

  /**
   * A persisted symbol variable typed by QualificationStatus.ValueType. It is created only when
   * qualifiedStatusOpt is defined.
   */
  def qualifiedStatus(initialValue: QualificationStatus.Symbol): ChildDefinition =
    persistedVariable(QualifiedStatusElement, initialValue,
      s"Optional. Indicates whether the device is qualified (e.g., any " +
        s"of the recurring tasks failed or were overdue since the last manual reset of this flag). ")(
      QualificationStatus.ValueType)

  /**
   * This and the next two factories create persisted Boolean flags. Each is added only when its
   * matching Option in MaintenanceAndQualification is defined.
   */
  def deviceDisqualifyAfterSWChange(initialValue: Boolean): ChildDefinition =
    persistedVariable(DisqualifyAfterSWChangeElement, initialValue,
      description = "Device disqualification after a software change.")(BooleanValueType)

  def deviceDisqualifyAfterHWChange(initialValue: Boolean): ChildDefinition =
    persistedVariable(DisqualifyAfterHWChangeElement, initialValue,
      description = "Device disqualification after a hardware change.")(BooleanValueType)

  def deviceDisqualifyOnLowDeviceHealth(initialValue: Boolean): ChildDefinition =
    persistedVariable(DisqualifyOnLowDeviceHealthElement, initialValue,
      description = "Device disqualification when the device health is low.")(BooleanValueType)

  /**
   * A persisted list of paths whose initial value is the walk result from
   * defaultKeyRecurringTasks.
   */
  def keyReccurringTasks(initialValue: Seq[Path]): ChildDefinition =
    persistedVariable(KeyRecurringTasksElement, initialValue,
      description = "Lists of paths referring to those recurring tasks in" +
        " the device tree that should be presented to and configurable by the user.")(
      seqValueTypeOf(PathValueType))

  /**
   * A persisted list of paths taken as given from MaintenanceAndQualification; an empty Seq starts
   * with no entries.
   */
  def keyPreventiveMaintenances(initialValue: Seq[Path]): ChildDefinition =
    persistedVariable(KeyPreventiveMaintenancesElement, initialValue,
      description = "Lists of paths referring to those components in the device tree that expose a " +
        "wear status that should be presented to the user. (The other components that have " +
        s"PreventiveMaintenanceTask information can still produce warnings and alarms but are not " +
        s"listed in the UI.)")(seqValueTypeOf(PathValueType))

  /**
   * A constant rather than a persisted variable, so its value is fixed by the model definition.
   */
  def supportsDeviceCycles(initialValue: Boolean) : ChildDefinition =
    constant(SupportsDeviceCyclesElement, initialValue,
      "Indicates whether the device supports recurring tasks that refer to a concept of device cycles.")(
      BooleanValueType)

  /**
   * The descriptions of this constant and cyclesName require them whenever cycles are supported.
   * That rule is not checked here: maintenanceAndQualificationDefinition adds each one only from
   * its own Option, whatever the supportsDeviceCycles value.
   */
  def cycleName(initialValue: String): ChildDefinition =
    constant(CycleNameElement, initialValue,
      s"MUST be present if SupportsDeviceCycles is true. Display name of a single " +
        s"operation cycle (as it is used for recurring tasks for the device). Since this string will " +
        s"be presented in the UI and we cannot assume dynamic layout, it SHOULD be as brief as " +
        s"possible (< 16 characters).")(StringValueType)

  def cyclesName(initialValue: String): ChildDefinition =
    constant(CyclesNameElement, initialValue,
      s"MUST be present if SupportsDeviceCycles is true. Display name of multiple " +
        s"operation cycles (as it is used for recurring tasks for the device). Since this string will " +
        s"be presented in the UI and we cannot assume dynamic layout, it SHOULD be as brief as " +
        s"possible (< 16 characters).")(StringValueType)

  /**
   * Builds maxCustomRecurringTasks empty slots numbered from 1; a value of 4 gives slots 1 to 4,
   * and zero or less gives none. Unlike the rest of the model, this domain uses the mutable domain
   * definition and actor factory provider.
   */
  def customRecurringTasksDefinition(maxCustomRecurringTasks: Int,
                                     persistLastResult: Boolean = true,
                                     persistCalendarLast: Boolean = true) =
    ChildDefinition(CustomRecurringTasksElement, mutable.DomainDefinition(
      description = "Domain containing customer defined recurring tasks.",
      children = Seq.tabulate(maxCustomRecurringTasks) {
        // tabulate counts from 0, hence index = n + 1. Every slot starts from the same disabled
        // EmptyRecurringTask.
        n => {
          MaintenanceAndQualificationDefinitions.customRecurringTaskDefinition(
            MaintenanceAndQualificationDefinitions.EmptyRecurringTask,
            index = n + 1,
            persistLastResult = persistLastResult,
            persistLastCalendar = persistCalendarLast
          )
        }
      },
      patternType = RecurringTaskCollection)(MutableDomainActorFactoryProvider))

  /**
   * The parameter persistLastCalendar is forwarded as persistCalendarLast. customTask = true tells
   * recurringTaskContentDefinitions that the content is for a customer-defined task.
   */
  def customRecurringTaskDefinition(task: RecurringTask,
                                    index: Int,
                                    persistLastResult: Boolean = true,
                                    persistLastCalendar: Boolean = true): ChildDefinition = {
    // numberedElement turns the 1-based index into the slot's child reference.
    val s: ChildReference = numberedElement(index)

    val children = ComponentDefinitionsFactory.recurringTaskContentDefinitions(
      task,
      customTask = true,
      persistLastResult = persistLastResult,
      persistCalendarLast = persistLastCalendar
    )

    // Each slot is itself a mutable domain tagged RecurringTaskPattern.
    ChildDefinition(s, mutable.DomainDefinition(
      description = s"Recurring task information.",
      children = children,
      patternType = RecurringTaskPattern)(MutableDomainActorFactoryProvider)
    )
  }

}

/**
 * Builders for the physical location fields and the contact entries used by the device model.
 */
object CommonDeviceInformationModel {

  /**
   * Every physical location field is a persisted string that starts blank and is externally
   * writeable, so these values can be set from outside the model.
   */
  private[this] def deviceLocationCountry: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.CElement,
    "",
    "Country code in accordance to ISO 3166-1 alpha-2. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationState: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.STElement,
    "",
    "Full name of state or province. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationLocality: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.LElement,
    "",
    "Locality (e.g. city). Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationPostalCode: ChildDefinition = persistedVariable(LocationElements.PhysicalElements
    .PostalCodeElement,
    "",
    "Postal code. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationStreet1: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.Street1Element,
    "",
    "Street address, more general part. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationStreet2: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.Street2Element,
    "",
    "Street address, less general part. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationOrganization: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.OElement,
    "",
    "Name of organization. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationSite: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.SiteElement,
    "",
    "Physical site. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationBuilding: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.BuildingElement,
    "",
    "Building within the site. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationRoom: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.RoomElement,
    "",
    "Room within the building. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  private[this] def deviceLocationPosition: ChildDefinition = persistedVariable(LocationElements.PhysicalElements.PositionElement,
    "",
    "Position within the room, for example bench or aisle. Leave blank if not applicable.",
    externallyWriteable = true)(StringValueType)

  /**
   * Fixes the order of the eleven address fields under the physical location domain.
   */
  private def physicalLocationChildren: Seq[ChildDefinition] = Seq(deviceLocationCountry,
    deviceLocationState,
    deviceLocationLocality,
    deviceLocationPostalCode,
    deviceLocationStreet1,
    deviceLocationStreet2,
    deviceLocationOrganization,
    deviceLocationSite,
    deviceLocationBuilding,
    deviceLocationRoom,
    deviceLocationPosition)

  /**
   * A persisted list of contact paths that starts empty.
   */
  private def contactOrdering: ChildDefinition = persistedVariable(ContactElements.OrderingElement,
    Seq.empty[Path],
    "Ordered list of contacts.")(seqValueTypeOf(PathValueType))

  /**
   * Builds one contact slot: six persisted strings, all starting blank. Unlike the location
   * fields, they are not marked externally writeable. The index is expected to be 1-based, as
   * contactsCollectionDefinition passes it.
   */
  private def contactDefinition(index: Int): ChildDefinition = {
    val s: ChildReference = numberedElement(index)
    val children = Seq(
      persistedVariable(ContactElements.NameElement,
        "",
        "Contact name.")(StringValueType),
      persistedVariable(ContactElements.RoleElement,
        "",
        "Contact role.")(StringValueType),
      persistedVariable(ContactElements.OrganizationElement,
        "",
        "Contact organization.")(StringValueType),
      persistedVariable(ContactElements.Phone1Element,
        "",
        "Contact phone number 1.")(StringValueType),
      persistedVariable(ContactElements.Phone2Element,
        "",
        "Contact phone number 2.")(StringValueType),
      persistedVariable(ContactElements.EMailAddressElement,
        "",
        "Contact email address.")(StringValueType))

    // The slot is an immutable domain tagged ContactPattern under the numbered reference.
    ChildDefinition(s, DomainDefinition("Contact information for the operator to be able to easily request " +
      "assistance for a device.", children = children, patternType = ContactPattern)(
      ImmutableDomainActorFactoryProvider))
  }
}
