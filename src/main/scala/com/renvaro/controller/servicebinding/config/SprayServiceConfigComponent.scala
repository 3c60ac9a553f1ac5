/*
 * Cake-pattern component holding the spray service binding's tunable settings. A mixing class
 * supplies sprayServiceConfig, and each inner object reads its keys under its own namespace,
 * falling back to the built-in defaults shown.
 */
package com.renvaro.controller.servicebinding.config

import akka.util.Timeout
import scala.concurrent.duration._

import com.renvaro.controller.utils.config.NamespacedConfig

/**
  * Cake Pattern style configuration component for the spray service binding
  */
trait SprayServiceConfigComponent {

  val sprayServiceConfig: SprayServiceConfig

  trait SprayServiceConfig {
    // Because of this self-type, any concrete SprayServiceConfig must also mix in
    // NamespacedConfig, which provides Namespace, getOrElse and the typed getters.
    this: NamespacedConfig =>

    object timeout extends Namespace("com.renvaro.controller.servicebinding.timeout") {
      /**
       * Declared implicit, so importing timeout._ puts this ask timeout in scope. It defaults to
       * 10000 ms.
       */
      implicit val sprayServiceManagerAsk = getOrElse("sprayServiceManagerAsk", Timeout(10000.millis))(getTimeout)
    }

    object circuitBreaker extends Namespace("com.renvaro.controller.servicebinding.circuitBreaker") {
      val maxFailures = getOrElse("maxFailures", 5)(getInt)
      val callTimeout = getOrElse("callTimeout", 2000.millis)(getDuration)
      val resetTimeout = getOrElse("resetTimeout", 30000.millis)(getDuration)
    }

    object requesterMonitoring extends Namespace("com.renvaro.controller.servicebinding.requesterMonitoring"){
      val ttlMinutes: Double = getOrElse("clientTimeToLiveMinutes", 30.0D)(getDouble)
      val maxPerMinute: Double = getOrElse("clientMaxRequestsPerMin", 1500.0D)(getDouble)
      val maxTotalPerMinute: Double = getOrElse("totalMaxRequestsPerMin", 5000.0D)(getDouble)
      val tau: Double  = getOrElse("tau", 5.0D)(getDouble)
    }

  }
}
