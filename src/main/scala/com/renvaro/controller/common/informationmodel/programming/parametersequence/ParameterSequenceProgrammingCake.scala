/*
 * Assembles the parameter sequence programming module by mixing its programming, actor,
 * validation, execution and program validation components into one cake trait with no members of
 * its own; a concrete assembly must also mix in every dependency named in its self-type.
 */
package com.renvaro.controller.common.informationmodel.programming.parametersequence

import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.programming.ProgramValidationComponent

trait ParameterSequenceProgrammingCake extends ParameterSequenceProgrammingComponent
    with ParameterSequenceProgrammingActorComponent
    with ParameterSequenceValidationComponent
    with ParameterSequenceProgrammingExecutionComponent
    with ProgramValidationComponent {
  // As a self-type rather than inheritance, these dependencies must be supplied by whatever class
  // finally mixes in this cake, or that class does not compile.
  this: ParameterSequenceProgramPersistenceActorComponent with InformationModelComponent with InformationmodelConfigComponent with ForwarderEventSinkComponent with ItemLocalizationComponent with ActorSystemComponent with Logging =>

}
