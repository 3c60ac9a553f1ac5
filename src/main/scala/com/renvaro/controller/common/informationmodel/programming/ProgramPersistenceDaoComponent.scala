package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.utils.mutator.Transformer

import scala.collection.immutable.NumericRange

object ProgramPersistenceDaoComponent {

	/**
	 * Default prefix used by generateName when no name is passed.
	 */
	val localizedNewProgramName = "New Program"
}

/**
 * Program persistence
 */
trait ProgramPersistenceDaoComponent {

	// The DAO can only be mixed into a cake that also includes ProgrammingComponent.
	this: ProgrammingComponent =>

	/**
	 * Abstract, so each composed cake decides which single DAO instance is used.
	 */
	def persistenceDao: ProgramPersistenceDao

	/**
	 * Methods declared without '=' return Unit. close has an empty default body, so only
	 * implementations that hold resources need to override it. Callers should not rely on it
	 * releasing anything unless overridden.
	 */
	trait ProgramPersistenceDao {

		/**
		 * Lists the metadata of all available/stored programs in the persistence system
		 * @return the program metadata as a list
		 */
		def listOfPrograms: Seq[ProgramMetadata]

		/**
		 * Fetch the program for the given id, if its is available/persisted in the persistence system
		 * @param id the id
		 * @return the program object, if available, else None
		 */
		def programForId(id: Long): Option[Program]

		/**
		 * Check, whether a program for the given name exists already (program names are assumed to be unique)
		 * @param name the name to check
		 * @return true, if a program with that name exists, else false
		 */
		def doesProgramExist(name: String): Boolean

		/**
		 * Duplicate a given program. Initialize the new copy's owner & timestamp with the provided subjectId
		 *
		 * @param subjectId the subject id used for the creation & modification timestamp infos
		 * @param id the id of the program to duplicate
		 * @param newId the id to be assigned to the duplicate program
		 * @param prgToStoreMutation an optional program mutation to apply before persisting the duplicate
		 */
		def duplicateProgram(subjectId: SubjectId, id: Long, newId: Long, prgToStoreMutation: Option[Transformer[Program]] = None)

		/**
		 * Persist the given information as a program. May be a new or a completely new program. Program name may not already exist,
		 * if the program id does not exist.
		 *
		 * @param program the program to store
		 */
		def updateProgram(program: Program)

		/**
		 * Persist the given information as a new program. Program name may not already exist
		 * @param program the new program to be created
		 */
		def insertProgram(program: Program)

		/**
		 * Remove the program information object for the given id
		 * @param id the id
		 */
		def removeProgram(id: Long)

		/**
		 * Rename an existing program if the new name fits
		 * @param id the id
		 * @param newName the new name
		 */
		def renameProgram(id: Long, newName: String)

		/**
		 * Create a new name for a program based on a namePrefix
		 * @param name the name prefix. default = localizedNewProgramName
		 * @return a unique name for a program
		 */
		def generateName(name: String = ProgramPersistenceDaoComponent.localizedNewProgramName): String

		/**
		 * Return a list of the next freeIds.
		 * @param count the number of ids
		 * @return a list of numbers
		 */
		def nextFreeIds(count: Int): NumericRange[Long]

		/**
		 * Initializes the persistence DAO _once_ at application startup
		 */
		def initialize()

		/**
		 * Free all resources
		 */
		def close() {}
	}

}
