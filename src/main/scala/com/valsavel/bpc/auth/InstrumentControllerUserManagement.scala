/*
 * Builds one user management service by mixing authentication, authorization, persistence,
 * session, role and configuration components into a single class, wired to the actor system,
 * information model actor and event sink passed in by the caller. Settings that can change at
 * runtime (mode, session timeouts and timeout flags) are held in one immutable LocalState value
 * kept in a private var; the four setters each swap in a copy with one field changed, and the
 * getters read from it. The persistence folder is read lazily from the actor system's config, and
 * localization calls are forwarded to the application localization given to the constructor.
 */
package com.valsavel.bpc.auth

import java.io.File
import java.util.Locale

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.UserManagementMode.Symbol
import com.renvaro.controller.common.informationmodel.auth.authentication.{BCryptAuthenticationComponent, DefaultAuthenticationComponent, DefaultLocalSessionManagement}
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.auth.{AbstractUserManagement, DefaultUserManagementComponent, SecurePasswordGeneratorComponent, UserManagementMode}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.persistence.auth.PersistentUserManagement
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.codequality.assertImpossible
import com.renvaro.controller.utils.environment.PublishOnEventStreamFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.text.{LocalizationComponent, ResourceKey}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object InstrumentControllerUserManagement {
  private val ConfigPath: String = "com.renvaro.controller.persistence.AuthPersistenceDatabase"
  /**
   * Full config key under the persistence database section; its value is read only by storagePath.
   */
  private val StoragePathConfigPath: String = s"$ConfigPath.storagePath"
  /**
    * Current user management settings; replaced as a whole on every change.
    */
  private case class LocalState(
     mode: UserManagementMode.Symbol,
     localSessionTimeout: FiniteDuration,
     remoteSessionTimeout: FiniteDuration,
     isLocalSessionTimeoutEnabled: Boolean,
     isLocalSessionTimeoutEnabledOverride: Option[Boolean]
   )

  /**
    * Just namespacing constants.
    */
  private object Defaults {
    /**
     * The mode starts disabled until code in this class or a subclass assigns
     * currentUserManagementMode.
     */
    val mode: Symbol = UserManagementMode.Disabled
    val isLocalSessionTimeoutEnabledOverride: Option[Boolean] = None
  }
}

class InstrumentControllerUserManagement(
  val actorSystem: ActorSystem,
  val informationModelRoot: ActorRef,
  val eventSink: EventSink,
  val executionContext: ExecutionContext,
  appLocalization: LocalizationComponent#Localization
) extends AbstractUserManagement
  with AkkaLoggingComponent
  with Logging
  with DefaultAuthenticationComponent
  with BCryptAuthenticationComponent
  with BpcAuthorizationComponent
  with DefaultUserManagementComponent
  with PersistentUserManagement
  with SecurePasswordGeneratorComponent
  with DefaultLocalSessionManagement
  with BasicRoleComponent
  with PublishOnEventStreamFatalErrorRaiseComponent
  with ActorSystemComponent
  with ActorSystemNamespacedConfigComponent
  with InformationmodelConfigComponent
  with InformationModelComponent
  with ForwarderEventSinkComponent {
  /**
   * Concrete InformationmodelConfig instance; the initial timeouts and timeout flag of localState
   * are read from its duration and settings sections.
   */
  object informationmodelConfig
    extends InformationmodelConfig
      with ActorSystemNamespacedConfig

  import InstrumentControllerUserManagement._

  /**
   * Lazy, so the config is read on first access rather than at construction.
   */
  lazy val storagePath: File = {
    // derive from Akka config
    Try(new File(actorSystem.settings.config.getString(StoragePathConfigPath)))
      .recover {
        // Try captures only non-fatal exceptions, and this case handles all of them, such as a
        // missing key, by logging and falling back to /data/persistence.
        case NonFatal(ex) =>
          logger.error("Unable to read user management persistence path from config.", ex)
          new File("/data/persistence")
      } match {
      case Success(folder) => folder
      // Only reached if the recovery itself throws, for example while logging, because recover
      // turns such an exception into a Failure.
      case Failure(fatalThrowable) => assertImpossible(s"Unable to determine user management storage path due to $fatalThrowable.")
    }
  }

  /**
   * Implicit so that mixed-in components needing a Localization in scope get the delegate, which
   * forwards each call to appLocalization.
   */
  implicit def localization: Localization = LocalizationDelegate
  private[this] object LocalizationDelegate extends Localization {
    override def hasLocalization(key: ResourceKey): Boolean = appLocalization.hasLocalization(key)
    override def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale): String =
      appLocalization.localizedWithDefault(key, default, locale)
  }

  /**
   * Mode and override start from Defaults, while the timeouts and flag come from
   * informationmodelConfig; after localSessionTimeout = 5.minutes, only that field differs from
   * these starting values.
   */
  private[this] var localState: LocalState = LocalState(
    mode                                  = Defaults.mode,
    localSessionTimeout                   = informationmodelConfig.duration.localSessionTimeout,
    remoteSessionTimeout                  = informationmodelConfig.duration.remoteSessionTimeout,
    isLocalSessionTimeoutEnabled          = informationmodelConfig.settings.localSessionTimeoutEnabled,
    isLocalSessionTimeoutEnabledOverride  = Defaults.isLocalSessionTimeoutEnabledOverride
  )

  def currentUserManagementMode: UserManagementMode.Symbol = localState.mode
  /**
   * protected[this], so only this instance's own code can change the mode, while other callers can
   * only read it.
   */
  protected[this] def currentUserManagementMode_=(newMode: UserManagementMode.Symbol): Unit = {
    localState = localState.copy(mode = newMode)
  }

  def localSessionTimeout: FiniteDuration = localState.localSessionTimeout
  def localSessionTimeout_=(newTimeout: FiniteDuration): Unit = {
    localState = localState.copy(localSessionTimeout = newTimeout)
  }
  def remoteSessionTimeout: FiniteDuration = localState.remoteSessionTimeout
  def remoteSessionTimeout_=(newTimeout: FiniteDuration): Unit = {
    localState = localState.copy(remoteSessionTimeout = newTimeout)
  }
  def isLocalSessionTimeoutEnabled: Boolean = localState.isLocalSessionTimeoutEnabled
  def isLocalSessionTimeoutEnabled_=(enabled: Boolean): Unit = {
    localState = localState.copy(isLocalSessionTimeoutEnabled = enabled)
  }

  /**
   * No setter exists, and no copy in this class changes this field, so it keeps the Defaults value
   * of None.
   */
  protected[this] def isLocalSessionTimeoutEnabledOverride: Option[Boolean] = localState.isLocalSessionTimeoutEnabledOverride
}
