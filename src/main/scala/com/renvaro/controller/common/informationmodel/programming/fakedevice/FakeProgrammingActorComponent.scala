/*
 * Supplies the actor side of a fake programming setup: its Props build an actor whose
 * createProgram answers creation requests with a new program holding one default step. The
 * self-type requires persistence, execution, validation and information-model components in the
 * same cake before this trait can be instantiated.
 */
package com.renvaro.controller.common.informationmodel.programming.fakedevice

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.programming.parametersequence._
import com.renvaro.controller.common.informationmodel.programming.{FiniteProgramDuration, ProgramMetadata, ProgramValidationComponent}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.user.Modification
import com.renvaro.controller.utils.logging.DefaultLoggingComponent
import org.joda.time.DateTime

import scala.collection.immutable.IndexedSeq

/**
 * Mixin for an actor implementation. Only this part of the cake must communicate with the "outside" of this component.
 */
trait FakeProgrammingActorComponent extends ParameterSequenceProgrammingActorComponent with ParameterSequenceProgrammingActorApiComponent with DefaultLoggingComponent {
  this: FakeProgrammingComponent
    with ParameterSequenceProgramPersistenceActorComponent
    with ParameterSequenceProgrammingExecutionComponent
    with ProgramValidationComponent
    with InformationModelComponent =>

  /**
   * Returns the empty path on every call.
   */
  def systemPath: Path = Path.empty

  /**
   * The trait needs braces to become an anonymous class, and the by-name creator builds a fresh
   * actor on each start.
   */
  override def programmingServiceProps: Props = Props(new FakeProgrammingActor {})

  trait FakeProgrammingActor extends ParameterSequenceProgrammingActor with DefaultLogging {
    protected[this] def createProgram(subjectId: SubjectId, name: String, nextId: Long): Program = {
      // One shared timestamp makes the created and modified entries identical; the program
      // duration is taken from defaultStepDuration.
      val now = DateTime.now
      // create a program with a single default step
      val mtProgram = Program(
        ProgramMetadata(
          nextId,
          name,
          FiniteProgramDuration(defaultStepDuration),
          Modification(subjectId, now),
          Modification(subjectId, now),
          isPublic = false),
        Instructions(RepeatMode.NoRepeat, IndexedSeq(createDefaultStep())))

      mtProgram
    }
  }
}
