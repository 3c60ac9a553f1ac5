/*
 * Checks and repairs parameter-sequence programs against a set of enabled parameters.
 * ValidationHelper holds the per-step logic, and transformInstructions maps any per-step rewrite
 * over a program while reporting whether anything changed. The rewrites either fill in default
 * settings and prune unneeded ones, or drop settings that are out of their metadata constraint or
 * are active while their parameter is disabled. ParameterSequenceValidation, mixed into a
 * ParameterSequenceProgrammingActor, connects validate, adaptToEnvironment and stripProgram to
 * these helpers using the actor's enabledParameters.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import com.renvaro.controller.common.informationmodel.programming.{ProgrammingActorApiComponent, ProgramValidationComponent}

import scala.collection.immutable.{IndexedSeq, Seq}

trait ParameterSequenceValidationComponent extends ProgramValidationComponent {
    this: ParameterSequenceProgrammingComponent
			with ParameterSequenceProgrammingActorComponent
			with ProgrammingActorApiComponent =>

	private[parametersequence] object ValidationHelper {

		/**
		 * Carries the rewritten step together with a change flag, so transformInstructions can
		 * report a change for the whole program.
		 */
		private[parametersequence] case class StepModificationState(step: Step, isDirty: Boolean)

		/**
		 * Rewrites every step in order and returns true if at least one step came back dirty; a
		 * program whose instructions are not Instructions is returned unchanged with false.
		 */
		private[parametersequence] def transformInstructions(prg: Program, transformation: Step => StepModificationState): (Program, Boolean) = {
			prg.instructions match {
				case instructions @ Instructions(_, steps) =>
					val newSteps: IndexedSeq[StepModificationState] = steps.map(s => transformation(s))
					val newInstructions = instructions.copy(steps = newSteps.map(_.step))
					val newProgram = prg.copy(instructions = newInstructions)
					(newProgram, newSteps.exists(_.isDirty))
				case _ => (prg, false)
			}
		}

		private[parametersequence] def adaptToParamSeqEnv(prg: Program, enabledParameters: Set[Parameter]): (Program, Boolean) = {

			def activeParameterInStep(step: Step): Set[Parameter] = {
				// A setting with no active flag counts as active here, whereas adaptStep's filter
				// treats a missing flag as inactive.
				val params: Seq[Parameter#AbstractValue] = step.settings.filter(setting => setting.active.getOrElse(true))
				params.map(_.parameter).toSet
			}

			// all parameters that are active in at least one step of the program
			def activeParameterInProgram(prg: Program): Set[Parameter] = {
				val activeParams: IndexedSeq[Set[Parameter]] = prg.instructions match {
					case Instructions(_, steps) => steps.map(activeParameterInStep)
					case _ => IndexedSeq.empty[Set[Parameter]]
				}
				activeParams.toSet.flatten
			}

			val activeParameterSet = activeParameterInProgram(prg)
			// The active set is computed once from the original program, so every step is adapted
			// against the same set rather than against steps already rewritten.
			transformInstructions(prg, step => adaptStep(enabledParameters, activeParameterSet)(step))
		}

		// adds default values for missing enabled or program-active parameters and drops settings
		// of parameters that are neither enabled, active nor active elsewhere in the program
		private  def adaptStep(enabledParameters: Set[Parameter], activeProgramParams: Set[Parameter])(step: Step): StepModificationState = {

			// A parameter counts as present only if some setting's parameter is an
			// AbstractParameter equal to it; settings of other parameter kinds never match.
			def paramMissingInStep(step: Step)( checkedParam: Parameter): Boolean = {
				val res: Boolean = step.settings.forall{ stepParamValue =>
					stepParamValue.parameter match {
						case p: AbstractParameter => p != checkedParam
						case _ => true
					}
				}
				res
			}

			val missingEnabledParameter = enabledParameters.filter(paramMissingInStep(step))
			val missingDisabledActiveParams = activeProgramParams.filter(paramMissingInStep(step))

			val missingParameterValues = (missingEnabledParameter ++ missingDisabledActiveParams).map(_.defaultValue)
			// Example: with A and B enabled and a step holding A and D, where D is explicitly
			// inactive in every step, D is dropped, B's default is added and the step is dirty.
			val filteredSettings = step.settings.filter(value => enabledParameters(value.parameter) ||
				value.active.getOrElse(false) || activeProgramParams(value.parameter))
			val newSettings = (filteredSettings ++ missingParameterValues).sorted(parameterValueOrdering)

			// Only additions and removals mark the step dirty; a change of order from the sort
			// alone does not.
			val stepModified = missingParameterValues.nonEmpty || filteredSettings.size != step.settings.size
			StepModificationState(step.copy(settings = newSettings), stepModified)
		}

		private def parameterIsValid[A](paramval: Parameter#AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[_],
								absparam: AbstractTypedParameter[A],
								enabledParameters: Set[Parameter],
								defaultActive: Boolean) = {
			// A parameter without metadata is never in range, so its values always fail.
			val inRange: Boolean = absparam.metadata.fold(false)(_.constraint.contains(paramval.value.asInstanceOf[A]))
			val paramIsActive = paramval.active.getOrElse(defaultActive)
			// An inactive value passes whether or not its parameter is enabled; an active one
			// needs its parameter enabled.
			val activationValid = !paramIsActive || enabledParameters(absparam)
			inRange && activationValid
		}

		/**
		 * Only removes settings, never adds defaults, and marks the step dirty when at least one
		 * setting was dropped.
		 */
		def makeStepValid(enabledParameters: Set[Parameter])(step: Step): StepModificationState = {
			val newSettings: Seq[Parameter#AbstractValue] = step.settings.filter(pv => paramValFulfillsConstraint(enabledParameters, pv))
			val stepModifed = newSettings.size != step.settings.size
			StepModificationState(step.copy(settings = newSettings), stepModifed)
		}

		private def stepIsValid(step: Step, enabledParameters: Set[Parameter]): Boolean = {

			val paramValueSequence: Seq[Parameter#AbstractValue] = step.settings
			paramValueSequence.forall(pv => paramValFulfillsConstraint(enabledParameters, pv))
		}

		private def paramValFulfillsConstraint(enabledParameters: Set[Parameter], pv: Parameter#AbstractValue): Boolean = {

			pv match {
				// Value is an abstract type, so only the typed-value trait tells typed values from state values at run time.
				case ptv: AbstractTypedParameter[a]#Value with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[_] =>
					// Switchable function parameters count as inactive when no flag is set, the
					// other two kinds as active; any other parameter kind is rejected.
					ptv.parameter match {
						case pa: NonSwitchableFunctionParameter[a] => parameterIsValid(ptv, pa, enabledParameters, defaultActive=true)
						case pa: SimpleParameter[a] => parameterIsValid(ptv, pa, enabledParameters, defaultActive=true)
						case pa: SwitchableFunctionParameter[a] => parameterIsValid(ptv, pa, enabledParameters, defaultActive=false)
						case _ => false
					}
				// State values are judged by enablement alone, regardless of their active flag.
				case sp: AbstractStateParameter#Value => enabledParameters.contains(sp.parameter)
				case sp: AbstractStateParameter#Value => enabledParameters.contains(sp.parameter)
				case _ => false
			}
		}

		/**
		 * Unlike the rewrites, this reports a program whose instructions are not Instructions as
		 * invalid.
		 */
		def instructionsAreValid(program: Program, enabledParameters: Set[Parameter]): Boolean = {
			program.instructions match {
				case Instructions(_, steps) => steps.forall(s => ValidationHelper.stepIsValid(s, enabledParameters))
				case _ => false
			}
		}

	}

	trait ParameterSequenceValidation extends ProgramValidation {
		this: ParameterSequenceProgrammingActor =>

		import ProgrammingActorApi._
		import ValidationHelper._

		/**
		 * Any failing setting gives the single UnspecificInvalid result; which step or parameter
		 * failed is not reported.
		 */
		override def validate(prg: Program): ValidationResult = {

			if (instructionsAreValid(prg, enabledParameters)) {
				Valid
			} else {
				UnspecificInvalid
			}
		}

		override def adaptToEnvironment(prg: Program): (Program, Boolean) =
			adaptToParamSeqEnv(prg, enabledParameters)

		override def stripProgram(prg: Program): (Program, Boolean) =
			transformInstructions(prg, makeStepValid(enabledParameters))
	}

}
