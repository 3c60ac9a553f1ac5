/*
 * Gathers the values of one recurring maintenance task, read path by path from the information
 * model, into an immutable RecurringTaskCache. A Builder holds one parameter slot per path and a
 * map of paths still pending. Each value passed to withParameter, and each notFound report,
 * resolves a slot, and both calls report whether anything is still pending. Alternatively,
 * fillWith copies pending values from an existing cache. Once isInitialized holds, create
 * assembles the cache, whose constructor checks that at least one wear factor is complete.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.device.AbstractRecurringTask
import com.renvaro.controller.common.informationmodel.structure.Path
import org.joda.time.{Duration, DateTime}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.messages.{PathNotFoundException, PathNotFound}
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.utils.unsigned.UInt
import com.renvaro.controller.common.informationmodel.symbollists.{RecurringTaskResult, Quality}
import com.renvaro.controller.utils.logging.Logger

/**
 * Empty marker trait shared by Builder and RecurringTaskCache, so either can be carried as the
 * same type.
 */
trait CacheData{

}

object RecurringTaskCache {

    /**
     * Returns a fresh Builder; a builder is single-use because resolved paths are removed from its
     * pending map and never added back.
     */
    def builderV2(valuesPath: RecurringTaskValuesPath, supportCycles: Boolean, supportQualification: Boolean)(implicit logger: Logger) = new Builder(valuesPath, supportCycles, supportQualification)

    // onValuesChanged is not used
    def builder(valuesPath: RecurringTaskValuesPath, supportCycles: Boolean, supportQualification: Boolean, onValuesChanged: Option[OnRecurringTaskValuesChanged] = None)(implicit logger: Logger) = builderV2(valuesPath, supportCycles, supportQualification)

    /**
     * Cycle paths and the qualification path are requested only when supportCycles and
     * supportQualification are true; otherwise create fills in defaults for them.
     */
    class Builder protected[RecurringTaskCache] (valuesPath: RecurringTaskValuesPath, supportCycles: Boolean, supportQualification: Boolean)(implicit logger: Logger) extends CacheData {
        // onValuesChanged is not used
        def this(valuesPath: RecurringTaskValuesPath, supportCycles: Boolean, supportQualification: Boolean, onValuesChanged: Option[OnRecurringTaskValuesChanged] = None)(implicit logger: Logger) = this(valuesPath, supportCycles, supportQualification)

        /**
         * Set by fillWith so that isInitialized holds even while paths are still pending in
         * toInitialize.
         */
        private[this] var isFilledUp = false

        /**
         * Mandatory slots throw when read before a value has arrived, and throw when their path is
         * reported missing.
         */
        private[this] val itemNameParameter = MandatoryParameter[String](valuesPath.ItemNamePath)
        private[this] val calendarLastParameter = OptionalParameter[DateTime](valuesPath.CalendarLastPath)
        private[this] val calendarIntervalParameter = OptionalParameter[Duration](valuesPath.CalendarIntervalPath)
        private[this] val calendarReminderIntervalsParameter = OptionalParameter[Seq[Duration]](valuesPath.CalendarReminderIntervalPath)

        /**
         * Requested only when supportCycles is true.
         */
        private[this] val operationCyclesLastParameter = OptionalParameter[UInt](valuesPath.OperationCyclesLastPath)
        private[this] val operationCyclesIntervalParameter = OptionalParameter[UInt](valuesPath.OperationCyclesIntervalPath)
        private[this] val operationCyclesReminderIntervalsParameter = OptionalParameter[Seq[UInt]](valuesPath.OperationCyclesReminderIntervalPath)

        private[this] val enabledParameter = MandatoryParameter[Boolean](valuesPath.EnabledPath)
        private[this] val lastResultParameter = OptionalParameter[RecurringTaskResult.Symbol](valuesPath.LastResultPath)
        /**
         * Requested only when supportQualification is true.
         */
        private[this] val affectsQualificationParameter = MandatoryParameter[Boolean](valuesPath.AffectsQualificationPath)
        private[this] val calendarEnabledParameter = OptionalParameter[Boolean](valuesPath.CalendarEnabledPath)
        private[this] val operationCyclesEnabledParameter = OptionalParameter[Boolean](valuesPath.OperationCyclesEnabledPath)

        /**
         * Maps each pending path to the slot that takes its value; a slot removes its own entry
         * once resolved, so an empty map means every requested path has an answer. Paths are map
         * keys, so two equal paths would collapse into one entry.
         */
        private[this] var toInitialize: Map[Path, Parameter[_]] = {
            def parameterToTuple(p: Parameter[_]): (Path, Parameter[_]) = p.path -> p

            // Adds the given entries only when the feature flag is true, so paths for unsupported
            // features are never waited for.
            def optionalMap(isDefined: Boolean , items: (Path, Parameter[_])*) = if (isDefined) items.toMap else Map.empty[Path, Parameter[_]]

            Map[Path, Parameter[_]](
                parameterToTuple(itemNameParameter),
                parameterToTuple(calendarLastParameter),
                parameterToTuple(calendarIntervalParameter),
                parameterToTuple(calendarReminderIntervalsParameter),
                parameterToTuple(enabledParameter),
                parameterToTuple(lastResultParameter),
                parameterToTuple(calendarEnabledParameter)
            ) ++
            optionalMap(supportCycles,
                parameterToTuple(operationCyclesEnabledParameter),
                parameterToTuple(operationCyclesLastParameter),
                parameterToTuple(operationCyclesIntervalParameter),
                parameterToTuple(operationCyclesReminderIntervalsParameter)) ++
            optionalMap(supportQualification,
                parameterToTuple(affectsQualificationParameter))
        }

        /**
         * Readable listing of the collected values.
         */
        private[maintenance] def dump: String = {
            "RecurringTaskCache {\n" +
                    "itemName:                        " + itemNameParameter.value + "\n" +
                    (if (supportQualification) "affectsQualification:            " + affectsQualificationParameter.value + "\n" else "") +
                    "enabled:                         " + enabledParameter.value + "\n" +
                    "lastResult:                      " + lastResultParameter.value + "\n" +
                    "calendarEnabled:                 " + calendarEnabledParameter.value + "\n" +
                    "calendarLast:                    " + calendarLastParameter.value + "\n" +
                    "calendarInterval:                " + calendarIntervalParameter.value + "\n" +
                    "calendarReminder:                " + calendarReminderIntervalsParameter.value + "\n" +
                    (if (supportCycles) (
                        "operationCyclesEnabled:          " + operationCyclesEnabledParameter.value + "\n" +
                        "operationCyclesLast:             " + operationCyclesLastParameter.value + "\n" +
                        "operationCyclesInterval:         " + operationCyclesIntervalParameter.value + "\n" +
                        "operationCyclesReminderInterval: " + operationCyclesReminderIntervalsParameter.value + "\n"
                    ) else "") + "}"
        }

        /**
         * Copies values from an existing cache for every path still pending, leaves the pending
         * map unchanged, and marks the builder as filled so create is allowed. Paths already
         * resolved by withParameter keep the values they received.
         */
        def fillWith(task: RecurringTaskCache): Unit = {
            for (path ← toInitialize.keys) path match {
                case valuesPath.ItemNamePath                         => itemNameParameter.value = task.itemName
                case valuesPath.AffectsQualificationPath             => affectsQualificationParameter.value = task.affectsQualification
                case valuesPath.EnabledPath                          => enabledParameter.value = task.enabled
                case valuesPath.LastResultPath                       => lastResultParameter.value = task.lastResult

                // The enabled flag only gets a value when the matching interval exists; for
                // example, a task with no calendar interval leaves calendarEnabled at None, which
                // create turns into false.
                case valuesPath.CalendarEnabledPath                  => calendarEnabledParameter.value = task.calendarIntervalOpt.map(_ => task.calendarEnabled)
                case valuesPath.CalendarLastPath                     => calendarLastParameter.value = task.calendarLastOpt
                case valuesPath.CalendarIntervalPath                 => calendarIntervalParameter.value = task.calendarIntervalOpt
                // An empty reminder list is stored as None, and create turns None back into an
                // empty Seq, so the round trip keeps the list empty.
                case valuesPath.CalendarReminderIntervalPath         => calendarReminderIntervalsParameter.value = if (task.calendarReminderIntervals.nonEmpty) Some(task.calendarReminderIntervals) else None

                case valuesPath.OperationCyclesEnabledPath           => operationCyclesEnabledParameter.value = task.operationCyclesIntervalOpt.map(_ => task.operationCyclesEnabled)
                case valuesPath.OperationCyclesLastPath              => operationCyclesLastParameter.value = task.operationCyclesLastOpt
                case valuesPath.OperationCyclesIntervalPath          => operationCyclesIntervalParameter.value = task.operationCyclesIntervalOpt
                case valuesPath.OperationCyclesReminderIntervalPath  => operationCyclesReminderIntervalsParameter.value = if (task.operationCyclesReminderIntervals.nonEmpty) Some(task.operationCyclesReminderIntervals) else None
                // Paths with no matching case are left untouched.
                case _ =>
            }
            isFilledUp = true
        }

        /**
         * Hands the variable to the slot registered under path; unknown or already resolved paths
         * are ignored. The result is true once no path is pending, which callers can use to stop
         * feeding values.
         */
        def withParameter(path: Path, variable: VariableValue[_]): Boolean = {
            toInitialize.get(path).foreach(_.initialize(variable))
            toInitialize.isEmpty
        }

        /**
         * A missing mandatory path throws PathNotFoundException from here; a missing optional path
         * resolves as None.
         */
        def notFound(info: PathNotFound): Boolean = {
            toInitialize.get(info.path).foreach(_.notFound(info))
            toInitialize.isEmpty
        }

        /**
         * True once every path has been resolved, or after fillWith.
         */
        def isInitialized: Boolean = toInitialize.isEmpty || isFilledUp

        /**
         * Builds the cache from the slots. Optional flags default to false and optional lists to
         * empty. Cycle fields are forced to None or empty when supportCycles is false.
         * affectsQualification is read only when supportQualification is true, because that
         * mandatory slot is otherwise never set and reading it would throw. The cache constructor
         * may still reject the result with IllegalArgumentException.
         */
        def create() = {
            // Fails with IllegalArgumentException if any path is still pending and fillWith was
            // not called.
            require(isInitialized, "All recurring task parameter should be initialized!")
            RecurringTaskCache(
                itemNameParameter.value,

                calendarEnabledParameter.value getOrElse false,
                calendarLastParameter.value,
                calendarIntervalParameter.value,
                calendarReminderIntervalsParameter.value getOrElse Seq.empty,

                operationCyclesEnabledParameter.value getOrElse false,
                if (supportCycles) operationCyclesLastParameter.value else None,
                if (supportCycles) operationCyclesIntervalParameter.value else None,
                if (supportCycles) operationCyclesReminderIntervalsParameter.value getOrElse Seq.empty else Seq.empty,

                enabledParameter.value,
                lastResultParameter.value,

                if (supportQualification) affectsQualificationParameter.value else false,
                // isAssistedProcedure and isOfferedByValsavel are not read from the information model
                false,
                false
            )
        }

        /**
         * Slot for a value the task cannot be built without.
         */
        private[this] case class MandatoryParameter[T: ValueType](path: Path)(implicit val valueType: ValueType[T]) extends Parameter[T] {
            /**
             * Throws IllegalAccessException while no value has been set, for example when dump
             * runs before itemName has arrived.
             */
            private[Builder] def value = valueToInitialize.getOrElse(throw new IllegalAccessException(s"Trying to access the not initialized recurring task value $path!"))
            private[Builder] def value_=(v:T) {
                valueToInitialize = Some(v)
            }

            def notFound(info: PathNotFound) {
                throw new PathNotFoundException(info)
            }
        }

        /**
         * Slot whose absence is acceptable and reads as None.
         */
        private[this] case class OptionalParameter[T: ValueType](path: Path)(implicit val valueType: ValueType[T]) extends Parameter[T] {
            private[Builder] def value: Option[T] = valueToInitialize
            private[Builder] def value_=(v: Option[T]) {
                valueToInitialize = v
            }

            def notFound(info: PathNotFound) {
                initialized()
            }

            /**
             * An out-of-service value resolves the slot but keeps its current value, None unless
             * set earlier, instead of failing; any other non-good quality throws as a mandatory
             * slot would.
             */
            override protected[this] def notGoodQuality(variable: VariableValue[_], value: T) {
                if (variable.quality == Quality.BadOutOfService) {
                    initialized()
                } else {
                    super.notGoodQuality(variable, value)
                }
            }
        }

        /**
         * Shared logic of both slot kinds: the type check, the quality check and removal from the
         * pending map.
         */
        private[this] sealed trait Parameter[T] {
            def path: Path
            val valueType: ValueType[T]
            protected[this] var valueToInitialize: Option[T] = None

            def notFound(info: PathNotFound)

            protected[this] def notGoodQuality(variable: VariableValue[_], value: T) {
                throw new UnexpectedQualityException(variable.quality, path)
            }

            /**
             * Removes this slot's path from the builder's pending map; this is the only way a path
             * stops being pending.
             */
            protected[this] def initialized() {
                toInitialize = toInitialize.filterKeys(_ != path)
            }

            /**
             * A value of the wrong type is logged as a warning and the slot stays pending, so
             * isInitialized stays false until a correct value or a notFound arrives.
             */
            def initialize(variable: VariableValue[_]) {
                def warn() {
                    logger.warn("Warning: Got value " + variable.value + " of type " + variable.valueType +
                            " instead of " + valueType + " for recurring task parameter " + path)
                }
                if (valueType == variable.valueType) {
                    variable.value match {
                        // The expected ValueType also acts as an extractor and yields the typed
                        // value; a non-match falls through to the warning.
                        case valueType(newValue) => {
                            if (variable.quality isGood) {
                                valueToInitialize = Some(newValue)
                                initialized()
                            } else {
                                // Mandatory slots throw UnexpectedQualityException here; optional
                                // slots may resolve instead.
                                notGoodQuality(variable, newValue)
                            }
                        }
                        case _ => warn()
                    }
                } else {
                    warn()
                }
            }
        }
    }

    //TODO Think about reusing PathNotFoundException?
    final protected[maintenance] class UnexpectedQualityException(quality: Quality.Symbol, path: Path) extends IllegalStateException(s"Unexpected quality ${quality.name} for the value ${path.toString}!")
}

/**
 * Immutable snapshot of one recurring task's settings. The calendar and operation-cycle wear
 * factors each carry an enabled flag, the last point, an interval and reminder intervals.
 */
case class RecurringTaskCache private (
    itemName: String,

    calendarEnabled: Boolean,
    calendarLastOpt: Option[DateTime],
    calendarIntervalOpt: Option[Duration],
    calendarReminderIntervals: Seq[Duration],

    operationCyclesEnabled: Boolean,
    operationCyclesLastOpt: Option[UInt],
    operationCyclesIntervalOpt: Option[UInt],
    operationCyclesReminderIntervals: Seq[UInt],

    enabled: Boolean,
    lastResult: Option[RecurringTaskResult.Symbol],

    affectsQualification: Boolean,
    isAssistedProcedure: Boolean,
    isOfferedByValsavel: Boolean
    ) extends AbstractRecurringTask with CacheData {

    // At least one factor needs both an interval and a non-empty reminder list; for example, a
    // calendar interval with no reminders and no cycle data fails with IllegalArgumentException.
    require((calendarIntervalOpt.nonEmpty && calendarReminderIntervals.nonEmpty) || (operationCyclesIntervalOpt.nonEmpty && operationCyclesReminderIntervals.nonEmpty), "At least one wearing down factor MUST be provided.")
    // The validity checks apply only to enabled factors, so a disabled factor may hold any
    // interval.
    require(!calendarEnabled || isCalendarValid, "Calendar wearing interval should be bigger as reminder interval.")
    require(!operationCyclesEnabled || isOperationCyclesValid, "Cycles wearing interval should be bigger as reminder interval.")
}
