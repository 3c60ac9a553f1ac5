package com.renvaro.controller.common.informationmodel.programming.parametersequence

import com.renvaro.controller.common.informationmodel.programming.ProgrammingActorApiComponent

/**
 * Every instance of this trait has its own ParameterSequenceProgrammingActorApi object, so
 * messages from one cake instance are distinct types from those of another.
 */
trait ParameterSequenceProgrammingActorApiComponent extends ProgrammingActorApiComponent {
  // Anything mixing in this trait must also mix in ParameterSequenceProgrammingComponent, or it
  // will not compile.
  this: ParameterSequenceProgrammingComponent =>

  /** Messages understood and sent by the parameter sequence programming actor. */
  object ParameterSequenceProgrammingActorApi {
    /** Asks for all parameters. */
    case object GetAllParameter extends Request
    /** Subscribes to changes of the parameters' enabled states. */
    case object SubscribeParameterEnabledChanges extends Request

    /** All parameters. */
    case class AllParameters(parameters: Seq[Parameter]) extends Response
    /** The currently enabled parameters. */
    case class EnabledParameters(parameters: Seq[Parameter]) extends Response
    /** The enabled states are not yet known for all parameters. */
    case object EnabledStatesNotFullyAvailable extends Response
    /** Adds a default step to the program with the given id. */
    case class AddDefaultStepToProgram(id: Long) extends Request

  }

}
