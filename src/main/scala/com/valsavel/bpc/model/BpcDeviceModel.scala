/*
 * Builds the information model for a BPC device on top of the shared common device model. It adds
 * fixed components to the inherited ones and reports no service information and no
 * preventive-maintenance section. It appends its own recurring maintenance tasks and puts a
 * pending-software-updates subtree at the front of the inherited model definition. The monthly,
 * quarterly and half-year helpers all delegate to frequentTask, so tasks differ only in element,
 * instruction, interval, reminders and the vendor-offered flag.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory.VendorRecurringTask
import com.renvaro.controller.common.informationmodel.device._
import com.renvaro.controller.common.informationmodel.factory.{DefinitionsFactory, ItemActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.patterns.ComponentModel
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.{DomainDefinition => MutableDomainDefinition}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.constants.{BpcElements, BpcValues, UpdateElements}
import com.typesafe.config.Config
import org.joda.time.Duration

import scala.concurrent.duration.DurationInt

/**
 * unitPaths stays public, while internalModelDefinition is handed to the parent wrapped in Some.
 * The parent's maintenance section is seeded with the key preventive-maintenance tasks from
 * BpcValues.
 */
class BpcDeviceModel(basePath: Path
                     , itemName: String
                     , generalInformation: GeneralInformation
                     , config: Config
                     , val unitPaths: Seq[CanonicalPath]
                     , internalModelDefinition: ChildDefinition)
  extends CommonDeviceInformationModel(itemName
    , basePath
    , generalInformation
    , config
    , internalModelDefinitionOpt = Some(internalModelDefinition)
    , maintenanceAndQualification = new MaintenanceAndQualification(
      keyPreventiveMaintenances = BpcValues.PreventiveMaintenanceTasks
    )) {

  /**
   * Map ++ keeps the right-hand entry on a duplicate key, so a static component replaces an
   * inherited component under the same reference.
   */
  override def components: Map[ChildReference, ComponentModel] = super.components ++ BpcValues.staticComponents

  override def serviceInformationOpt: Option[ServiceInformation] = None

  /**
   * Every task built here is enabled, does not affect qualification and is not an assisted
   * procedure. Only the interval, the reminder list and the vendor-offered flag vary.
   */
  private def frequentTask(nodeName: ChildReference, instruction: String, offeredByValsavel: Boolean, interval: Duration, reminders: Seq[Duration]): VendorRecurringTask =
    VendorRecurringTask(instruction
      , calendarIntervalOpt = Some(interval)
      , calendarReminderIntervals = reminders
      , enabled = true
      , affectsQualification = false
      , isAssistedProcedure = false
      , isOfferedByValsavel = offeredByValsavel
      , elementName = nodeName
    )

  private def monthlyTask(nodeName: ChildReference, instruction: String, offeredByValsavel: Boolean = false): VendorRecurringTask =
    // For example, a monthly task gets a 30-day calendar interval and two reminder intervals of 2
    // days and 1 day.
    frequentTask(nodeName, instruction, offeredByValsavel, 30.days.asJoda, Seq(2.day.asJoda, 1.day.asJoda))

  private def quarterlyTask(nodeName: ChildReference, instruction: String, offeredByValsavel: Boolean = false): VendorRecurringTask =
    // A quarterly task gets a 90-day interval with reminders at 7, 2 and 1 days.
    frequentTask(nodeName, instruction, offeredByValsavel, 90.days.asJoda, Seq(7.day.asJoda, 2.day.asJoda, 1.day.asJoda))

  private def halfYearTask(nodeName: ChildReference, instruction: String, offeredByValsavel: Boolean = false): VendorRecurringTask =
    // A half-year task gets a 180-day interval with four reminders at 30, 7, 2 and 1 days.
    frequentTask(nodeName, instruction, offeredByValsavel, 180.days.asJoda, Seq(30.day.asJoda, 7.day.asJoda, 2.day.asJoda, 1.day.asJoda))

  /**
   * The nine tasks here come after the inherited ones, in the order listed. Only O-ring
   * replacement and stirrer assembly maintenance set the vendor-offered flag.
   */
  override def vendorRecurringTaskDefinitions: Seq[VendorRecurringTask] = super.vendorRecurringTaskDefinitions ++ Seq(
    monthlyTask(BpcElements.FilterAndTubingReplacement, "Exchange filter and tubing material on the vessel"),
    monthlyTask(BpcElements.UPSMaintenance, "Drain and recharge the UPS"),
    monthlyTask(BpcElements.Cleanup, "Clean and disinfect the whole system"),
    quarterlyTask(BpcElements.ORingReplacement, "Exchange all O-Rings", offeredByValsavel = true),
    quarterlyTask(BpcElements.RecirculatorChillerWaterReplacement, "Exchange the water in the recirculation chiller"),
    quarterlyTask(BpcElements.PumpCalibration, "Perform a Pump calibration"),
    halfYearTask(BpcElements.PumpHeadTubingReplacement, "Exchange of the pump head tubings"),
    halfYearTask(BpcElements.StirrerAssembliesMaintenance, "Maintain the stirrer assemblies", offeredByValsavel = true),
    halfYearTask(BpcElements.TemperatureSensorPerformanceTest, "Check the performance of the temperature sensors"))

  override def preventiveMaintenanceOpt: Option[PreventiveMaintenance] = None

  /**
   * copy keeps every other field of the common definition and replaces only children. The second
   * argument list supplies the immutable domain actor factory for the rebuilt root.
   */
  override def modelDefinition: DomainDefinition = {
    val commonModel = super.modelDefinition
    // The pending-updates child is prepended with +:, so it comes before every inherited child.
    // Its two aggregates start at 0 progress and State.Off. Its Components child alone uses the
    // mutable domain actor factory.
    commonModel.copy(
      children = ChildDefinition(UpdateElements.PendingUpdatesElement,
        DomainDefinition("Pending software updates for this device", Seq(
          DefinitionsFactory.calculatedVariable(UpdateElements.AggregateProgressElement,
            0,
            "Progress aggregated over all component specific updates. Note: When no update is required the value will be set to 100% immediately."
          )(ValueType.IntValueType),
          DefinitionsFactory.calculatedVariable(UpdateElements.AggregateStateElement,
            State.Off,
            "Update process state aggregated over all component specific updates. On: A software update is ongoing. Off: Software is up to date. Error: Software update failed."
          )(State.ValueType),
          ChildDefinition(ComponentsElement, MutableDomainDefinition("The components currently receiving a software update.")(ItemActorFactoryProvider.MutableDomainActorFactoryProvider))))(
          ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)) +: commonModel.children)(
      ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
  }
}
