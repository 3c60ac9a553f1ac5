/*
 * Defines the message protocol for a program persistence actor, as a cake-pattern component that
 * concrete classes mix in and back with a real actor reference. Requests (list, insert, update,
 * fetch, delete, rename, duplicate, publish, reserve ids, generate a name) extend
 * PersistenceRequest, and replies extend PersistenceResponse. Most messages carry an originator
 * ActorRef, so a reply can be routed back to whoever asked.
 */
package com.renvaro.controller.common.informationmodel.programming

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.utils.mutator.Transformer

trait ProgramPersistenceActorComponent {
  // Self-type: any concrete mixin must also mix in ProgrammingComponent and
  // ProgrammingActorApiComponent, making their members visible here without inheritance.
  this: ProgrammingComponent with ProgrammingActorApiComponent =>

  protected[this] def persistenceActor: ActorRef

  trait PersistenceRequest

  trait PersistenceResponse

  /**
   * The message case classes are inner classes, so their types are tied to this one instance;
   * building and matching messages must go through this same val.
   */
  protected[this] val PersistenceActorApi = new PersistenceActorApi
  class PersistenceActorApi {

    case class GetProgramList(originator: ActorRef) extends PersistenceRequest

    case class InsertProgram(prg: Program, withMetadataReply: Boolean, originator: ActorRef) extends PersistenceRequest

    case class UpdateProgram(prg: Program, withProgramReply: Boolean, originator: ActorRef) extends PersistenceRequest

    case class ProgramForId(id: Long, originator: ActorRef) extends PersistenceRequest

    case class DeleteMultiplePrograms(ids: Seq[Long], originator: ActorRef) extends PersistenceRequest

    case class RenameProgram(id: Long, name: String, originator: ActorRef) extends PersistenceRequest

    case class DuplicateProgram(srcid: Long, trgid: Long, subjectId: SubjectId, transformerOpt: Option[Transformer[Program]], originator: ActorRef, originatorMakesValid : Boolean) extends PersistenceRequest

    case class DuplicateMultiplePrograms(srcids: Seq[Long], trgids: Seq[Long], subjectId: SubjectId, originator: ActorRef) extends PersistenceRequest

    case class PublishPrograms(ids: Seq[Long]) extends PersistenceRequest

    case class UnpublishPrograms(ids: Seq[Long]) extends PersistenceRequest

    case class ProgramDetails(prg: Program, originator: ActorRef) extends PersistenceResponse

    case class ProgramNameChanged(id: Long, name: String, originator: ActorRef) extends PersistenceResponse

    case class DuplicateDetails(prg: Program, originator: ActorRef, originatorMakesValid : Boolean) extends PersistenceResponse

    case class ProgramDoesNotExist(id: Long, originator: ActorRef) extends PersistenceResponse

    /**
     * Unlike the other replies, the originator is optional, so a list can exist with no requester
     * attached.
     */
    case class ProgramList(programs: Seq[ProgramMetadata], originator: Option[ActorRef]) extends PersistenceResponse

    /**
     * ReserveIds and GetGeneratedName carry no originator, and neither do their replies Ids and
     * GeneratedName.
     */
    case object ReserveIds extends PersistenceRequest

    case class Ids(ids: Seq[Long]) extends PersistenceResponse

    case object GetGeneratedName extends PersistenceRequest

    case class GeneratedName(name: String) extends PersistenceResponse
  }

}
