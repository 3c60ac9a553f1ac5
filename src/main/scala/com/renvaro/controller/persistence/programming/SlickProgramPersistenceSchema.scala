/*
 * Maps stored programs onto a Slick table and a one-column id table, turning database rows into
 * Program and ProgramMetadata values and back. Instructions and durations have no native column
 * type, so implicit mappings turn them into a string and a millisecond count. Each row has two
 * projections: the full one carries instructions, and a lighter one reads only the metadata
 * columns. Both projections rebuild the paired creator and modifier columns into Modification
 * values.
 */
package com.renvaro.controller.persistence.programming

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.programming.{FiniteProgramDuration, InfiniteProgramDuration, ProgramDuration, ProgramMetadata, ProgrammingComponent, UnknownProgramDuration}
import com.renvaro.controller.common.informationmodel.user.Modification
import com.renvaro.controller.persistence.Isos.Implicits.subjectIdIso
import com.renvaro.controller.persistence.Isos.DateTime.viaMillisIso
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.servicebinding.spray.json.programming.InstructionsSerializationComponent
import org.joda.time.{DateTime, Duration}

import scala.reflect.ClassTag

/**
 * The self-type supplies the Instructions type and the instructionsToString and
 * instructionsFromString functions that the column mapping relies on.
 */
trait SlickProgramPersistenceSchema extends SlickComponent {
  this: ProgrammingComponent with InstructionsSerializationComponent ⇒

  import driver.api._

  private[programming] val programTableQuery = TableQuery[Programs]

  /**
   * Query over the NEXTAVAILABLE table, whose single column holds a program id.
   */
  private[programming] val idTableQuery = TableQuery[MaxId]

  /**
   * Left abstract here; MappedColumnType.base needs a ClassTag for the mapped type, so the mixing
   * component has to provide it.
   */
  implicit val instructionsClassTag: ClassTag[Instructions]
  /**
   * Instructions are written as text through the serialization component and parsed back on read;
   * errors from either function are not caught here.
   */
  implicit private[persistence] val instructionsColumnType = MappedColumnType.base[Instructions, String]({
    instructions ⇒ instructionsToString(instructions)
  },{
    instructionsAsString ⇒ instructionsFromString(instructionsAsString)
  })

  // stored as milliseconds; -1 marks an infinite and -2 an unknown duration
  implicit private[persistence] val programDurationColumnType = MappedColumnType.base[ProgramDuration, Long]({
    case FiniteProgramDuration(d) ⇒ d.getMillis
    case InfiniteProgramDuration ⇒ -1
    case UnknownProgramDuration ⇒ -2
  },{
    // The two markers must be matched before the catch-all; any other value, negatives included,
    // is read as a finite duration, so 90000 becomes FiniteProgramDuration of 90 seconds.
    case -1 ⇒ InfiniteProgramDuration
    case -2 ⇒ UnknownProgramDuration
    case millis ⇒ FiniteProgramDuration(Duration.millis(millis))
  })

  class MaxId(tag:Tag) extends Table[Long](tag, "NEXTAVAILABLE") {
    def programId = column[Long]("next_available_program_id")
    override def * = programId
  }

  class Programs(tag: Tag) extends Table[Program](tag, "Programs"){

    /**
     * Tuple shapes for the two projections; the element order must match the column order listed
     * in * and meta.
     */
    type MetadataFields = (Long, String, ProgramDuration, SubjectId, DateTime, SubjectId, DateTime, Boolean)
    type ProgramFields = (Long, String, ProgramDuration, SubjectId, DateTime, SubjectId, DateTime, Boolean, Instructions)

    def id = column[Long]("id", O.PrimaryKey)
    def name = column[String]("name")
    def runtime = column[ProgramDuration]("runtime")
    def createdSubject = column[SubjectId]("created_subject")
    def createdTimestamp = column[DateTime]("created_timestamp")
    def lastModifiedSubject = column[SubjectId]("last_modified_subject")
    def lastModifiedTimestamp = column[DateTime]("last_modified_timestamp")
    def isPublic = column[Boolean]("public")
    def instructions = column[Instructions]("instructions")

    /**
     * Full-row projection used when a whole Program, instructions included, is read or written.
     */
    def * = (id, name, runtime, createdSubject, createdTimestamp,
      lastModifiedSubject, lastModifiedTimestamp, isPublic, instructions) <> (programApply, programUnapply)

    /**
     * Same columns minus instructions, so metadata can be queried without loading or parsing
     * instructions.
     */
    def meta = (id, name, runtime, createdSubject, createdTimestamp,
      lastModifiedSubject, lastModifiedTimestamp, isPublic) <> (metadataApply, metadataUnapply)

    /**
     * Creator and modifier subject/timestamp pairs are folded into Modification values.
     */
    private def metadataApply(tuple:MetadataFields):ProgramMetadata   ={
      tuple match {
        case (id, name, runtime, creator, creatorTs, modifier, modifierTs, isPublic) ⇒
          ProgramMetadata(id,
            name,
            runtime,
            Modification(creator, creatorTs),
            Modification(modifier, modifierTs),
            isPublic
          )
      }
    }

    /**
     * The inverse of metadataApply; it always returns Some, so no metadata value is refused.
     */
    private def metadataUnapply(meta: ProgramMetadata):Option[MetadataFields] ={
      Some(
        meta.id,
        meta.name,
        meta.overallRuntime,
        meta.created.subject,
        meta.created.timestamp,
        meta.lastModified.subject,
        meta.lastModified.timestamp,
        meta.isPublic
      )
    }

    /**
     * Builds the metadata exactly as metadataApply does and wraps it with the instructions column.
     */
    private def programApply(tuple:ProgramFields):Program ={
      tuple match {
        case (id, name, runtime, creator, creatorTs, modifier, modifierTs, isPublic, instructions) ⇒
          Program(ProgramMetadata(id,
                  name,
                  runtime,
                  Modification(creator, creatorTs),
                  Modification(modifier, modifierTs),
                    isPublic
                  ),
                  instructions)
      }
    }

    /**
     * Flattens the metadata back into column order and appends the instructions; it always returns
     * Some.
     */
    private def programUnapply(program: Program):Option[ProgramFields] ={
      Some(program.metadata.id,
            program.metadata.name,
            program.metadata.overallRuntime,
            program.metadata.created.subject,
            program.metadata.created.timestamp,
            program.metadata.lastModified.subject,
            program.metadata.lastModified.timestamp,
            program.metadata.isPublic,
            program.instructions )
    }
  }

}
