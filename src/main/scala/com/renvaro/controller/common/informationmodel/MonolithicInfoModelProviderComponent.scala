package com.renvaro.controller.common.informationmodel

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.EventLogComponent
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor
import com.renvaro.controller.common.informationmodel.structure.definition.AbstractDomainDefinition
import com.renvaro.controller.utils.logging.LoggingComponent

/**
 * Cake pattern component that provides all needed functionality to start an local information model.
 *
 */
trait MonolithicInfoModelProviderComponent extends InfoModelProviderComponent with InformationModelComponent with LoggingComponent {
  // eventLogActor and informationmodelConfig come from these self-type components, so any concrete
  // cake must mix both in.
  this: EventLogComponent with InformationmodelConfigComponent=>

  /**
   * Definition of the information model domain for the actual controller application.
   *
   * Needs to be provided in the cake.
   */
  def informationModelDefinition: AbstractDomainDefinition

  /**
   * Props to create the root actor.
   *
   * @return props
   */
  override def informationModelProps: Props = RootDispatcher.props(informationModelDefinition, eventLogActor, initActorProps)

  /**
   * Mapping of [[akka.actor.Props]] of all actors who''s [[akka.actor.ActorRef]] should be send on system startup
   * to all declared [[com.renvaro.controller.common.informationmodel.logic.interfaces.StarterActor]] children of the information model.
   *
   * Overwrite this if you need such actors.
   *
   * @return mapping of their name and the props
   */
  def namedStarterProps: Map[String, Props] = Map.empty

  /**
   * Waiting is disabled as standard.
   *
   * Overwrite this to enable wait for system initial setup.
   *
   * @return `false`
   */
  protected[this] def waitForSystemInitialSetup: Boolean = false

  /**
   * Props of the internal `SystemInitializationActor` responsible for the a defined system startup.
   */
  lazy val initActorProps: Props = Props {
    // Props takes this creator by name, so namedStarterProps, the configured duration and
    // waitForSystemInitialSetup are read each time the actor is created. The lazy val also delays
    // building Props until first use, after the cake is initialized.
    new SystemInitializationActor(namedStarterProps, informationmodelConfig.duration.systemInitialization, waitForSystemInitialSetup)
  }
}
