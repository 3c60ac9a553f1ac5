package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.mutator.Transformer

trait ProgrammingComponent {
  type Instructions
  case class Program(metadata: ProgramMetadata, instructions: Instructions)

  object Transformers {
    case class DuplicateWithNewName(name: String) extends Transformer[Program] {
      /**
       * Only the metadata name changes; the instructions and all other metadata fields are carried
       * over unchanged.
       */
      override def apply(program: Program): Program = program.copy(metadata = program.metadata.copy(name = name))
    }
  }

}

object ProgrammingComponent {
  /** What a programming component needs from the cake it is mixed into. */
  type Components = InformationModelComponent with InformationmodelConfigComponent with Logging

  /** Constant value to indicate that no program has yet been selected. */
  val NoProgram : Long = -1
}
