/*
 * Assembles a test wiring of the parameter-sequence programming stack: the fake programming
 * pieces, validation and persistence are mixed with an actor system, event forwarding and test
 * configuration, and the remaining abstract members get fixed values. Actors are created from the
 * shared actor system on each access, and localization always yields the supplied default text.
 */
package com.renvaro.controller.common.informationmodel.programming.fakedevice

import java.util.Locale

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.TestInformationmodelConfigByActorSystemComponent
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.programming.parametersequence.{ ParameterSequenceProgramPersistenceActorComponent, ParameterSequenceProgrammingActorApiComponent, ParameterSequenceProgrammingExecutionComponent, ParameterSequenceValidationComponent }
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.text.ResourceKey
import org.joda.time.{ DateTime, Duration }
trait FakeProgrammingCake
    extends FakeProgrammingComponent
    with ParameterSequenceProgrammingActorApiComponent
    with ParameterSequenceProgrammingExecutionComponent
    with ParameterSequenceProgramPersistenceActorComponent
    with FakeProgrammingActorComponent
    with FakeProgramsPersistenceDaoComponent
    with ParameterSequenceValidationComponent
    with InformationModelComponent
    with ForwarderEventSinkComponent
    with ActorSystemComponent
    with ItemLocalizationComponent
    with TestInformationmodelConfigByActorSystemComponent {
  // Requires whatever concrete object instantiates this trait to also mix in Logging.
  this: Logging ⇒

  /**
   * Set to five minutes before the trait is initialized; as a val it stays fixed afterwards.
   */
  override val lastPowerOffTimestamp: Option[DateTime] = Some(DateTime.now().minus(Duration.standardMinutes(5)))

  /**
   * A def, so each call spawns a separate actor from programmingServiceProps; callers needing one
   * shared actor must keep the returned reference.
   */
  override def programmingActor = actorSystem.actorOf(programmingServiceProps)

  // Localization without resources: always falls back to the given default
  implicit val localization: ItemLocalization = new ItemLocalization with DefaultLogging {
    override def localizedWithDefault(key: ResourceKey, default: ⇒ String, locale: Locale): String = default
    // Reports no key as localized, matching the method above, which ignores key and locale.
    override def hasLocalization(key: ResourceKey): Boolean = false
  }

  /**
   * Also a def: every access starts a fresh persistence actor.
   */
  protected[this] def persistenceActor = actorSystem.actorOf(ParameterSequencePersistenceActor.props())
}
