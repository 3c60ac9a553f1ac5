/*
 * Builds the definitions for component and device nodes of the information model: component
 * collections, readiness variables, General domains, recurring tasks, preventive maintenance,
 * service information and maintenance monitor values. Most entry points return a ChildDefinition
 * that wraps either a single variable or a domain whose children come from smaller builders in
 * this object. Single variables go through the imported constant, calculatedVariable,
 * persistedVariable or eepromVariable helpers. Recurring task domains pass from
 * vendorRecurringTasksDefinition through vendorRecurringTaskDefinition and
 * recurringTaskContentDefinitions into maintenanceInformationContentDefinitions, which gives each
 * optional task value a fallback so a fixed set of children is built. The object holds no mutable
 * state, but lastDate and nextDate read the clock on each call.
 */
package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.device.MaintenanceInformationTask.CalendarLastValues
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time.DurationIsNumeric
import com.renvaro.controller.utils.unsigned.UInt
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.GeneralElements.{
  AssociatedUnitsElement,
  HardwareRevisionElement,
  ManufacturerElement,
  ModelElement,
  SerialNumberElement,
  SoftwareRevisionElement,
  TechnicalRevisionElement,
  UserManualElement}
import com.renvaro.controller.common.informationmodel.constants.device.{
  ComponentElements,
  MaintenanceMonitorElements,
  MaintenanceQualificationElements
}

import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.{
  AggregateOperationalReadinessElement,
  KeyAggregateOperationalReadinessElement,
  OperationalReadinessElement
}

import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements.PreventiveMaintenanceElement
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider._
import com.renvaro.controller.common.informationmodel.patterns.{
  ComponentCollection,
  ComponentModel,
  PreventiveMaintenancePattern,
  RecurringTaskCollection,
  RecurringTaskPattern
}

import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition, mutable}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.{Attachment, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{
  OperationalReadiness,
  Quality,
  RecurringTaskResult
}

import com.renvaro.controller.common.informationmodel.variables.{
  ClampingPolicy,
  ValueType,
  VariableMetadata,
  VariableValue
}

import org.joda.time.{DateTime, DateTimeZone, Duration}
import scala.collection.breakOut
import ValueType._
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceMonitorElements._
import com.renvaro.controller.common.informationmodel.symbollists.RecurringTaskResult.Symbol

object ComponentDefinitionsFactory {

  private[device] val DefaultComponentManufacturer = "Acme"
  /**
   * Zero milliseconds since the Unix epoch in UTC. It is a fixed instant that code in the device
   * package can use as a zero date, and unlike DateTime.now it is the same on every read.
   */
  private[device] val DateTimeZero = new DateTime(0L, DateTimeZone.UTC)

  /**
   * Places each component model's definition under its reference inside a ComponentsElement child.
   * This collection uses the mutable domain definition with MutableDomainActorFactoryProvider,
   * whereas the other domains in this object are immutable, and it is marked with the
   * ComponentCollection pattern type. An empty map yields a domain with no children.
   */
  def components(components: Map[ChildReference, ComponentModel],
                 description: String = "The components that constitute this component.") = ChildDefinition(
    ComponentsElement,
    mutable.DomainDefinition(description = description,
                             children = components.map {
                               // breakOut lets the map over Map entries build the collection type
                               // the children parameter expects directly; without it, mapping a
                               // Map to non-pair results gives a plain Iterable. Child order
                               // follows the Map's iteration order, which need not match insertion
                               // order.
                               case (ref, model) => ChildDefinition(ref, model.modelDefinition)
                             }(breakOut),
                             patternType = ComponentCollection)(MutableDomainActorFactoryProvider)
  )

  /**
   * Links are stored as paths relative to the device rather than as canonical paths, so each unit
   * path is rebased on devicePath before becoming a constant sequence of path values.
   */
  def associatedUnits(unitPaths: Seq[CanonicalPath], devicePath: Path) = {
    val paths = unitPaths.map(_.relativeTo(devicePath))
    constant(AssociatedUnitsElement,
             paths,
             "AssociatedUnits contains links to the units which use functions provided by the device.")(
      seqValueTypeOf(PathValueType))
  }

  /**
   * Calculated rather than persisted, starting as DontCare. The three readiness builders share
   * this shape and differ only in element and description.
   */
  def operationalReadiness = calculatedVariable(OperationalReadinessElement,
                                                OperationalReadiness.DontCare,
                                                "The operational readiness of this component.")(
    OperationalReadiness.ValueType)

  /**
   * Same type and DontCare start as operationalReadiness, under the aggregate readiness element.
   */
  def aggregateOperationalReadiness =
    calculatedVariable(AggregateOperationalReadinessElement,
                       OperationalReadiness.DontCare,
                       "The aggregate operational readiness of this component.")(OperationalReadiness.ValueType)

  def keyAggregateOperationalReadiness =
    calculatedVariable(
      KeyAggregateOperationalReadinessElement,
      OperationalReadiness.DontCare,
      "The aggregation of the operational readiness from the key preventive maintenance list.")(
      OperationalReadiness.ValueType)

  /**
    * Generates the Definitions of a recurring task without an enclosing Domain.
    *
    * @param task The provided recurring task.
    * @param customTask if true, the task is neither offered by the vendor nor an assisted procedure, has no last result and its item name is persisted.
    * @param persistLastResult if true, the value of [[MaintenanceQualificationElements.LastResultElement]] will be persisted, otherwise not.
    * @param persistCalendarLast if true, the value of [[MaintenanceQualificationElements.CalendarLastElement]] will be persisted, otherwise not.
    */
  def recurringTaskContentDefinitions(task: AbstractRecurringTask,
                                      customTask: Boolean = false,
                                      persistLastResult: Boolean = true,
                                      persistCalendarLast: Boolean = true) =
    // Children always begin with four entries in this order: the enabled flag, the
    // affects-qualification flag, the assisted-procedure constant and the offered-by constant. For
    // a custom task both constants are forced to false whatever the task holds. Zero or one
    // LastResult child follows, then the nine maintenance information children, giving 13 or 14
    // children. customTask is also passed on as persistItemName, so a custom task gets a persisted
    // ItemName instead of one built from its itemName.
    Seq(
      enabled(
        task.enabled,
        "If disabled, no associated events should be generated and both the recurring task result and its intervals MUST NOT affect the qualification flag of the device."
      ),
      persistedVariable(MaintenanceQualificationElements.AffectsQualificationElement,
                        task.affectsQualification,
                        description =
                          "If true, the qualification flag on the device node will be set to false, whenever LastResult is failed or any of the intervals has expired.")(
        ValueType.BooleanValueType),
      constant(
        MaintenanceQualificationElements.IsAssistedProcedureElement,
        if (customTask) false else task.isAssistedProcedure,
        "Indicates if the task can be completed on the local UI by means of an assisted procedure (e.g., a wizard)."
      )(ValueType.BooleanValueType),
      constant(
        MaintenanceQualificationElements.IsOfferedByValsavelElement,
        if (customTask) false else task.isOfferedByValsavel,
        "Indicates whether the task is offered by Acme service."
      )(ValueType.BooleanValueType)
    ) ++ task.lastResult.collect {
      // The guard drops LastResult for custom tasks even when the task carries one. A task with
      // lastResult None also yields nothing, because collect on an empty Option is empty. Example:
      // customTask = false and lastResult = Some(r) gives exactly one LastResult child holding r.
      case lastResult if !customTask =>
        val description =
          "Result of the last run of this task. Should the task never have been run, this MUST be set to NoResult. If the task cannot have a determinable result, this variable MUST be omitted (e.g., all tasks that are not assisted procedures)."

        // The persisted form goes through persistedVariable. The other form builds the
        // VariableDefinition by hand so that immediate persistence can be switched off.
        if (persistLastResult) {
          persistedVariable(MaintenanceQualificationElements.LastResultElement,
                            lastResult,
                            description = description)(RecurringTaskResult.ValueType)
        } else {
          // Keeps the same description as the persisted form but sets immediatePersistence to
          // false.
          val metadata = VariableMetadata[RecurringTaskResult.Symbol](description = description,
                                                                      immediatePersistence = false)(
            RecurringTaskResult.ValueType)
          // The initial value is lastResult, but its quality is BadWaitingForInitialData rather
          // than a good quality.
          ChildDefinition(
            MaintenanceQualificationElements.LastResultElement,
            VariableDefinition(
              metadata,
              VariableValue(lastResult, quality = Quality.BadWaitingForInitialData)(RecurringTaskResult.ValueType)
            )(variableActorFactoryProvider)
          )
        }
    } ++ maintenanceInformationContentDefinitions(task,
                                                  "The name of this recurring task",
                                                  persistCalendarLast,
                                                  customTask)

  /**
    * Generates the Definitions of a maintenance information task without an enclosing Domain.
    *
    * @param maintenanceTask The provided maintenance task.
    * @param persistItemName if true, the value of [[ItemNameElement]] will be persisted, otherwise not.
    * @param persistCalendarLast if true, the value of [[MaintenanceQualificationElements.CalendarLastElement]] will be persisted, otherwise not.
    */
  def maintenanceInformationContentDefinitions(maintenanceTask: MaintenanceInformationTask,
                                               itemNameDescription: String = "The name of this task",
                                               persistCalendarLast: Boolean = true,
                                               persistItemName: Boolean = false) =
    // Always returns nine children in this fixed order, whatever the task holds. Missing options
    // get fallbacks: CalendarLast becomes CalendarLastValues.NeverPerformed, CalendarInterval
    // becomes Duration.ZERO, and OperationCyclesLast and OperationCyclesInterval become
    // UInt.MinValue. An empty reminder list becomes a single zero. When persistItemName is true,
    // maintenanceTask.itemName is not used and persistedVariable gets a fixed initial value
    // instead.
    Seq(
      if (persistItemName) persistedVariable(ItemNameElement, "", itemNameDescription)(StringValueType)
      else itemName(maintenanceTask.itemName, Some(itemNameDescription)),
      calendarEnabled(maintenanceTask.calendarEnabled),
      operationCyclesEnabled(maintenanceTask.operationCyclesEnabled),
      maintenanceTask.calendarLastOpt
        .fold(calendarLastDefinition(CalendarLastValues.NeverPerformed, persistCalendarLast))(
          calendarLastDefinition(_, persistCalendarLast)),
      maintenanceTask.calendarIntervalOpt.fold(calendarIntervalDefinition(Duration.ZERO))(calendarIntervalDefinition(_)),
      calendarReminderIntervalDefinition(
        zeroElementWhenEmptySeq(maintenanceTask.calendarReminderIntervals)(DurationIsNumeric)
      ),
      maintenanceTask.operationCyclesLastOpt.fold(opCyclesLastDefinition(UInt.MinValue))(opCyclesLastDefinition(_)),
      maintenanceTask.operationCyclesIntervalOpt
        .fold(opCyclesIntervalDefinition(UInt.MinValue))(opCyclesIntervalDefinition(_)),
      opCyclesReminderIntervalDefinition(
        zeroElementWhenEmptySeq(maintenanceTask.operationCyclesReminderIntervals)(UInt.Numeric)
      )
    )

  /**
   * A recurring task whose elementName decides where vendorRecurringTaskDefinition places its
   * domain. Construction fails unless at least one wear factor is complete.
   */
  case class VendorRecurringTask(itemName: String,
                                 calendarLastOpt: Option[DateTime] = None,
                                 calendarIntervalOpt: Option[Duration] = None,
                                 calendarReminderIntervals: Seq[Duration] = Seq.empty,
                                 operationCyclesLastOpt: Option[UInt] = None,
                                 operationCyclesIntervalOpt: Option[UInt] = None,
                                 operationCyclesReminderIntervals: Seq[UInt] = Seq.empty,
                                 enabled: Boolean,
                                 lastResult: Option[Symbol] = None,
                                 affectsQualification: Boolean,
                                 isAssistedProcedure: Boolean,
                                 isOfferedByValsavel: Boolean,
                                 elementName: ChildReference)
      extends AbstractRecurringTask {
    // Throws IllegalArgumentException unless a calendar interval comes with a non-empty calendar
    // reminder list, or an operation cycles interval comes with a non-empty cycle reminder list.
    // Example: calendarIntervalOpt = Some(d) with no calendar reminders and no cycle values is
    // rejected.
    require(
      ((calendarIntervalOpt.nonEmpty && calendarReminderIntervals.nonEmpty) ||
        (operationCyclesIntervalOpt.nonEmpty && operationCyclesReminderIntervals.nonEmpty)),
      "At least one wearing down factor MUST be provided."
    )

    /**
     * These are not constructor parameters, so every VendorRecurringTask takes the shared
     * defaults. As a result, fromAbstractTask does not carry over the source task's
     * calendarEnabled or operationCyclesEnabled.
     */
    val calendarEnabled: Boolean = defaultCalendarEnabled
    val operationCyclesEnabled: Boolean = defaultOperationCyclesEnabled
  }

  object VendorRecurringTask {

    /**
      * Simplified vendor recurring task constructor for wearing down only by calendar.
      */
    def apply(itemName: String,
              calendarLastOpt: Option[DateTime],
              calendarIntervalOpt: Option[Duration],
              calendarReminderIntervalOpt: Option[Duration],
              enabled: Boolean,
              affectsQualification: Boolean,
              isAssistedProcedure: Boolean,
              isOfferedByValsavel: Boolean,
              elementName: ChildReference): VendorRecurringTask = {

      // The optional reminder becomes a list of zero or one element, and all operation-cycle
      // fields keep their None or empty defaults. The requirement therefore holds only when both
      // calendarIntervalOpt and calendarReminderIntervalOpt are Some; otherwise construction
      // throws. lastResult stays None.
      VendorRecurringTask(
        itemName,
        calendarLastOpt,
        calendarIntervalOpt,
        calendarReminderIntervalOpt.toSeq,
        enabled = enabled,
        affectsQualification = affectsQualification,
        isAssistedProcedure = isAssistedProcedure,
        isOfferedByValsavel = isOfferedByValsavel,
        elementName = elementName
      )
    }

    /**
     * Copies every constructor field of the given task and attaches the new element name; the
     * indexed vendorRecurringTaskDefinition uses it. The copy is checked by the same requirement,
     * so a source task without a complete wear factor makes this throw.
     */
    def fromAbstractTask(task: AbstractRecurringTask, elementName: ChildReference): VendorRecurringTask =
      VendorRecurringTask(
        itemName = task.itemName,
        calendarLastOpt = task.calendarLastOpt,
        calendarIntervalOpt = task.calendarIntervalOpt,
        calendarReminderIntervals = task.calendarReminderIntervals,
        operationCyclesLastOpt = task.operationCyclesLastOpt,
        operationCyclesIntervalOpt = task.operationCyclesIntervalOpt,
        operationCyclesReminderIntervals = task.operationCyclesReminderIntervals,
        enabled = task.enabled,
        lastResult = task.lastResult,
        affectsQualification = task.affectsQualification,
        isAssistedProcedure = task.isAssistedProcedure,
        isOfferedByValsavel = task.isOfferedByValsavel,
        elementName = elementName
      )
  }

  /**
    * Generates the Definitions of a recurring task domain.
    *
    * @param vendorRecurringTasks The provided vendor recurring tasks.
    * @param persistLastResult if true, the value of [[MaintenanceQualificationElements.LastResultElement]] will be persisted, otherwise not.
    * @param persistCalendarLast if true, the value of [[MaintenanceQualificationElements.CalendarLastElement]] will be persisted, otherwise not.
    */
  def vendorRecurringTasksDefinition(vendorRecurringTasks: Seq[VendorRecurringTask],
                                     persistLastResult: Boolean = true,
                                     persistCalendarLast: Boolean = true): Option[ChildDefinition] =
    // Returns None for an empty list, so no empty vendor tasks domain is created. Otherwise each
    // task becomes one child domain named by its own elementName, in list order, and every task
    // receives the same persistence flags.
    if (vendorRecurringTasks.isEmpty) None
    else
      Some(
        ChildDefinition(
          MaintenanceQualificationElements.VendorRecurringTasksElement,
          DomainDefinition(
            description = "Domain containing vendor defined recurring tasks.",
            children = vendorRecurringTasks.map(vendorRecurringTaskDefinition(_, persistLastResult, persistCalendarLast)),
            patternType = RecurringTaskCollection
          )(ImmutableDomainActorFactoryProvider)
        )
      )

  /**
    * Generates the Definitions of a recurring task.
    *
    * @param task The provided recurring task.
    * @param persistLastResult if true, the value of [[MaintenanceQualificationElements.LastResultElement]] will be persisted, otherwise not.
    * @param persistCalendarLast if true, the value of [[MaintenanceQualificationElements.CalendarLastElement]] will be persisted, otherwise not.
    */
  def vendorRecurringTaskDefinition(task: VendorRecurringTask,
                                    persistLastResult: Boolean = true,
                                    persistCalendarLast: Boolean = true): ChildDefinition =
    // Wraps the children from recurringTaskContentDefinitions in an immutable domain named by
    // task.elementName. customTask keeps its default of false here, so vendor tasks keep their
    // assisted-procedure and offered-by values and their LastResult when present, and get an
    // ItemName built from their itemName.
    ChildDefinition(
      task.elementName,
      DomainDefinition(
        description = "Recurring task information.",
        children = recurringTaskContentDefinitions(task,
                                                   persistLastResult = persistLastResult,
                                                   persistCalendarLast = persistCalendarLast),
        patternType = RecurringTaskPattern
      )(ImmutableDomainActorFactoryProvider)
    )

  /**
    * Generates the Definitions of a recurring task.
    *
    * @param task The provided recurring task.
    * @param index List index of this task within the [[RecurringTaskCollection]].
    * @param persistLastResult if true, the value of [[MaintenanceQualificationElements.LastResultElement]] will be persisted, otherwise not.
    * @param persistCalendarLast if true, the value of [[MaintenanceQualificationElements.CalendarLastElement]] will be persisted, otherwise not.
    */
  def vendorRecurringTaskDefinition(task: RecurringTask,
                                    index: Int,
                                    persistLastResult: Boolean,
                                    persistCalendarLast: Boolean): ChildDefinition =
    // Converts the task to a VendorRecurringTask named by numberedElement(index), then delegates
    // to the overload above, so both paths produce the same children.
    vendorRecurringTaskDefinition(VendorRecurringTask.fromAbstractTask(task, numberedElement(index)),
                                  persistLastResult = persistLastResult,
                                  persistCalendarLast = persistCalendarLast)

  /**
    * Generates the Definitions of the preventive maintenance domain incl. their content.
    *
    * @param maintenanceOpt The provided preventive maintenance instance. If None is provided, no Definitions are generated.
    */
  def preventiveMaintenanceDefinition(maintenanceOpt: Option[PreventiveMaintenance]): Option[ChildDefinition] = {
    // None maps to None. Some yields one PreventiveMaintenance domain with fourteen children:
    // Margin, then the nine maintenance information children (CalendarLast persisted, ItemName
    // built from itemName), then OperationTimeLast, OperationTimeInterval,
    // OperationTimeReminderInterval and OperationTimeEnabled.
    maintenanceOpt.map(
      maintenance =>
        ChildDefinition(
          PreventiveMaintenanceElement,
          DomainDefinition(
            description =
              "The PreventiveMaintenance domain together with the ServiceInformation domain carries all the necessary information to track when the expected lifetime of the component approaches its end.",
            children = {
              // Margin is a percentage limited to 0.0 through 100.0, validated with
              // ClampingPolicy, not writeable and not persisted immediately.
              val marginMetadata = VariableMetadata[Double](description = "Estimated margin of the component/sub-system.",
                                                            eu = EngineeringUnit("%"),
                                                            constraint = ValueRange(0.0, 100.0),
                                                            immediatePersistence = false,
                                                            validation = ClampingPolicy,
                                                            writeable = false)(DoubleValueType)
              // Starts at 100.0 with quality BadWaitingForInitialData instead of a good quality.
              val marginDefinition = ChildDefinition(
                MaintenanceQualificationElements.MarginElement,
                VariableDefinition(
                  marginMetadata,
                  VariableValue(100.0, quality = Quality.BadWaitingForInitialData)(DoubleValueType)
                )(variableActorFactoryProvider)
              )
              // ++ binds tighter than :+, and :+ is left-associative, so the order is Margin, then
              // the maintenance information children, then the four operation-time children
              // appended one by one. A missing operation time last or interval falls back to
              // Duration.ZERO, and an empty reminder list becomes a single zero.
              Seq[ChildDefinition](
                marginDefinition
              ) ++ maintenanceInformationContentDefinitions(maintenance, "The name of this preventive maintenance.") :+
                maintenance.operationTimeLastOpt.fold(opTimeLastDefinition(Duration.ZERO))(opTimeLastDefinition(_)) :+
                maintenance.operationTimeIntervalOpt
                  .fold(opTimeIntervalDefinition(Duration.ZERO))(opTimeIntervalDefinition(_)) :+
                opTimeReminderIntervalDefinition(
                  zeroElementWhenEmptySeq(maintenance.operationTimeReminderIntervals)(DurationIsNumeric)
                ) :+
                operationTimeEnabled(maintenance.operationTimeEnabled)
            },
            patternType = PreventiveMaintenancePattern
          )(ImmutableDomainActorFactoryProvider)
      ))
  }

  /**
    * Generates the Definitions of the service information domain incl. their content.
    *
    * @param serviceInfoOpt The provided service information instance. If None is provided, no Definitions are generated.
    */
  def serviceInformationDefinition(serviceInfoOpt: Option[ServiceInformation]): Option[ChildDefinition] = {
    // None maps to None. Otherwise the domain holds zero, one or two children, depending on which
    // totals are present.
    serviceInfoOpt.map { serviceInfo =>
      // Wrapping the Option in a Seq and flattening turns Some(t) into one TotalOperationTime
      // child and None into none. Example: time Some(t) with cycles None gives a single child.
      val timeChildren = Seq(serviceInfo.totalOperationTimeOpt).flatMap(_.map(totalOperationTimeDefinition))
      val cycleChildren = Seq(serviceInfo.totalOperationCyclesOpt).flatMap(_.map(totalOperationCyclesDefinition))
      // No patternType is passed here, unlike the other domains in this object, so the
      // DomainDefinition default applies.
      ChildDefinition(
        MaintenanceQualificationElements.ServiceInformationElement,
        DomainDefinition(
          description =
            "The ServiceInformation domain together with the PreventiveMaintenance domain carries all the necessary information to track when the expected lifetime of the component approaches its end.",
          children = Seq.empty ++ timeChildren ++ cycleChildren
        )(ImmutableDomainActorFactoryProvider)
      )
    }
  }

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.CalendarLastElement]].
    *
    * @param persistLastCalendar if true, the value will be persisted, otherwise not.
    * @param initialValue The initial value. (MaintenanceInformationTask.CalendarLastValues.NeverPerformed if never performed.)
    */
  def calendarLastDefinition(initialValue: DateTime, persistLastCalendar: Boolean = true) = {
    val description =
      "Date when this task was last carried out."
    // The persisted form passes BadOutOfService as the default quality. The non-persisted form
    // puts that quality into the metadata's default value, while the live initial value carries
    // BadWaitingForInitialData.
    if (persistLastCalendar) {
      persistedVariable(MaintenanceQualificationElements.CalendarLastElement,
                        initialValue,
                        description = description,
                        defaultQuality = Some(Quality.BadOutOfService))(DateTimeValueType)
    } else {
      // The metadata default holds initialValue with BadOutOfService, kept separate from the
      // initial live value below.
      val metadata = VariableMetadata[DateTime](
        description = description,
        immediatePersistence = false,
        defaultVariableValue = Some(VariableValue(initialValue, quality = Quality.BadOutOfService)(DateTimeValueType))
      )(DateTimeValueType)
      ChildDefinition(
        MaintenanceQualificationElements.CalendarLastElement,
        VariableDefinition(
          metadata,
          VariableValue(initialValue, quality = Quality.BadWaitingForInitialData)(DateTimeValueType)
        )(variableActorFactoryProvider)
      )
    }

  }

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.CalendarIntervalElement]].
    *
    * @param initialValue The initial value.
    */
  def calendarIntervalDefinition(initialValue: Duration) =
    // maintenanceInformationContentDefinitions calls this with Duration.ZERO when the task has no
    // calendar interval.
    persistedVariable(MaintenanceQualificationElements.CalendarIntervalElement,
                      initialValue,
                      description = "Scheduled interval for this task.")(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.CalendarReminderIntervalElement]].
    *
    * @param initialValuesHead The initial value.
    * @param initialValuesTail Further initial values, optional.
    */
  def calendarReminderIntervalDefinition(
      initialValuesHead: Duration,
      initialValuesTail: Duration*): ChildDefinition = {
    // The head plus varargs tail guarantees at least one value before the list reaches the Seq
    // overload.
    calendarReminderIntervalDefinition(initialValuesHead +: initialValuesTail)
  }

  /**
   * private[this] keeps the Seq form inside the object. Inside the object it only receives lists
   * made non-empty by zeroElementWhenEmptySeq or by the head-and-tail overload.
   */
  private[this] def calendarReminderIntervalDefinition(initialValues: Seq[Duration]): ChildDefinition =
    persistedVariable(
      MaintenanceQualificationElements.CalendarReminderIntervalElement,
      initialValues,
      description =
        "Intervals after which the user should be reminded of the task / service. MUST be less than calendarIntervalOpt."
    )(seqValueTypeOf(DurationValueType))

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationCyclesLastElement]].
    *
    * @param initialValue The initial value.
    */
  def opCyclesLastDefinition(initialValue: UInt) =
    // Unlike OperationCyclesInterval, this variable passes BadOutOfService as its default quality,
    // like the persisted CalendarLast.
    persistedVariable(
      MaintenanceQualificationElements.OperationCyclesLastElement,
      initialValue,
      description =
        "Value of ServiceInformation/TotalOperationCycles when this task was last carried out. Can only be present if ServiceInformation/TotalOperationCycles is available.",
      defaultQuality = Some(Quality.BadOutOfService)
    )(UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationCyclesIntervalElement]].
    *
    * @param initialValue The initial value.
    */
  def opCyclesIntervalDefinition(initialValue: UInt) = persistedVariable(
    MaintenanceQualificationElements.OperationCyclesIntervalElement,
    initialValue,
    description =
      "Property representing the component's number of operation cycles between tasks. Can only be present if ServiceInformation/TotalOperationCycles is available."
  )(UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationCyclesReminderIntervalElement]].
    *
    * @param initialValuesHead The initial value.
    * @param initialValuesTail Further initial values, optional.
    */
  def opCyclesReminderIntervalDefinition(initialValuesHead: UInt, initialValuesTail: UInt*): ChildDefinition = {
    // Same head-and-tail guarantee as the calendar reminder overload: the list has at least one
    // element.
    opCyclesReminderIntervalDefinition(initialValuesHead +: initialValuesTail)
  }

  /**
   * Receives lists made non-empty by zeroElementWhenEmptySeq with UInt.Numeric or by the public
   * overload.
   */
  private[this] def opCyclesReminderIntervalDefinition(initialValues: Seq[UInt]): ChildDefinition =
    persistedVariable(
      MaintenanceQualificationElements.OperationCyclesReminderIntervalElement,
      initialValues,
      description =
        "Operation cycle intervals after which the user should be reminded of the task / service. MUST be less than OperationCycleInterval."
    )(seqValueTypeOf(UIntValueType))

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationTimeLastElement]].
    *
    * @param initialValue The initial value.
    */
  def opTimeLastDefinition(initialValue: Duration) = persistedVariable(
    MaintenanceQualificationElements.OperationTimeLastElement,
    initialValue,
    description = "Value of ServiceInformation/TotalOperationTime when this task was last carried out."
  )(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationTimeIntervalElement]].
    *
    * @param initialValue The initial value.
    */
  def opTimeIntervalDefinition(initialValue: Duration) = persistedVariable(
    MaintenanceQualificationElements.OperationTimeIntervalElement,
    initialValue,
    description =
      "Property representing the component's operation time span between tasks. Note: For ServiceInformation, this value MAY vary over time to reflect usage-dependent wear."
  )(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationTimeReminderIntervalElement]].
    *
    * @param initialValuesHead The initial value.
    * @param initialValuesTail Further initial values, optional.
    */
  def opTimeReminderIntervalDefinition(initialValuesHead: Duration, initialValuesTail: Duration*): ChildDefinition = {
    // Prepends the head so the operation-time reminder list never starts empty.
    opTimeReminderIntervalDefinition(initialValuesHead +: initialValuesTail)
  }

  /**
   * preventiveMaintenanceDefinition reaches this form with a list passed through
   * zeroElementWhenEmptySeq using DurationIsNumeric.
   */
  private[this] def opTimeReminderIntervalDefinition(initialValues: Seq[Duration]): ChildDefinition =
    persistedVariable(
      MaintenanceQualificationElements.OperationTimeReminderIntervalElement,
      initialValues,
      description =
        "Operation time intervals after which the user should be reminded of the task / service. MUST be less than OperationTimeInterval."
    )(seqValueTypeOf(DurationValueType))

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.TotalOperationTimeElement]].
    *
    * @param initialValue The initial value.
    */
  def totalOperationTimeDefinition(initialValue: Duration) =
    // Used by serviceInformationDefinition only when a total operation time is present. Unlike the
    // calculated totalOperationTime further down, this one is persisted with the given value.
    persistedVariable(MaintenanceMonitorElements.TotalOperationTimeElement,
                      initialValue,
                      description = "Total operation time of the component.")(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.TotalOperationCyclesElement]].
    *
    * @param initialValue The initial value.
    */
  def totalOperationCyclesDefinition(initialValue: UInt) =
    // The persisted counterpart of totalOperationCycles, built only when
    // serviceInformationDefinition has a cycle total.
    persistedVariable(MaintenanceMonitorElements.TotalOperationCyclesElement,
                      initialValue,
                      description = "Total operation cycles of the component.")(UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.CalendarEnabledElement]].
    *
    * @param initialValue The initial value.
    */
  def calendarEnabled(initialValue: Boolean) = persistedVariable(
    MaintenanceQualificationElements.CalendarEnabledElement,
    initialValue,
    description = "Indicates whether the task is scheduled by the time interval."
  )(BooleanValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationCyclesEnabledElement]].
    *
    * @param initialValue The initial value.
    */
  def operationCyclesEnabled(initialValue: Boolean) = persistedVariable(
    MaintenanceQualificationElements.OperationCyclesEnabledElement,
    initialValue,
    description = "Indicates whether the task is scheduled by the operation cycles."
  )(BooleanValueType)

  /**
    * Generates the Definitions of a [[MaintenanceQualificationElements.OperationTimeEnabledElement]].
    *
    * @param initialValue The initial value.
    */
  def operationTimeEnabled(initialValue: Boolean) = persistedVariable(
    MaintenanceQualificationElements.OperationTimeEnabledElement,
    initialValue,
    description = "Indicates whether the task is scheduled by the operation time."
  )(BooleanValueType)

  /**
    * Generates the Definitions of a [[GeneralElements.SerialNumberElement]] to be used for Device as they are stored in EEPROM.
    *
    * @param serialNumber   The production serial number of the Device.
    * @param description    Description of the variable.
    */
  def eepromSerialNumber(
      serialNumber: String = "",
      description: String = "The 'SerialNumber' property is a unique production number of the device manufacturer.") =
    // Device variant, built through eepromVariable. deviceGeneral picks this one, while
    // componentGeneral uses the calculated serialNumber.
    eepromVariable(SerialNumberElement, serialNumber, description = description)(StringValueType)

  /**
    * @param serialNumber   The production serial number of the Component.
    * @param description    Description of the variable.
    */
  def serialNumber(
      serialNumber: String = "",
      description: String = "The 'SerialNumber' property is a unique production number of the device manufacturer.") =
    // Calculated variant used by componentGeneral. Its description has a default, which is why
    // general receives it as serialNumber(_).
    calculatedVariable(SerialNumberElement, serialNumber, description = description)(StringValueType)

  /**
   * A constant, so the name is fixed when the definition is built. general adds it only when
   * manufacturerOpt is defined.
   */
  def manufacturer(name: String) =
    constant(ManufacturerElement,
             name,
             "The 'Manufacturer' property provides the name of the company that manufactured the device.")(
      StringValueType)

  /**
   * A constant holding the product name. general adds it only when modelNameOpt is defined, and
   * deviceGeneral requires it.
   */
  def model(name: String) =
    constant(ModelElement, name, "Acme product name of the component.")(StringValueType)

  /**
   * Calculated type id used by componentGeneral; eepromTypeId is the device counterpart under the
   * same element.
   */
  def typeId(modelId: String) = calculatedVariable(ComponentElements.TypeIdElement,
                                                   modelId,
                                                   "Component type ID.")(StringValueType)

  /**
   * Built through eepromVariable and chosen by deviceGeneral for the TypeId element.
   */
  def eepromTypeId(modelId: String) =
    eepromVariable(ComponentElements.TypeIdElement, modelId, "Component type ID.")(StringValueType)

  /**
   * Persisted and externally writeable. deviceGeneral always adds it, while componentGeneral adds
   * it only if the caller passes it as a custom child.
   */
  def registrationNumber = persistedVariable(ComponentElements.RegistrationNumberElement,
                                             "",
                                             "Registration or inventory number defined by the customer.",
                                             externallyWriteable = true)(StringValueType)

  /**
   * The variable holds a string, so the attachment is stored in its toString form.
   */
  def manual(manual: Attachment) =
    persistedVariable(UserManualElement,
                      manual.toString,
                      "The UserManual property allows specifying a user manual attachment for the device.",
                      externallyWriteable = true)(StringValueType)

  /**
   * Each attachment is stored in its toString form in a persisted, externally writeable string
   * list. general always adds this child, even for an empty list.
   */
  def documents(docs: Seq[Attachment]) = persistedVariable(ComponentElements.DocumentsElement,
                                                           docs.map(_.toString),
                                                           "A list of document attachments.",
                                                           externallyWriteable = true)(
    seqValueTypeOf(StringValueType))

  /**
   * The description has a default, so general calls this as hardwareRevision(_) to get a
   * one-argument function that uses the default text.
   */
  def hardwareRevision(
      revision: String,
      description: String =
        "The HardwareRevision property provides the revision level of the hardware of the component.") =
    calculatedVariable(HardwareRevisionElement, revision, description = description)(StringValueType)

  // Note: of SoftwareRevision and TechnicalRevision, only SoftwareRevision is set in the General domain.
  def softwareRevision(
      revision: String,
      description: String =
        "The SoftwareRevision property provides the revision level of the software/firmware of the Device.") =
    // Calculated from the given revision. general adds it only when softwareRevisionOpt is
    // defined.
    calculatedVariable(SoftwareRevisionElement, revision, description = description)(StringValueType)

  /**
   * Uses the same SoftwareRevisionElement as softwareRevision but starts from a fixed value with
   * its own description. deviceGeneral adds it to every device.
   */
  def softwareVersion =
    calculatedVariable(SoftwareRevisionElement,
                       "",
                       "The revision property provides the marketing version of the Device.")(StringValueType)

  /**
   * Calculated from the given revision under TechnicalRevisionElement.
   */
  def technicalRevision(
      revision: String,
      description: String =
        "The revision property provides the revision level of the software/firmware of the Device.") =
    calculatedVariable(TechnicalRevisionElement, revision, description = description)(StringValueType)

  /**
   * Uses the same TechnicalRevisionElement as technicalRevision, with a fixed initial value and no
   * revision parameter.
   */
  def technicalVersion =
    calculatedVariable(TechnicalRevisionElement,
                       "",
                       "The revision property provides the revision level of the software/firmware of the Device.")(
      StringValueType)

  /**
   * Shared builder behind componentGeneral and deviceGeneral. The two differ only in the serial
   * number and type id factories and the extra children they pass.
   */
  private[this] def general(generalInfo: GeneralInformation,
                            serialNumberFactory: String => ChildDefinition,
                            typeIdFactory: String => ChildDefinition,
                            customChildren: Seq[ChildDefinition],
                            description: String) =
    // Child order is Documents first, then each field present in generalInfo in this order:
    // manufacturer, type id, model, serial number, hardware revision, software revision, manual,
    // and finally customChildren. Absent options add nothing through toSeq. Example: with only
    // manufacturerOpt and modelNameOpt set and no custom children, the result is Documents,
    // Manufacturer, Model.
    ChildDefinition(
      GeneralElementName,
      DomainDefinition(
        description = description,
        children = Seq(documents(generalInfo.documents)) ++
          generalInfo.manufacturerOpt.map(manufacturer).toSeq ++
          generalInfo.typeIdOpt.map(typeIdFactory).toSeq ++
          generalInfo.modelNameOpt.map(model).toSeq ++
          generalInfo.serialNumberOpt.map(serialNumberFactory).toSeq ++
          generalInfo.hardwareVersionOpt.map(hardwareRevision(_)).toSeq ++
          generalInfo.softwareRevisionOpt.map(softwareRevision(_)).toSeq ++
          generalInfo.manualOpt.map(manual).toSeq ++
          customChildren
      )(ImmutableDomainActorFactoryProvider)
    )

  /**
    * Composes the Definition of a [[GeneralElementName]] Domain.
    * For the use in components.
    *
    * @param customChildren Custom [[ChildDefinition]]s to regard.
    * @param description    Description of the Domain.
    */
  def componentGeneral(generalInfo: GeneralInformation,
                       customChildren: Seq[ChildDefinition] = Seq.empty,
                       description: String = "General information about this component.") = {
    // For components, the serial number and type id are calculated variables.
    general(generalInfo, serialNumber(_), typeId(_), customChildren, description)
  }

  /**
    * Composes the Definition of a [[GeneralElementName]] Domain.
    * For the use in devices.
    *
    * @param customChildren Custom [[ChildDefinition]]s to regard.
    * @param description    Description of the Domain.
    */
  def deviceGeneral(generalInfo: GeneralInformation,
                    customChildren: Seq[ChildDefinition] = Seq.empty,
                    description: String = "General information about this device.") = {
    // Throws IllegalArgumentException when modelNameOpt is None, before anything is built.
    require(generalInfo.modelNameOpt.isDefined, "Model name MUST be provided for Devices!")
    // Devices use the EEPROM variants for serial number and type id, and always get
    // RegistrationNumber and the softwareVersion variable ahead of the caller's customChildren.
    general(
      generalInfo,
      eepromSerialNumber(_),
      eepromTypeId(_),
      Seq(
        registrationNumber,
        softwareVersion
      ) ++ customChildren,
      description
    )
  }

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.IntervalElement]]-element.
    *
    * @param interval   Max duration interval after which a maintenance is due.
    */
  def interval(interval: Duration) = persistedVariable(IntervalElement,
                                                       interval,
                                                       description = "Scheduled maintenance interval.",
                                                       externallyWriteable = true)(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.TotalOperationTimeElement]]-element.
    */
  def totalOperationTime = calculatedVariable(TotalOperationTimeElement,
                                              Duration.ZERO,
                                              description = "Total operation time of the component.")(
    DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.TotalOperationCyclesElement]]-element.
    */
  def totalOperationCycles = calculatedVariable(TotalOperationCyclesElement,
                                                UInt(0),
                                                description = "Total operation cycles of the component.")(
    UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.NextMaintenanceOperationCyclesElement]]-element.
    *
    * @param cycles     Number of operation cycles after which a maintenance is scheduled.
    */
  def nextMaintenanceOperationCycles(cycles: UInt) =
    // Persisted, but unlike the other persisted monitor values in this object it is not marked
    // externally writeable.
    persistedVariable(NextMaintenanceOperationCyclesElement,
                      cycles,
                      description = "Operation cycles value when next service/maintenance of the component is due.")(
      UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.LastMaintenanceOperationCyclesElement]]-element.
    */
  def lastMaintenanceOperationCycles =
    // Starts at zero cycles and is externally writeable, so the count can be set from outside.
    persistedVariable(LastMaintenanceOperationCyclesElement,
                      UInt(0),
                      description = "Operation cycles value at last service/maintenance of the component.",
                      externallyWriteable = true)(UIntValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.NextMaintenanceOperationTimeElement]]-element.
    *
    * @param duration   Operation duration after which a maintenance is due.
    */
  def nextMaintenanceOperationTime(duration: Duration) =
    // Persisted with the given duration and externally writeable.
    persistedVariable(NextMaintenanceOperationTimeElement,
                      duration,
                      description = "Operation time value when next service/maintenance of the component is due.",
                      externallyWriteable = true)(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.LastMaintenanceOperationTimeElement]]-element.
    */
  def lastMaintenanceOperationTime =
    // Starts at Duration.ZERO and is externally writeable.
    persistedVariable(LastMaintenanceOperationTimeElement,
                      Duration.ZERO,
                      description = "Operation time value at last service/maintenance of the component.",
                      externallyWriteable = true)(DurationValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.LastDateElement]]-element.
    */
  def lastDate = persistedVariable(LastDateElement,
                                   DateTime.now,
                                   description = "Date when this component/sub-system has been serviced.",
                                   externallyWriteable = true)(DateTimeValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.NextDateElement]]-element.
    *
    * @param interval   Max duration interval after which a maintenance is due.
    */
  def nextDate(interval: Duration) = persistedVariable(NextDateElement,
                                                       DateTime.now.plus(interval),
                                                       description =
                                                         "Date when this component/sub-system is scheduled to be serviced.",
                                                       externallyWriteable = true)(DateTimeValueType)

  /**
    * Generates the Definitions of a [[MaintenanceMonitorElements.WearMarginElement]]-element.
    */
  def wearMargin = calculatedVariable(WearMarginElement,
                                      0.0,
                                      description = "Estimated wear margin of the component/sub-system.")(
    DoubleValueType)

  // An empty sequence is replaced by a sequence holding a single zero.
  private[this] def zeroElementWhenEmptySeq[T: Numeric](seq: Seq[T]): Seq[T] =
    // The zero comes from the Numeric context bound: DurationIsNumeric for durations, UInt.Numeric
    // for cycle counts. Example: an empty calendarReminderIntervals gives a one-element list
    // holding that zero, so a reminder variable never starts empty. A non-empty list is returned
    // as it is.
    if (seq.isEmpty) Seq(implicitly[Numeric[T]].zero) else seq
}
