/*
 * Builds the variable definitions that make up an active program domain: run state, program and
 * run paths, name, program timing, and step count, index, name and timing. Each builder pairs an
 * element constant from ActiveProgramElements with a VariableDefinition. That definition's
 * metadata carries a description and value type, and its starting VariableValue has quality
 * BadNotConnected, so no initial value reads as valid until a real one is written. Every variable
 * is created through the same variable actor factory provider. The builders are defs, so each call
 * returns fresh definitions, and allActiveProgramDomainChildren gathers all thirteen.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.constants.ActiveProgramElements
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.structure.definition.{VariableDefinition, ChildDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.{Quality, ActiveProgramState}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue, WithHistoryAvailable, ValueType}
import org.joda.time.DateTime

object ActiveProgramDomainChildren {

	/**
	 * Serves as the default children of ActiveProgramDomainDefinitionEAI.apply, so a builder left
	 * out of this list is absent from every domain built without explicit children.
	 */
	def allActiveProgramDomainChildren: Seq[ChildDefinition] = Seq(
		stateChild,
		programPathChild,
		runChild,
		nameChild,
		programStartTimeChild,
		programRuntimeChild,
		programDurationChild,
		totalStepsChild,
		stepIndexChild,
		stepNameChild,
		stepStartTimeChild,
		stepRuntimeChild,
		stepDurationChild
	)

	/**
	 * Typed by ActiveProgramState's own value type rather than a ValueType member; the metadata
	 * and the initial value must be given the same type, as in every builder below.
	 */
	def stateChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "State of the active program run.")(ActiveProgramState.ValueType)
		val value = ActiveProgramState.Idle
		// With this quality, the initial Idle is not a state reported by the unit.
		val quality = Quality.BadNotConnected
		ChildDefinition(StateElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ActiveProgramState.ValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def programPathChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Path to the running program. Only set this value if the program this property refers to still represents the unchanged running program.")(ValueType.PathValueType)
		// Starts from the path type's default; the quality, not the value, shows that no program
		// path is known yet.
		val value = ValueType.PathValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(ProgramPathElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.PathValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def runChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Path defining the program run. This also defines the ProceduralContext for events relating to this program run. Each run should use a different Path.")(ValueType.PathValueType)
		// Same default path and quality as programPathChild, but this variable names the run
		// rather than the program.
		val value = ValueType.PathValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(RunElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.PathValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def nameChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Name of the program.")(ValueType.StringValueType)
		// The name starts as the string type's default and stays unusable until its quality
		// changes.
		val value = ValueType.StringValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(NameElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.StringValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def programStartTimeChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Timestamp when the program was started.")(ValueType.DateTimeValueType)
		// The initial timestamp is the instant 0 milliseconds after the Unix epoch, not a type
		// default; the bad quality keeps it from being read as a real start time.
		val value = new DateTime(0L)
		val quality = Quality.BadNotConnected
		ChildDefinition(ProgramStartTimeElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DateTimeValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def programRuntimeChild: ChildDefinition = {
		import ActiveProgramElements._
		// Only this variable's metadata sets historyKind, making earlier runtime values available
		// through WithHistoryAvailable for the duration type.
		val metadata = VariableMetadata(description = "Optional. Count up timer of started program. This should be the total time the current program has been in state \"Running\".",
			historyKind = WithHistoryAvailable(ValueType.DurationValueType))(ValueType.DurationValueType)
		val value = ValueType.DurationValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(ProgramRuntimeElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DurationValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def programDurationChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Program overall duration. If the duration is unknown, don't set this value. If the duration can only be estimated, the estimate should be set here with quality \"uncertain\".")(ValueType.DurationValueType)
		// Starts at the duration type's default; a later estimate is meant to replace it with
		// uncertain quality, per the description.
		val value = ValueType.DurationValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(ProgramDurationElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DurationValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def totalStepsChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Total number of steps in the program. Only set this value if a fixed number of steps makes sense for the active program.")(ValueType.IntValueType)
		// Starts at the integer type's default, the same value stepIndexChild uses.
		val value = ValueType.IntValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(TotalStepsElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.IntValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def stepIndexChild: ChildDefinition = {
		import ActiveProgramElements._
		// This variable and totalStepsChild both start at BadNotConnected, so the quality rule in
		// the description already holds at creation.
		val metadata = VariableMetadata(description = "Optional. Active step number. Zero based index of active step. If TotalSteps has a value of quality Good, this property should have a value of quality Good as well.")(ValueType.IntValueType)
		val value = ValueType.IntValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(StepIndexElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.IntValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def stepNameChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Name of the current step.")(ValueType.StringValueType)
		val value = ValueType.StringValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(StepNameElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.StringValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def stepStartTimeChild: ChildDefinition = {
		import ActiveProgramElements._
		// Unlike every other variable here, step start time sets writeable = true; otherwise its
		// metadata differs from programStartTimeChild only in the description.
		val metadata = VariableMetadata(description = "Optional. Timestamp when the step was started.",
			writeable = true)(ValueType.DateTimeValueType)
		// Uses the same epoch-zero initial timestamp as programStartTimeChild.
		val value = new DateTime(0L)
		val quality = Quality.BadNotConnected
		ChildDefinition(StepStartTimeElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DateTimeValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	def stepRuntimeChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Active step runtime. Count up timer of the active step in the active program." +
			"This should be the total time the current program has been in state \"Running\" for the active step.")(ValueType.DurationValueType)
		// Starts at the duration type's default, like the program runtime, but has no history
		// kind.
		val value = ValueType.DurationValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(StepRuntimeElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DurationValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}

	/**
	 * Mirrors programDurationChild at step level, with the same duration default and quality.
	 */
	def stepDurationChild: ChildDefinition = {
		import ActiveProgramElements._
		val metadata = VariableMetadata(description = "Optional. Step duration. If the duration is unknown, don't set this value. If the duration can only be estimated, the estimate should be set here with quality \"uncertain\".")(ValueType.DurationValueType)
		val value = ValueType.DurationValueType.default
		val quality = Quality.BadNotConnected
		ChildDefinition(StepDurationElement, VariableDefinition(metadata,
			VariableValue(value, quality = quality)(ValueType.DurationValueType))(ItemActorFactoryProvider.variableActorFactoryProvider))
	}
}
