/*
 * Defines typed, namespaced settings for the information model: timeouts, durations, general
 * limits and event-log dispatcher values. Each value comes from getOrElse with a key, a default
 * and a typed getter. InformationmodelConfig only declares these values; a NamespacedConfig mixed
 * in through its self-type supplies the machinery. The test component builds the instance from the
 * actor system's Config, so that system must exist before any namespace object is first touched.
 */
package com.renvaro.controller.common.informationmodel.config

import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.config.{NamespacedConfig, TypesafeNamespacedConfig}
import com.renvaro.controller.utils.logging.NopLoggingComponent

import scala.concurrent.duration.DurationInt

/** Configuration provider for the `Informationmodel` component. */
trait InformationmodelConfigComponent {

  /** The configuration for the `Informationmodel` component. */
  val informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig

  /** Configuration of the `Informationmodel` component. */
  trait InformationmodelConfig {
    // This self-type means the trait can only be instantiated together with a NamespacedConfig,
    // which provides Namespace, getOrElse and the typed getters used below.
    this: NamespacedConfig ⇒

    // ========================================
    // Namespaces
    // ========================================

    /** Namespace for all timeouts. */
    object timeout extends Namespace("com.renvaro.controller.common.informationmodel.timeout") {
      import akka.util.Timeout

      /**
       * Each timeout is implicit, so a wildcard import of this namespace puts six implicit Timeout
       * values in scope and makes implicit lookup ambiguous; import the one needed by name.
       * Defaults are 9 s here, 10 s for history asks, 30 s for history shutdown and 8 s for the
       * programming API.
       */
      implicit val userManagementFuture = getOrElse("userManagementFuture", default = Timeout(9000 millis))(getTimeout)
      implicit val informationModelAsk = getOrElse("informationModelAsk", default = Timeout(9000 millis))(getTimeout)
      implicit val programPersistenceAsk = getOrElse("programPersistenceAsk", default = Timeout(9000 millis))(getTimeout)
      implicit val historyServiceAsk = getOrElse("historyServiceAsk", default = Timeout(10000 millis))(getTimeout)
      implicit val historyServiceShutdown = getOrElse("historyServiceShutdown", default = Timeout(30000 millis))(getTimeout)
      implicit val programmingApi = getOrElse("programmingApi", default = Timeout(8000 millis))(getTimeout)
    }

    /** Namespace for all generic durations. */
    object duration extends Namespace("com.renvaro.controller.common.informationmodel.duration") {
      import scala.concurrent.duration.{FiniteDuration, DurationInt}

      /**
       * As vals inside an object, these are read once, when the duration object is first accessed,
       * not on every use.
       */
      implicit val localSessionTimeout = getOrElse[FiniteDuration]("localSessionTimeout", default = 30000 millis)(getDuration)
      /**
       * With defaults, the margin (15 s) is half the local session timeout (30 s).
       */
      implicit val localSessionExpirationMargin = getOrElse[FiniteDuration]("localSessionExpirationMargin", default = 15000 millis)(getDuration)
      implicit val remoteSessionTimeout = getOrElse[FiniteDuration]("remoteSessionTimeout", default = 30000 millis)(getDuration)
      implicit val systemInitialization = getOrElse[FiniteDuration]("systemInitialization", default = 30000 millis)(getDuration)
      /**
       * Unlike its neighbours, this value is not implicit, so callers must pass it explicitly.
       */
      val bindingSupportRebindDelay = getOrElse[FiniteDuration]("bindingSupportRebindDelay", default = 5 seconds)(getDuration)
      implicit val informationModelAwait = getOrElse[FiniteDuration]("informationModelAwait", default = 1000 millis)(getDuration)
      implicit val programPersistenceAwait = getOrElse[FiniteDuration]("programPersistenceAwait", default = 10000 millis)(getDuration)
      implicit val eventLogActorMaxQuery = getOrElse[FiniteDuration]("eventLogActorMaxQuery", default = 60000 millis)(getDuration)
      implicit val fatalErrorDuration = getOrElse[FiniteDuration]("fatalErrorDuration", default = 6000 millis)(getDuration)
    }

    /** Namespace for all generic settings. */
    object settings extends Namespace("com.renvaro.controller.common.informationmodel.settings") {
      /** Whether the local session timeout is enabled. */
      val localSessionTimeoutEnabled = getOrElse("localSessionTimeoutEnabled", default = false)(getBoolean)
      /**
       * These widths default to 3 for the id and 4 for the PIN.
       */
      val quickLoginIdWidth = getOrElse("quickLoginIdWidth", default = 3)(getInt)
      val quickLoginPinWidth = getOrElse("quickLoginPinWidth", default = 4)(getInt)
      val passwordMinLength = getOrElse("passwordMinLength", default = 8)(getInt)
      val oneTimePasswordMaxLength = getOrElse("oneTimePasswordMaxLength", default = 8)(getInt)
      val maxRecentlyLoggedInSubjects = getOrElse("maxRecentlyLoggedInSubjects", default = 10)(getInt)
      val maxContacts = getOrElse("maxContacts", default = 20)(getInt)
      val maxCustomRecurringTasks = getOrElse("maxCustomRecurringTasks", default = 20)(getInt)
      val sampleCountThreshold = getOrElse("sampleCountThreshold", default = 10000)(getInt)
    }

    object EventLogActor extends Namespace("com.renvaro.controller.common.informationmodel.implementation.EventLogActor") {
      object dispatcher extends Namespace("dispatcher") {
        val stashCapacity = getOrElse("stash-capacity", default = 1000)(getInt)
        /**
         * The default of 900 sits 100 entries below the default stash capacity of 1000.
         */
        val eventStashThreshold = getOrElse("eventStashThreshold", default = 900)(getInt)
      }
    }

  }

}

trait TestInformationmodelConfigByActorSystemComponent extends InformationmodelConfigComponent {
  requires: ActorSystemComponent ⇒

  /**
   * An object here satisfies the abstract informationmodelConfig val of the parent trait.
   */
  object informationmodelConfig extends InformationmodelConfig with TypesafeNamespacedConfig with NopLoggingComponent {
    /**
     * As a def, this reads the actor system's settings on each call rather than capturing them
     * when the object is created.
     */
    def config: Config = actorSystem.settings.config
  }
}
