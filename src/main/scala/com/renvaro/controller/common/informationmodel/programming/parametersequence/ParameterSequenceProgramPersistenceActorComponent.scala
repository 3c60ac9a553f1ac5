/*
 * Stores and serves parameter-sequence programs through an actor that owns the DAO's lifetime: it
 * initializes the DAO before handling any message and closes it when stopped. Each request runs
 * synchronously against persistenceDao and is answered to the sender, and most mutating requests
 * are followed by a fresh ProgramList so callers can refresh their view. The receive chain tries
 * id and name generation, then single-program requests, then multi-program requests, and finally
 * drops anything else. The originator ActorRef carried by requests is echoed inside replies and is
 * not used as the reply target.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.programming.{ProgramPersistenceActorComponent, ProgramPersistenceDaoComponent, ProgrammingActorApiComponent}
import com.renvaro.controller.utils.mutator.Transformer

trait ParameterSequenceProgramPersistenceActorComponent extends ProgramPersistenceActorComponent {
  self: ParameterSequenceProgrammingComponent with ProgramPersistenceDaoComponent with ProgrammingActorApiComponent =>

  /**
   * Replaces the inherited API object with one that also defines AppendStepToProgram, so the
   * actor's patterns can match that request through PersistenceActorApi.
   */
  override protected[this] val PersistenceActorApi = new ParameterSequenceProgramPersistenceActorApi

  class ParameterSequenceProgramPersistenceActorApi extends PersistenceActorApi {
    case class AppendStepToProgram(id: Long, step: Step, origin: ActorRef) extends PersistenceRequest
  }

  class ParameterSequencePersistenceActor extends Actor {

    override def preStart(): Unit = persistenceDao.initialize()

    override def postStop(): Unit = persistenceDao.close()

    def handleSingleProgramMessages: Receive = {
      case req: PersistenceActorApi.ProgramForId =>
        val prg = persistenceDao.programForId(req.id)
        // A missing id yields ProgramDoesNotExist, and the fold's type parameter widens both
        // branches to PersistenceResponse.
        val returnMessage = prg.fold[PersistenceResponse](PersistenceActorApi.ProgramDoesNotExist(req.id, req.originator))(PersistenceActorApi.ProgramDetails(_, req.originator))
        sender ! returnMessage

      case PersistenceActorApi.DuplicateProgram(srcid: Long, trgid: Long, subjectId: SubjectId, transformerOpt: Option[Transformer[Program]], originator: ActorRef, originatorMakesValid: Boolean) =>
        persistenceDao.duplicateProgram(subjectId, srcid, trgid, transformerOpt)
        // DuplicateDetails is sent only if the target id can be read back after duplication, while
        // the program list is sent either way.
        persistenceDao.programForId(trgid).foreach(p => sender ! PersistenceActorApi.DuplicateDetails(p, originator, originatorMakesValid))
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.InsertProgram(prg: Program, withMetadataReply: Boolean, originator: ActorRef) =>
        persistenceDao.insertProgram(prg)
        if (withMetadataReply) sender ! PersistenceActorApi.ProgramDetails(prg, originator)
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.UpdateProgram(prg: Program, withProgramReply: Boolean, originator: ActorRef) =>
        // The caller's overallRuntime is replaced by one recomputed from the instructions before
        // storing and replying.
        val updatedPrg = prg.copy(metadata = prg.metadata.copy(overallRuntime = prg.instructions.overallRuntime))
        persistenceDao.updateProgram(updatedPrg)
        if (withProgramReply) sender ! PersistenceActorApi.ProgramDetails(updatedPrg, originator)
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.RenameProgram(id: Long, newName: String, originator: ActorRef) =>
        // Renaming a program to its current name is not a clash. For example, renaming id 5 from
        // "A" to "A" keeps "A", while renaming id 6 to "A" stores persistenceDao.generateName("A")
        // instead.
        val keepsOwnName = persistenceDao.listOfPrograms.exists(m => m.id == id && m.name == newName)
        val realNewName = (persistenceDao.doesProgramExist(newName) && !keepsOwnName) match {
          case true => persistenceDao.generateName(newName)
          case false => newName
        }
        persistenceDao.renameProgram(id, realNewName)
        val listOfPrograms = persistenceDao.listOfPrograms
        // The reply carries the name read back from storage, since it may differ from newName. On
        // success the ProgramList is sent before ProgramNameChanged, and an unknown id gets only
        // ProgramDoesNotExist.
        sender ! listOfPrograms.find(_.id == id).fold[PersistenceResponse](PersistenceActorApi.ProgramDoesNotExist(id, originator)){ prgMetadata =>
          sender ! PersistenceActorApi.ProgramList(listOfPrograms, None)
          PersistenceActorApi.ProgramNameChanged(id, prgMetadata.name, originator)
        }

      case PersistenceActorApi.AppendStepToProgram(id: Long, step: Step, originator: ActorRef) =>
        val optionalUpdatedPrg = for {
          p <- persistenceDao.programForId(id)
        } yield {
          // Appending writes at index steps.size, so a program with 3 steps receives the new step
          // at index 3. The duration returned alongside becomes the stored overallRuntime. An
          // unknown id produces no reply.
          val nextIndex = p.instructions.steps.size
          val (updatedInstr, updatedDuration) = Instructions.updateStepWithIndex(p.instructions, nextIndex, step)
          val updatedMetadata = p.metadata.copy(overallRuntime = updatedDuration)
          val updatedPrg = p.copy(metadata = updatedMetadata, instructions = updatedInstr)
          persistenceDao.updateProgram(updatedPrg)
          sender ! PersistenceActorApi.ProgramDetails(updatedPrg, originator)
        }
    }

    def handleIdNameGeneration: Receive = {
      case PersistenceActorApi.ReserveIds =>
        // Each request reserves a fixed batch of 10 ids.
        val nextIds = persistenceDao.nextFreeIds(10)
        sender ! PersistenceActorApi.Ids(ids = nextIds.toSeq)

      case PersistenceActorApi.GetGeneratedName =>
        val newName = persistenceDao.generateName()
        sender ! PersistenceActorApi.GeneratedName(name = newName)
    }

    def handleMessageOnMultiplePrograms: Receive = {
      case PersistenceActorApi.DeleteMultiplePrograms(ids: Seq[Long], originator: ActorRef) =>
        // Removal is one DAO call per id, followed by a single list reply.
        ids.foreach(persistenceDao.removeProgram)
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.DuplicateMultiplePrograms(srcids: Seq[Long], trgids: Seq[Long], subjectId: SubjectId, originator: ActorRef) =>
        // Sources and targets are paired by position, so lists of different lengths throw
        // IllegalArgumentException before any duplication happens.
        require(srcids.size == trgids.size)
        (srcids zip trgids) foreach {case (srcid, trgid) => persistenceDao.duplicateProgram(subjectId, srcid, trgid)}
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.PublishPrograms(ids: Seq[Long]) =>
        setPublishState(ids, true)
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.UnpublishPrograms(ids: Seq[Long]) =>
        setPublishState(ids, false)
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, None)

      case PersistenceActorApi.GetProgramList(originator: ActorRef) =>
        sender ! PersistenceActorApi.ProgramList(persistenceDao.listOfPrograms, Some(originator))
    }

    override def receive =
      // unhandled must stay last, because it matches every message and would hide any handler
      // placed after it.
      handleIdNameGeneration orElse
      handleSingleProgramMessages orElse
      handleMessageOnMultiplePrograms orElse
      unhandled

    // Silently drops every message no other handler accepts
    def unhandled: Receive = { case _ => }

    /**
     * Unknown ids are skipped by the Option generator, and each program that is found is rewritten
     * with only isPublic changed.
     */
    private def setPublishState(ids: Seq[Long], public: Boolean): Unit = {
      for {
        id <- ids
        prg <- persistenceDao.programForId(id)
        updatedPrg = prg.copy(metadata = prg.metadata.copy(isPublic = public))
      } persistenceDao.updateProgram(updatedPrg)
    }

  }
  object ParameterSequencePersistenceActor {
    /**
     * Props takes the constructor by name, so each actor start builds a fresh instance bound to
     * the enclosing component.
     */
    def props(): Props = Props(new ParameterSequencePersistenceActor())
  }

}
