/*
 * Defines the message protocol for the programming actor: requests that create, delete, duplicate,
 * update, rename, publish, validate, start and stop programs, and responses carrying lists,
 * details and validation outcomes. The self-type means this trait must be mixed in with
 * ProgrammingComponent.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.utils.mutator.Transformer

/**
 * abstraction for the actor api communication to other actors (or other systems)
 */
trait ProgrammingActorApiComponent {
  self: ProgrammingComponent =>

  /**
   * Declared inside the trait, so each mixed-in instance has its own Request and Response types.
   */
  trait Request
  trait Response

  object ProgrammingActorApi {
    //requests
    case class Create(name:Option[String]) extends Request
    case class Delete(id:Long) extends Request
    case class DeleteMultiple(ids:Seq[Long]) extends Request
    case class Duplicate(id:Long, transformerOpt:Option[Transformer[Program]], makeDuplicateValid:Boolean) extends Request
    case class DuplicateMultiple(ids:Seq[Long]) extends Request
    case object RequestProgramList extends Request
    case object SubscribeProgrammingListChanges extends Request
    case class GetProgramForId(id:Long) extends Request
    case class Update(prg:Program) extends Request
    case class Rename(id:Long, newName:String) extends Request
    case class Publish(ids:Seq[Long]) extends Request
    /**
     * The field is named id but holds a sequence of ids, like Publish.
     */
    case class Unpublish(id:Seq[Long]) extends Request
    case class ValidateProgram(prg:Program) extends Request
    //responses
    case class ProgramList(list:Seq[ProgramMetadata]) extends Response
    case class Details(program:Program, validation:ValidationResult, isDuplicated:Boolean, isDirty:Boolean) extends Response
    /**
     * Sealed, so direct subtypes live only in this file, but Invalid is an unsealed trait that
     * other code may extend.
     */
    sealed trait ValidationResult
    trait Invalid extends ValidationResult
    case class ProgramDoesNotExist(id:Long) extends Response
    case class ProgramNameChanged(id:Long, name:String) extends Response
    case object Valid extends ValidationResult
    case object UnspecificInvalid extends Invalid

    //start control requests
    case class StartProgram(id:Long, sessionData:SessionData) extends Request
    /**
     * Carries no program id, unlike StartProgram; Resume and Recover carry no data at all.
     */
    case class StopProgram(sessionData:SessionData) extends Request
    case object ResumeProgram extends Request
    case object RecoverProgram extends Request
  }

}
