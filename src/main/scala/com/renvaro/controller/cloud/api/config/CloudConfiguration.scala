/*
 * Builds cloud settings by layering an optional external config file over the default application
 * config. A nested reader first takes the external file's path from the defaults alone, and the
 * merged config is then parsed so that keys in that file override the defaults. Subclasses supply
 * the cloud member, whose CloudNamespace fields read from the merged config and fall back to fixed
 * values when a key is absent.
 */
package com.renvaro.controller.cloud.api.config

import java.io.File

import com.renvaro.controller.utils.logging.LoggerFactory
import com.renvaro.controller.utils.text.StringUtil
import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.typesafe.config.{Config, ConfigFactory, ConfigParseOptions}

import scala.concurrent.duration._

/**
*
* Cloud Configuration Base Class
*
* @param defaultConfig - default application configuration.
*/
abstract class CloudConfiguration(defaultConfig : Config)(implicit protected[this] val loggerFactory: LoggerFactory) extends TypesafeNamespacedConfig {

  private[this] val CloudNameSpace = "com.renvaro.controller.cloud"

  // Reads the path of the external configuration file from the default configuration
  private[this] object cloudExternalConfig extends TypesafeNamespacedConfig {
    implicit protected[this] val loggerFactory: LoggerFactory = CloudConfiguration.this.loggerFactory
    /**
     * Reads only defaultConfig, because the merged config cannot exist until this path is known.
     */
    protected[this] val config = defaultConfig

    object cloud extends Namespace(CloudNameSpace) {
      import com.renvaro.controller.cloud.api.config.CloudConfigurationKeys._
      val externalConfigPath: String = getOrElse(ExternalConfigurationPathKey, "")(getString)
    }
  }

  /**
   * With allowMissing set, a file that does not exist parses as an empty config, so the defaults
   * then apply unchanged.
   */
  override protected[this] val config = ConfigFactory.parseFile(new File(cloudExternalConfig.cloud.externalConfigPath), ConfigParseOptions.defaults().setAllowMissing(true)).withFallback(defaultConfig)

  def cloud : CloudNamespace

  /**
   * Each field is read once, when the instance is built.
   */
  class CloudNamespace extends Namespace(CloudNameSpace) {
    import com.renvaro.controller.cloud.api.config.CloudConfigurationKeys._

    final val globalEndPoint : String = getOrElse(GlobalEndPointKey,"")(getString)
    final val idScope : String = getOrElse(IdScopeKey,"")(getString)
    final val enabled : Boolean = getOrElse(EnabledKey,false)(getBoolean)
    /**
     * A trailing slash is removed, so a base URI ending in "/" is stored without it.
     */
    final val associationServiceBaseUri : String = StringUtil.trimTrailingSlash(getOrElse(AssociationServiceBaseUriKey,"")(getString))
    final val authenticationServiceBaseUri : String = StringUtil.trimTrailingSlash(getOrElse(AuthenticationServiceBaseUriKey,"")(getString))
    final val oauthClientId = getOrElse(OAuthClientIdKey,"")(getString)
    final val oauthClientSecret = getOrElse(OAuthClientSecretKey,"")(getString)
    /**
     * An absent key yields 10 seconds here and 2 minutes for the full status interval.
     */
    final val statusDataScheduleInterval: FiniteDuration = getOrElse(StatusDataScheduleIntervalKey,10.seconds)(getDuration)
    final val fullStatusDataScheduleInterval: FiniteDuration = getOrElse(FullStatusDataScheduleIntervalKey,2.minutes)(getDuration)
  }
}
