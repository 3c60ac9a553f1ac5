/*
 * Provides the programming service actor. Most requests turn into one persistence-actor message
 * carrying the requester as originator, and the answers are routed back to it. Creating and
 * duplicating programs first need ids, which are reserved from the persistence actor through a
 * FIFO queue. A create without a name also waits for a generated name. StartProgram loads the
 * program with the actor itself as originator and hands it to the execution actor when it arrives.
 */
package com.renvaro.controller.common.informationmodel.programming

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.utils.logging.Logging

/**
 * The programming service: answers the [[ProgrammingActorApiComponent#ProgrammingActorApi]] requests by way of the
 * program persistence actor and hands start/stop/resume/recover on to the execution actor.
 */
trait DefaultProgrammingActorComponent extends ProgrammingActorComponent {
  // The service relies on these components for the API messages, persistence, validation and
  // execution.
  this: ProgrammingComponent
    with ProgrammingActorApiComponent
    with ProgramPersistenceActorComponent
    with ProgramValidationComponent
    with ProgrammingExecutionComponent =>

  def programmingServiceProps: Props

  protected trait ProgrammingActor extends Actor with ProgramValidation with Logging {

    import ProgrammingActorApi._

    /**
     * Builds a new program (not yet stored).
     */
    protected[this] def createProgram(subjectId: SubjectId, name: String, nextId: Long): Program

    /** One persistence actor for the life of this actor. */
    private[this] lazy val persistence: ActorRef = persistenceActor

    /**
     * Only ever grows. Each subscriber receives every program list that comes back without an
     * originator.
     */
    private[this] var listSubscribers: Seq[ActorRef] = Seq.empty

    /** Ids reserved at the persistence actor and not used yet. */
    private[this] var freeIds: List[Long] = Nil
    /**
     * Ensures at most one ReserveIds request is outstanding at a time.
     */
    private[this] var idsRequested = false
    /** Requests that wait for ids: how many they need and what to do with them. */
    private[this] var waitingForIds: Vector[(Int, Seq[Long] => Unit)] = Vector.empty
    /** Creations that wait for a generated name, in the order the names were requested. */
    private[this] var waitingForNames: Vector[(Long, ActorRef)] = Vector.empty
    /** Programs to start once the persistence actor delivered them. */
    private[this] var pendingStarts: Map[Long, SessionData] = Map.empty

    /**
     * Queues the request and may run f at once if enough free ids are already held.
     */
    private[this] def withIds(count: Int)(f: Seq[Long] => Unit): Unit = {
      waitingForIds :+= (count -> f)
      serveWaitingForIds()
    }

    /**
     * FIFO: the head request blocks later ones even if they need fewer ids. With one free id and a
     * queue needing 2 then 1, nothing is served and ReserveIds is sent. The loop resumes when the
     * Ids reply arrives.
     */
    private[this] def serveWaitingForIds(): Unit = {
      while (waitingForIds.nonEmpty && freeIds.size >= waitingForIds.head._1) {
        val (count, f) = waitingForIds.head
        waitingForIds = waitingForIds.tail
        val (ids, rest) = freeIds.splitAt(count)
        freeIds = rest
        f(ids)
      }
      if (waitingForIds.nonEmpty && !idsRequested) {
        idsRequested = true
        persistence ! PersistenceActorApi.ReserveIds
      }
    }

    /**
     * New programs are created under the default system subject.
     */
    private[this] def insertNew(name: String, id: Long, originator: ActorRef): Unit =
      persistence ! PersistenceActorApi.InsertProgram(createProgram(SessionData.defaultSystem.subjectId, name, id), withMetadataReply = true, originator)

    private[this] def details(program: Program, isDuplicated: Boolean, isDirty: Boolean) =
      Details(program, validate(program), isDuplicated, isDirty)

    def handleRequests: Receive = {
      case Create(nameOpt) =>
        // The sender is captured before the closure, since f may run during a later message when
        // sender() refers to someone else.
        val originator = sender()
        withIds(1) { ids =>
          nameOpt match {
            case Some(name) => insertNew(name, ids.head, originator)
            case None =>
              // Ids wait FIFO here and are paired with GeneratedName replies in arrival order.
              waitingForNames :+= (ids.head -> originator)
              persistence ! PersistenceActorApi.GetGeneratedName
          }
        }
      case Delete(id) => persistence ! PersistenceActorApi.DeleteMultiplePrograms(Seq(id), sender())
      case DeleteMultiple(ids) => persistence ! PersistenceActorApi.DeleteMultiplePrograms(ids, sender())
      case Duplicate(id, transformerOpt, makeDuplicateValid) =>
        val originator = sender()
        withIds(1) { ids =>
          persistence ! PersistenceActorApi.DuplicateProgram(id, ids.head, SessionData.defaultSystem.subjectId, transformerOpt, originator, makeDuplicateValid)
        }
      case DuplicateMultiple(ids) =>
        val originator = sender()
        withIds(ids.size) { targetIds =>
          persistence ! PersistenceActorApi.DuplicateMultiplePrograms(ids, targetIds, SessionData.defaultSystem.subjectId, originator)
        }
      case RequestProgramList => persistence ! PersistenceActorApi.GetProgramList(sender())
      case SubscribeProgrammingListChanges =>
        // The new subscriber also receives the current list at once.
        listSubscribers :+= sender()
        persistence ! PersistenceActorApi.GetProgramList(sender())
      case GetProgramForId(id) => persistence ! PersistenceActorApi.ProgramForId(id, sender())
      case Update(prg) => persistence ! PersistenceActorApi.UpdateProgram(prg, withProgramReply = true, sender())
      case Rename(id, newName) => persistence ! PersistenceActorApi.RenameProgram(id, newName, sender())
      case Publish(ids) => persistence ! PersistenceActorApi.PublishPrograms(ids)
      case Unpublish(ids) => persistence ! PersistenceActorApi.UnpublishPrograms(ids)
      case ValidateProgram(prg) => sender() ! details(prg, isDuplicated = false, isDirty = false)

      // Loaded with self as originator, so the details come back to this actor rather than to the
      // requester.
      case StartProgram(id, sessionData) =>
        pendingStarts += id -> sessionData
        persistence ! PersistenceActorApi.ProgramForId(id, self)
      case StopProgram(sessionData) => programmingExecutionActor ! Api.StopProgram(sessionData)
      case ResumeProgram => programmingExecutionActor ! Api.ResumeProgram
      case RecoverProgram => programmingExecutionActor ! Api.RecoverProgram
    }

    def handlePersistenceResponses: Receive = {
      case PersistenceActorApi.Ids(ids) =>
        // The flag is cleared before serving, so a further reservation can go out if ids are still
        // short.
        idsRequested = false
        freeIds ++= ids
        serveWaitingForIds()
      // A name arriving with no waiting creation is not matched here.
      case PersistenceActorApi.GeneratedName(name) if waitingForNames.nonEmpty =>
        val (id, originator) = waitingForNames.head
        waitingForNames = waitingForNames.tail
        insertNew(name, id, originator)

      // These two self-originated cases must precede the general ones below, or the details would
      // be sent to this actor itself.
      case PersistenceActorApi.ProgramDetails(prg, originator) if originator == self =>
        // Details for a program with no pending start are ignored.
        pendingStarts.get(prg.metadata.id).foreach { sessionData =>
          pendingStarts -= prg.metadata.id
          programmingExecutionActor ! Api.StartProgram(prg, sessionData)
        }
      case PersistenceActorApi.ProgramDoesNotExist(id, originator) if originator == self =>
        pendingStarts -= id
        logger.warn(s"Program $id to start does not exist.")
      case PersistenceActorApi.ProgramDetails(prg, originator) =>
        // The program is adapted to the environment before it is returned, and isDirty tells
        // whether that adaption changed it.
        val (adapted, isDirty) = adaptToEnvironment(prg)
        originator ! details(adapted, isDuplicated = false, isDirty = isDirty)
      case PersistenceActorApi.DuplicateDetails(prg, originator, originatorMakesValid) =>
        // When the requester asked for a valid duplicate, it is stripped, and any change is stored
        // without a program reply.
        val (duplicate, isDirty) = if (originatorMakesValid) stripProgram(prg) else (prg, false)
        if (isDirty) persistence ! PersistenceActorApi.UpdateProgram(duplicate, withProgramReply = false, originator)
        originator ! details(duplicate, isDuplicated = true, isDirty = isDirty)
      case PersistenceActorApi.ProgramDoesNotExist(id, originator) => originator ! ProgramDoesNotExist(id)
      case PersistenceActorApi.ProgramNameChanged(id, name, originator) => originator ! ProgramNameChanged(id, name)
      // A list with an originator answers one request, and one without goes to every list
      // subscriber.
      case PersistenceActorApi.ProgramList(programs, Some(originator)) => originator ! ProgramList(programs)
      case PersistenceActorApi.ProgramList(programs, None) => listSubscribers.foreach(_ ! ProgramList(programs))
    }

    /**
     * Requests are matched before persistence responses.
     */
    override def receive: Receive = handleRequests orElse handlePersistenceResponses
  }
}
