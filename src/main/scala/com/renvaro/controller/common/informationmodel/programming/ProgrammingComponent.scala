package com.renvaro.controller.common.informationmodel.programming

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
  /** Constant value to indicate that no program has yet been selected. */
  val NoProgram : Long = -1
}
