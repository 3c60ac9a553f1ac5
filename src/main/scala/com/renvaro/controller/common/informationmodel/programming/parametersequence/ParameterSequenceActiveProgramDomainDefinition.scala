/*
 * Adds five variables for parameter-sequence programs (repeat mode, step index, total steps, step
 * runtime and step duration) to the children of the generic active-program domain. The trait
 * overrides activeProgramDomainChildren and first calls super, so the base children keep their
 * place and the new ones are appended after them. Each variable pairs typed metadata with a typed
 * default value and a quality, and is built through the shared variable actor factory provider.
 * The companion object makes the trait usable as a ready instance.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import com.renvaro.controller.common.informationmodel.constants.unit.ProgramElements._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.time.JodaConvertibleDuration
import org.joda.time.Duration

import scala.concurrent.duration.DurationInt

/**
  * ActiveProgram domain definition for ParameterSequencePrograms
  */
trait ParameterSequenceActiveProgramDomainDefinition
  extends ActiveProgramDomainDefinition {

  /**
   * Defaults mark "no active program": step index -1 and total steps -1, with zero step runtime
   * and zero step duration. Step index and step runtime start with quality
   * BadWaitingForInitialData, while the other three start Good. Only those same two variables set
   * immediatePersistence.
   */
  override protected[programming] def activeProgramDomainChildren : Seq[ChildDefinition] = {
    // With trait linearization, super resolves to the next definition in the mix-in chain, so any
    // children a stacked trait contributes come before these five.
    val seq = super.activeProgramDomainChildren
    import RepeatMode.{ValueType => RepeatModeValueType, _}
    // Renaming RepeatMode.ValueType keeps the wildcard import from shadowing the imported
    // ValueType object, which is still needed below for IntValueType and DurationValueType.
    seq ++ Seq(
      ChildDefinition(
        ProgramRepeatModeElement,
        VariableDefinition(
          metadata     = VariableMetadata[RepeatMode.Symbol](
            description = "Active program repeat mode. Possible modes: finite run, repeat last step, repeat whole program from begin."
          )(RepeatModeValueType),
          value        = VariableValue(
            value      = NoRepeat,
            quality    = Quality.Good
          )(valueType = RepeatModeValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider)
      ),
      ChildDefinition(
        StepIndexElement,
        VariableDefinition(
          metadata     = VariableMetadata[Int](
            description = "Active program current step. Zero based index of active step, initialized with -1 if no active program.",
            immediatePersistence = true
          )(ValueType.IntValueType),
          value        = VariableValue(
            value      = -1,
            quality    = Quality.BadWaitingForInitialData
          )(valueType = ValueType.IntValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider)
      ),
      ChildDefinition(
        TotalStepsElement,
        VariableDefinition(
          metadata     = VariableMetadata[Int](
            description = "Active program total steps. Initialized with -1 if no active program."
          )(ValueType.IntValueType),
          value        = VariableValue(
            value      = -1,
            quality    = Quality.Good
          )(valueType = ValueType.IntValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider)
      ),
      ChildDefinition(
        StepRuntimeElement,
        VariableDefinition(
          metadata     = VariableMetadata[Duration](
            description = "Active program step runtime. Count up timer of active step in program.",
            immediatePersistence = true
          )(ValueType.DurationValueType),
          value        = VariableValue(
            value      = 0.seconds.asJoda,
            quality    = Quality.BadWaitingForInitialData
          )(valueType = ValueType.DurationValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider)
      ),
      ChildDefinition(
        StepDurationElement,
        VariableDefinition(
          metadata     = VariableMetadata[Duration](
            description = "Active program step duration. Initialized with zero if no active program."
          )(ValueType.DurationValueType),
          value        = VariableValue(
            value      = 0.seconds.asJoda,
            quality    = Quality.Good
          )(valueType = ValueType.DurationValueType)
        )(ItemActorFactoryProvider.variableActorFactoryProvider)
      )
    )
  }
}

/**
 * A concrete singleton, so callers can read the children without mixing the trait into their own
 * type.
 */
object ParameterSequenceActiveProgramDomainDefinition
  extends ParameterSequenceActiveProgramDomainDefinition
