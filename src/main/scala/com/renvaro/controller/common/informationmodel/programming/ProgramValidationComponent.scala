package com.renvaro.controller.common.informationmodel.programming

/**
 * Component to validate a program
 *
 */
trait ProgramValidationComponent {

	// Needs ProgrammingActorApi in the cake for ValidationResult and UnspecificInvalid.
	this : ProgrammingComponent with ProgrammingActorApiComponent =>

	import ProgrammingActorApi._

	/**
	 * Only stripProgram must be implemented. Without overrides, validate rejects every program as
	 * UnspecificInvalid, and adaptToEnvironment returns the program unchanged but flagged as
	 * adapted.
	 */
	trait ProgramValidation {

		/**
		 * Validate a program in the context of a user context.
		 *
		 * @param prg the program to be checked
		 * @return a validation result in a validation envelope
		 */
		def validate(prg: Program): ValidationResult = UnspecificInvalid

		/**
		 * Program stripper / "healer", that removes any out of scope arcs, nodes, constraints or
		 * links and replaces those with internal no-ops. In short, any non repairable program errors will be replaced with no-op nodes.
		 *
		 * @param prg the program
		 * @return the stripped program version and a boolean value indicating, if the program was already valid (false) or not (true)
		 */
		def stripProgram(prg: Program): (Program, Boolean)

		/**
		 * Adapt program parameters to environment
		 * @param prg the program
		 * @return the adapted program version and a boolean value indicating, if the program was already compatible (false) in the sense of program duration or not (true)
		 */
		def adaptToEnvironment(prg: Program): (Program, Boolean) = (prg, true)
	}

}
