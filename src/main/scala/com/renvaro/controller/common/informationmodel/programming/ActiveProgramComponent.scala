package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition

/**
 * The components that ActiveProgramDomainDefinition, the older generation of the active program's
 * model, mixes in. Only the children are called: each domain definition mixed in after these adds
 * its own to them, and these hold none.
 */
trait ActiveProgramComponent {
  protected[programming] def activeProgramDomainChildren: Seq[ChildDefinition] = Seq.empty
}
trait ActiveProgramActorApiComponent
trait ActiveProgramActorComponent
trait ActiveProgramFsmComponent
