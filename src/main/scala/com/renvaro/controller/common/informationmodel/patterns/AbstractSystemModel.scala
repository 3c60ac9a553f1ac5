package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.constants._
import com.renvaro.controller.common.informationmodel.constants.NetworkElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory._
import com.renvaro.controller.common.informationmodel.factory.{DefinitionsFactory => InformationModelDefinitionsFactory}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.{ImmutableDomainActorFactoryProvider, MutableDomainActorFactoryProvider, variableActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{AbstractDomainDefinition, ChildDefinition, VariableDefinition, mutable}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables._
import org.joda.time.{DateTime, DateTimeZone, Duration}

/**
 * Abstract information model for a whole controller system.
 *
 * This information model contains multiple devices. All shared/global items, as well as the items which
 * aggregate information from the devices is defined here. The main building blocks are the following domains:
 *
 * <ul>
 * <li><b>Information section</b>: Description of the information model itself.</li>
 * <li><b>Units</b>: Contains the definitions of all units.</li>
 * <li><b>Devices</b>: Contains the definitions of all devices.</li>
 * <li><b>User interfaces</b>: Contains system user interface information/settings.</li>
 * <li><b>Network</b>: Information on the services offered by the system.</li>
 * <li><b>Event log</b>: Contains the current set up of the event log and the notifications.</li>
 * </ul>
 *
 * ==Units==
 * All items that are specific to a unit are grouped in a unit domain. All of these items, are put together under the
 * units domain.
 *
 * ==Devices==
 * The devices subtree contains one domain for each device.
 *
 * ==Event Log and Notifications==
 * The event log subtree contains the information that is required for storing events in a data-base. It also contains
 * the notifications and their channels.
 */
abstract class AbstractSystemModel(val systemDescription: String = """The root domain of the whole system.""") extends SystemModel {

  /**
   * This value is published as the EAIVersionElement constant of the root domain. Changing it
   * changes the model version that the system reports.
   */
  protected[this] val currentEAIVersion = EAIVersion.parse("2.3.0")

  /**
   * The order of this sequence decides the numbers given to unnamed units, so reordering it
   * renames their nodes.
   */
  def units: Seq[UnitModel]

  /**
   * As with units, the order of this sequence decides the numbers given to unnamed devices.
   */
  def devices: Seq[DeviceModel]

  /** Information about the event catalog of this system, none by default. */
  protected[this] def eventCatalogInformation: Option[EventCatalogInformation] = None

  /**
   * Function that gives the path to the location of a vendor recurring task.
   * @param taskDefinition definition item of a vendor recurring task.
   * @return the relative path to the location of the vendor recurring task.
   */
  protected[this] def pathFromVendorTaskDefinition(taskDefinition : VendorRecurringTask) : Path = {
    import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements.{VendorRecurringTasksElement => TaskDomain}
    import PathElement._
    // The path is relative and starts at the parent of the referring item. It then descends into
    // the vendor recurring tasks domain and the per-task domain named after the task definition.
    ParentReference / TaskDomain / (taskDefinition.elementName) // path to the vendor recurring tasks domain, then a domain per task definition.
  }

  /**
   * Creates a list of child definitions for a Seq of models.
   *
   * Items without a node name are numbered relatively, starting with 1.
   *
   * @param items the models for which the child definitions shall be generated.
   * @return the child definitions.
   */
  protected[this] def collectionChildDefinitions[DomainType <: AbstractDomainDefinition](items: Seq[Model[DomainType]]): Seq[ChildDefinition] = {
    items.zipWithIndex.map {
      // The index runs over all items, named ones included, so the number of an unnamed item is
      // its position in the whole sequence, not among unnamed items only. Example: for [named "A",
      // unnamed, unnamed] the unnamed items get the numbered elements 2 and 3, and element 1 is
      // never used. Nothing here stops an explicit node name from equalling a generated numbered
      // name.
      case (item, index) => ChildDefinition(item.nodeNameOpt.getOrElse(BaseElements.numberedElement(index + 1)), item.modelDefinition)
    }
  }

  /**
   * Returns the definition of the units domain.
   * @return units domain definition.
   */
  protected[this] def unitsDefinition : ChildDefinition = {
    import BaseElements.UnitsElement
    // The children come from the abstract units member, so the shape of this domain depends
    // entirely on the concrete subclass.
    ChildDefinition(UnitsElement,
      DomainDefinition("Collection domain that contains only units.",
      children = collectionChildDefinitions(units),
      patternType = UnitCollection)(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the definition of the device domain
   * @return device domain.
   */
  protected[this] def devicesDefinition : ChildDefinition = {
    import BaseElements.DevicesElement
    // The children come from the abstract devices member. Each device model becomes one child,
    // named or numbered as in collectionChildDefinitions.
    ChildDefinition(DevicesElement,
      DomainDefinition("Collection domain that contains only devices.",
      children = collectionChildDefinitions(devices),
      patternType = DeviceCollection)(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the definition that contains common user interface related elements.
   * @return user interface related elements.
   */
  protected[this] def userInterfaceDefinition : ChildDefinition = {
    import BaseElements.{CleanModeStateElement, UserInterfaceElement}
    import GeneralElements.RecentlyUsedDelayElement
    // Clean mode starts as Allowed. The recently-used delay defaults to zero, so an updated SP
    // value is added to the recently used list without delay until a persisted value replaces it.
    ChildDefinition(UserInterfaceElement,
      DomainDefinition("Domain containing system user interface information/settings.",
      children = Seq(
        ChildDefinition(CleanModeStateElement,
          VariableDefinition(VariableMetadata(s"Contains the current clean mode state ${CleanMode.enumString}")(CleanMode.ValueType),
            VariableValue(CleanMode.Allowed)(CleanMode.ValueType)
          )(variableActorFactoryProvider)
        ),
        InformationModelDefinitionsFactory.persistedVariable(RecentlyUsedDelayElement, Duration.ZERO, "Delay after which an updated SP value will be added to the recently used list.")(ValueType.DurationValueType)
      ))(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the network settings definition.
   * @return network settings definition.
   */
  protected[this] def networkDefinition : ChildDefinition = {

    import BaseElements.NetworkElement
    // The three children appear in this order below the network domain.
    ChildDefinition(NetworkElement,
      DomainDefinition("Domain containing system network information/settings.",
      children = Seq(
        remoteAccessDefinition,
        internalServiceClientDefinition,
        productionAccessDefinition
      ))(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Holds the remote access extensions within the <code>remoteAccessDefinition</code>, below the collection.
   *
   * @return remote access extension definitions relevant for this system.
   */
  protected[this] def remoteExtensionsDefinition: Seq[ChildDefinition] = Seq.empty

  /**
   * Returns the remote access definition.
   * @return remote access definition.
   */
  private[this] def remoteAccessDefinition : ChildDefinition = {

    // remoteExtensionsDefinition is a def and is evaluated twice here, once for the check and once
    // for the content. An override should return the same sequence on every call, or the extension
    // domain may be added with contents other than the ones that were checked.
    ChildDefinition(RemoteAccessElement,
      DomainDefinition("Information about remote access functionality offered by the system.",
      children = Seq(
        remoteEnabledDefinition(),
        extLoggingTimeDefinition(),
        ChildDefinition(ServicesElement,
          mutable.DomainDefinition("Information about specific network services offered by the system.",
          children = Seq.empty)(MutableDomainActorFactoryProvider)
        )
      ) ++ // do not register the extension domain if there is no extension defined
        (if (remoteExtensionsDefinition.nonEmpty)
          Seq(InformationModelDefinitionsFactory.extensions(remoteExtensionsDefinition, "Collection domain containing remote access extensions."))
        else Seq.empty))(ImmutableDomainActorFactoryProvider)
    )

  }

  /**
   * Returns the internal service client definition.
   * @return internal service client definition.
   */
  private[this] def internalServiceClientDefinition : ChildDefinition = {

    // The state is read-only and starts as Off with bad quality until the internal service client
    // reports its own state.
    ChildDefinition(InternalServiceClientElement,
      DomainDefinition("Information about the internal service client.",
      children = Seq(
        ChildDefinition(StateElement,
          VariableDefinition(VariableMetadata(description = "If state is on the internal service client is started and available.", immediatePersistence = false, writeable = false)(State.ValueType),
            VariableValue(value = State.Off, quality = Quality.BadWaitingForInitialData)(State.ValueType)
          )(variableActorFactoryProvider)
        )
      ))(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the definition of the remote enabled flag.
   * @return definition of the remote enabled flag.
   */
  private[this] def remoteEnabledDefinition() : ChildDefinition = {

    import FunctionSubElements.{EnabledElement => RemoteEnabledElement}
    // Remote access starts disabled, with bad quality until initial data arrives. It is writeable
    // and persisted immediately, so a change outlives a restart only through persistence.
    ChildDefinition(RemoteEnabledElement,
      VariableDefinition(VariableMetadata("Enabled/disabled state of all remote access services offered by the system.", immediatePersistence = true, writeable = true)(ValueType.BooleanValueType),
        VariableValue(value = false, quality = Quality.BadWaitingForInitialData)(ValueType.BooleanValueType)
      )(variableActorFactoryProvider)
    )

  }

  /**
   * Returns the definition of the time until which extended logging is active.
   * @return definition of the extended logging end time.
   */
  private[this] def extLoggingTimeDefinition() : ChildDefinition = {

    import NetworkElements.{ExtendedLoggingUntilElement => ExtLogUntilElement}
    ChildDefinition(ExtLogUntilElement,
      VariableDefinition(VariableMetadata("UTC Date/time when the extended logging should be disabled.", immediatePersistence = true, writeable = true)(ValueType.DateTimeValueType),
        VariableValue(value = DateTime.now(DateTimeZone.UTC), quality = Quality.BadWaitingForInitialData)(ValueType.DateTimeValueType)
      )(variableActorFactoryProvider)
    )

  }

  /**
   * Returns the production access definition.
   * @return production access definition.
   */
  private[this] def productionAccessDefinition : ChildDefinition = {
    import ProductionAccess.{Cmd, State}

    // The command starts as Nothing with Good quality, so it reads as "no command pending" right
    // away. The state starts as Enabled but with BadWaitingForInitialData, so it does not count as
    // the actual production mode until a real value is written.
    ChildDefinition(ProductionAccessElement,
      DomainDefinition("Production access",
        Seq(
          ChildDefinition(CmdElement,
            VariableDefinition(VariableMetadata("Command to control the production mode. The production mode can only be turned off and not on again thereafter.", immediatePersistence = false, writeable = true)(Cmd.ValueType),
              VariableValue(value = Cmd.Nothing, quality = Quality.Good)(Cmd.ValueType)
            )(variableActorFactoryProvider)
          ),
          ChildDefinition(StateElement,
            VariableDefinition(VariableMetadata("Production mode state. If Enabled, the system is in production mode.", immediatePersistence = false, writeable = false)(State.ValueType),
              VariableValue(value = State.Enabled, quality = Quality.BadWaitingForInitialData)(State.ValueType)
            )(variableActorFactoryProvider)
          )
        )
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * List of notification channels, relevant for this system.
   *
   * @return notification channel definitions.
   */
  protected[this] def notificationChannels : Seq[ChildDefinition] = Seq.empty

  /**
   * Returns the notifications definition.
   * @return notifications definition.
   */
  protected[this] def notificationsDefinition : ChildDefinition = {
    import NotificationElements._
    // The channels domain holds only what notificationChannels returns, which is empty unless a
    // subclass overrides it. The pending count starts at zero.
    ChildDefinition(NotificationsElement,
      DomainDefinition("This sub-tree contains information about notifications",
        Seq(
          ChildDefinition(PendingCountElement,
            VariableDefinition(VariableMetadata("Number of pending notifications")(ValueType.IntValueType),
              VariableValue(value = 0)(ValueType.IntValueType)
            )(variableActorFactoryProvider)
          ),
          ChildDefinition(ChannelsElement,
            DomainDefinition("This sub-tree contains information about notification channels.",
              notificationChannels
            )(ImmutableDomainActorFactoryProvider)
          )
        )
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the complete event log definition.
   * @return event log definition.
   */
  protected[this] def eventLogDefinition : ChildDefinition = {
    import EventLogPropertiesElements._
    import BaseElements.EventLogElement
    // The default limit of 100000 stored events is given as a Long to match LongValueType.
    ChildDefinition(EventLogElement,
      DomainDefinition("Domain containing event log settings/information.",
        Seq(
          ChildDefinition(MaxStoredEventsElement,
            VariableDefinition(VariableMetadata("Number of events that can be stored in the database.")(ValueType.LongValueType),
              VariableValue(value = 100000L)(ValueType.LongValueType)
            )(variableActorFactoryProvider)
          ),
          notificationsDefinition
        )
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the initializing element definition
   * @return the complete initializing element.
   */
  private[this] def initialization : ChildDefinition = {
    import SystemInitializationElements._

    // The flag is read-only and starts as false with bad quality, so the system does not count as
    // initialized until this variable is set by other code.
    ChildDefinition(InitializationElement,
      DomainDefinition("Domain containing the current state of the system initialization.",
        children = Seq(
          ChildDefinition(IsCompleteElement,
            VariableDefinition(VariableMetadata("System initialized state.", immediatePersistence = false, writeable = false)(ValueType.BooleanValueType),
              VariableValue(value = false, quality = Quality.BadWaitingForInitialData)(ValueType.BooleanValueType)
            )(variableActorFactoryProvider)
          )
        )
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * The complete system model.
   * @return the complete system model.
   */
  def modelDefinition : DomainDefinition = DomainDefinition(systemDescription,
    Seq(
      InformationModelDefinitionsFactory.nickName("", Some("The name of this AI system.")),
      InformationModelDefinitionsFactory.calculatedVariable(BaseElements.IdElement, "", "Globally unique identifier for the system.")(ValueType.StringValueType),
      InformationModelDefinitionsFactory.constant(BaseElements.EAIVersionElement, currentEAIVersion.asString, "Semantic version number for the EAI model used on this device")(ValueType.StringValueType),
      InformationModelDefinitionsFactory.persistedVariable(BaseElements.IncarnationIdElement, "", "UUID for the information model incarnation of the system.")(ValueType.StringValueType),
      unitsDefinition,
      devicesDefinition,
      userInterfaceDefinition,
      networkDefinition,
      eventLogDefinition,
      initialization) ++ EventCatalogInformation.eventCatalogDefinition(eventCatalogInformation),
    SystemPattern
  )(ImmutableDomainActorFactoryProvider)
}
