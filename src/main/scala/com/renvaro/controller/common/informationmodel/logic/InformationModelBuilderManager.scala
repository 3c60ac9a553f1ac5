package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{Actor, ActorRef, Props, Terminated}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{SystemConfig, EmptyConfig, AllUnitModelsReady}

/**
 * Manager for instantiating a number of information model builder actors and watching for their termination.
 *
 * Instantiates one builder actor per supplied name - props pair. Once all builder actors have stopped, the
 * AllUnitModelsReady message is sent to the information model root.
 */
object InformationModelBuilderManager {
  /**
   * Generates the Props object for the InformationModelBuilderManager.
   * @param informationModelRoot Reference to the information model root actor.
   * @param builderProps Map from name to props of information model builder actors to start as children.
   * @return the Props object for the InformationModelBuilderManager.
   */
  def props(informationModelRoot: ActorRef, builderProps: Map[String, Props]): Props =
    Props(new InformationModelBuilderManager(informationModelRoot, builderProps))
}

class InformationModelBuilderManager(informationModelRoot: ActorRef, builderProps: Map[String, Props]) extends Actor {

  /**
   * Children are named after the map keys, which are unique, so actorOf never gets a duplicate
   * name; breakOut builds the Seq directly.
   */
  val builders: Seq[ActorRef] = builderProps.map { case (name, props) => context.actorOf(props, name) }(scala.collection.breakOut)

  override def preStart(): Unit = {
    // Watching each builder makes its stop arrive as Terminated. With an empty map no Terminated
    // arrives, so AllUnitModelsReady is never sent.
    builders foreach context.watch
  }

  private[this] def awaitTermination(remainingBuilders: Seq[ActorRef], config: SystemConfig): Receive = {
    case SystemInitializationActor.InternalSyncInitialized =>
      builders foreach { _ ! SystemInitializationActor.InternalSyncInitialized }
    // Configs are merged as they arrive, starting from EmptyConfig; any that arrive after the last
    // builder stops are dropped.
    case newConfig: SystemConfig => context become awaitTermination(remainingBuilders, config merge newConfig)
    case Terminated(builder) =>
      // A Terminated from a ref not in the list leaves the list unchanged.
      val remaining = remainingBuilders filterNot { _ == builder }
      if (remaining.isEmpty) {
        informationModelRoot ! AllUnitModelsReady(config)
        context stop self
      } else {
        context become awaitTermination(remaining, config)
      }
  }

  /**
   * Waits for the termination of all builders, which are watched from preStart.
   * @return Behavior: upon Terminated message indicating all builders have stopped, send AllUnitModelsReady message to the
   *         information model root. Then stops itself.
   */
  def receive = awaitTermination(builders, EmptyConfig)
}
