package com.valsavel.bpc.processrecords.api

import akka.util.Timeout
import com.renvaro.controller.utils.config.TypesafeNamespacedConfig
import com.renvaro.controller.utils.logging.LoggerFactory
import com.typesafe.config.Config

import scala.concurrent.duration._

/**
  * Configuration of bpc process records service.
  *
  * @param config        the configuration containing (at least) the specified namespace
  * @param loggerFactory the logger factory
  */
class BpcProcessRecordsServiceConfig(override val config: Config,
                                     override val loggerFactory: LoggerFactory
                                    ) extends TypesafeNamespacedConfig {

  import BpcProcessRecordsServiceConfig._

  object timeout extends Namespace(TimeoutNamespacePath) {
    /**
     * Falls back to 10 seconds when the processRecordLoad key is not configured.
     */
    val processRecordLoad: Timeout = getOrElse("processRecordLoad", 10.seconds)(getDuration)
  }

}

object BpcProcessRecordsServiceConfig {
  private val NamespacePath: String = "com.valsavel.bpc.processrecords"
  private val TimeoutNamespace: String = "timeout"
  /**
   * Evaluates to "com.valsavel.bpc.processrecords.timeout", the namespace that the timeout
   * settings are read from.
   */
  private val TimeoutNamespacePath: String = s"$NamespacePath.$TimeoutNamespace"

}
