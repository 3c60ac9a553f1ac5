/*
 * Builds the information-model definitions for the AI GUI module, the AI controller module and the
 * hardware parts they contain: Pcba, PSoC, Buzzer and TouchPanel. Each object passes its name,
 * description, general information and sub-component map to SimpleComponentModel or
 * ExtendedComponentModel. The two module objects mix in AiModuleComponent and override
 * modelDefinition so that the kernel-version and incarnation-number variables land in the general
 * section. Sub-components nest through the components map, keyed by element constant, and the OS
 * entry is built by OsInternalFactory from a module-specific partition set plus SdCards.
 */
package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.StateElement
import com.renvaro.controller.common.informationmodel.constants.GeneralElements.{IncarnationNumberElement, KernelVersionElement, TouchPanelLotElement}
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.{BuzzerElement, PSoCElement, PcbaElement, TouchElement}
import com.renvaro.controller.common.informationmodel.device.{ComponentDefinitionsFactory, ExtendedComponentModel, GeneralInformation, SimpleComponentModel}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory.calculatedVariable
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.{ImmutableDomainActorFactoryProvider, variableActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.patterns.OSElements.OSElement
import com.renvaro.controller.common.informationmodel.patterns.OSInternal.{AiControllerModulePartitions, AiModulePartitions, OsInternalFactory, SdCards}
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality, State}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue, WithoutHistory}
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType

/** Definitions shared by the Ai module components. */
trait AiModuleComponent {

  /**
   * A def, so each call builds a new calculated string variable for the kernel version, starting
   * with an empty value.
   */
  protected[this] def kernelVersionDefinition: ChildDefinition = {
    val name = KernelVersionElement
    val description : String = "The Ai module kernel version."
    val value = ""
    calculatedVariable(name, value, description)(StringValueType)
  }

  /**
   * Calculated Int variable starting at 0; its description marks it deprecated in favour of
   * IncarnationID.
   */
  protected[this] def incarnationNumberDefinition: ChildDefinition =
  {
    val name = IncarnationNumberElement
    val description: String = "The Ai module incarnation number [deprecated, use IncarnationID instead]."
    val value = 0
    calculatedVariable(name, value, description)(ValueType.IntValueType)
  }

}

/**
 * GUI module with five sub-components: Pcba, TouchPanel, PSoC, Buzzer and an OS built from
 * AiModulePartitions. It passes an empty recurring-task list and None for service and
 * preventive-maintenance information.
 */
object AiGuiModuleComponent
  extends SimpleComponentModel(
    itemName = "AiModule",
    description = "The AI Gui module provides the graphical user interface." ,
    generalInformation = GeneralInformation(description = "General information about the AI module that provides the graphical user interface.",
      dateOfManufactureOpt = Some(""),
      hardwareVersionOpt = Some(""),
      deviceClass = Some(""))  ,
    maintenanceInformationOpt = None,
    components = Map(
      PcbaElement -> Pcba,
      TouchElement -> TouchPanel,
      PSoCElement -> PSoC,
      BuzzerElement -> Buzzer,
      OSElement -> OsInternalFactory(AiModulePartitions, SdCards)
    ),

    vendorRecurringTaskDefinitions = Seq.empty,
    serviceInformationOpt = None,
    preventiveMaintenanceOpt = None
  )  with AiModuleComponent
{
  /**
   * Children in order: item name, operational readiness, aggregate readiness, the components map,
   * then general information extended by the two AiModuleComponent variables. The factory
   * sequences for recurring tasks, service and preventive maintenance are appended after them,
   * built from this object's empty task list and None options.
   */
  override def modelDefinition: DomainDefinition =
    DomainDefinition(
      patternType = ComponentPattern,
      description = description,
      children = Seq(
        DefinitionsFactory.itemName(itemName),
        ComponentDefinitionsFactory.operationalReadiness,
        ComponentDefinitionsFactory.aggregateOperationalReadiness,
        ComponentDefinitionsFactory.components(components),
        ComponentDefinitionsFactory.componentGeneral(
          generalInformation,
          Seq(kernelVersionDefinition,
            incarnationNumberDefinition)
        )) ++
        ComponentDefinitionsFactory.vendorRecurringTasksDefinition(vendorRecurringTaskDefinitions, persistRecurringTaskLastResult, persistRecurringTaskCalendarLast) ++
        ComponentDefinitionsFactory.serviceInformationDefinition(serviceInformationOpt) ++
        ComponentDefinitionsFactory.preventiveMaintenanceDefinition(preventiveMaintenanceOpt))(ImmutableDomainActorFactoryProvider)
}

/**
 * Controller module with only Pcba, PSoC and an OS built from AiControllerModulePartitions, so it
 * has no touch panel or buzzer entry.
 */
object AiControllerModuleComponent
  extends SimpleComponentModel(
    itemName = "AiControllerModule",
    description = "The AI controller module provides an interface between the gui provider Ai module and the firmware." ,
    generalInformation = GeneralInformation(description = "General information about the AI module that provides low level synchronization and logic.",
      dateOfManufactureOpt = Some(""),
      hardwareVersionOpt = Some(""),
      deviceClass = Some(""))  ,
    maintenanceInformationOpt = None,
    components = Map(
      PcbaElement -> Pcba,
      PSoCElement -> PSoC,
      OSElement -> OsInternalFactory(AiControllerModulePartitions, SdCards)
    )
  )  with AiModuleComponent
{
  /**
   * Same child order as the Gui module. The appended vendor task, service and preventive
   * maintenance sections use whatever this object left at the SimpleComponentModel defaults.
   */
  override def modelDefinition: DomainDefinition =
    // Built the same way as the GUI module's definition, so both modules expose the same child
    // layout apart from their component maps.
    DomainDefinition(
      patternType = ComponentPattern,
      description = description,
      children = Seq(
        DefinitionsFactory.itemName(itemName),
        ComponentDefinitionsFactory.operationalReadiness,
        ComponentDefinitionsFactory.aggregateOperationalReadiness,
        ComponentDefinitionsFactory.components(components),
        ComponentDefinitionsFactory.componentGeneral(
          generalInformation, Seq(kernelVersionDefinition, incarnationNumberDefinition)
        )) ++
        ComponentDefinitionsFactory.vendorRecurringTasksDefinition(vendorRecurringTaskDefinitions, persistRecurringTaskLastResult, persistRecurringTaskCalendarLast) ++
        ComponentDefinitionsFactory.serviceInformationDefinition(serviceInformationOpt) ++
        ComponentDefinitionsFactory.preventiveMaintenanceDefinition(preventiveMaintenanceOpt))(ImmutableDomainActorFactoryProvider)
}

/**
 * Unlike the module objects it sets no hardware version. It keeps the inherited modelDefinition,
 * so no kernel or incarnation variables are added.
 */
object Pcba
  extends SimpleComponentModel(
    itemName = "Pcba",
    description = "Ai Module 'Printed Circuit Board Assembly'." ,
    generalInformation = GeneralInformation(description = "General information about the Pcba.",
      dateOfManufactureOpt = Some(""),
      deviceClass = Some(""))  )

/**
 * Only a description is given, so every other general-information field keeps its
 * GeneralInformation default.
 */
object PSoC
  extends SimpleComponentModel(
    itemName = "PSoC",
    description = "Programmable System on Chip." ,
    generalInformation = GeneralInformation(description = "General information about the PSoC." )
)

/**
 * Uses ExtendedComponentModel so that a custom internal model can sit next to the standard
 * component children.
 */
object Buzzer
  extends ExtendedComponentModel(
    itemName = "Buzzer",
    description = "AI Module sound device." ,
    generalInformation = GeneralInformation(description = "General information about the Buzzer."),
    internalModel = DomainDefinition(description = "Internal model of the buzzer as audible alarm",
      children = {

        /**
         * Read-only and kept without history, so clients can observe the buzzer state but not set
         * it. The description embeds State.enumString so it lists the allowed symbols.
         */
        val metadata = VariableMetadata[State.Symbol](
          description = s"The current state of the buzzer ${State.enumString}.",
          writeable = false,
          historyKind = WithoutHistory)(State.ValueType)

        /**
         * Starts as Off with quality BadWaitingForInitialData, so readers can tell that the Off
         * value is a placeholder until the first real update arrives.
         */
        val value = {
          val state = State.Off
          val quality = Quality.BadWaitingForInitialData
          VariableValue(value = state, quality = quality)(State.ValueType)
        }

        // The command child comes first and starts at Cmd.Nothing, followed by the read-only state
        // variable under StateElement.
        Seq(
          DefinitionsFactory.cmd(Cmd, Cmd.Nothing),

          ChildDefinition(StateElement, VariableDefinition(metadata, value)))
      })(ImmutableDomainActorFactoryProvider))

/**
 * Its item name is "Touch", and it is registered under TouchElement in the GUI module's component
 * map.
 */
object TouchPanel
  extends SimpleComponentModel(
    itemName = "Touch",
    description = "The touch panel provides a display with multi touch support for premium touch interface.",
    generalInformation = GeneralInformation("General information about about the TouchPanel.", dateOfManufactureOpt = Some("")))
{

  /**
   * Overridden so the general section carries the touch panel lot variable. Here the general
   * section comes second, before the readiness children, which differs from the order used by the
   * module objects.
   */
  override def modelDefinition: DomainDefinition =
  {
    // The lot is a calculated string variable with an empty initial value, passed as the extra
    // children of componentGeneral.
    val lotDefinitions : Seq[ChildDefinition] =
      Seq(calculatedVariable(name = TouchPanelLotElement, description = "The touch panel LOT.", initialValue = "")(StringValueType))

    val definitions: Seq[ChildDefinition] = Seq[ChildDefinition](
      DefinitionsFactory.itemName(itemName),
      ComponentDefinitionsFactory.componentGeneral(generalInformation, lotDefinitions),
      ComponentDefinitionsFactory.operationalReadiness,
      ComponentDefinitionsFactory.aggregateOperationalReadiness,
      ComponentDefinitionsFactory.components(components))

    // Adds the same recurring-task, service and preventive-maintenance sequences as the module
    // definitions, using the inherited defaults because this object sets none of them.
    DomainDefinition(
      patternType = ComponentPattern,
      description = description,
      children = definitions ++
        ComponentDefinitionsFactory.vendorRecurringTasksDefinition(vendorRecurringTaskDefinitions, persistRecurringTaskLastResult, persistRecurringTaskCalendarLast) ++
        ComponentDefinitionsFactory.serviceInformationDefinition(serviceInformationOpt) ++
        ComponentDefinitionsFactory.preventiveMaintenanceDefinition(preventiveMaintenanceOpt))(ImmutableDomainActorFactoryProvider)
  }

}
