package com.renvaro.controller.common.synchronization.config

import com.renvaro.controller.common.synchronization.bus.CommunicationQualityCalculationWeights
import com.renvaro.controller.utils.config.NamespacedConfig

import scala.concurrent.duration._

/**
  * Mix this trait in and provide the [[InternalsynchronizationConfig]] in order to have access to
  * the internal synchronization configuration.
  */
trait InternalsynchronizationConfigComponent {

  /** Provide here the internal synchronization configuration */
  def internalsynchronizationConfig: InternalsynchronizationConfig

  /**
    * Configures internal synchronization behaviour.
    */
  trait InternalsynchronizationConfig { this: NamespacedConfig =>

    /**
      * Time spans used by the internal synchronization
      */
    object duration extends Namespace("com.renvaro.controller.common.synchronization.duration") {

      /**
        * Timeout for mod bus requests
        */
      implicit val modBusTimeout: FiniteDuration = getOrElse("modBusTimeout", 500 millis)(getDuration)

    }

    /**
      * Configures how synchronized writes to Mod bus client should handle errors
      */
    object errorHandling extends Namespace("com.renvaro.controller.common.synchronization.errorHandling") {

      /**
        * Controls how often synchronized Mod bus client writes should be retried after failure.
        */
      val maxRetries: Int = getOrElse("maxRetries", 3)(getInt)

    }

    /**
     * Each weight is read under this namespace by its short key ("success", "timeout",
     * "responseError", "crcError"), not by its member name, so config files must use those keys. A
     * missing key falls back to the literal default beside it. Because the object implements
     * CommunicationQualityCalculationWeights, it can be passed wherever that trait is expected.
     */
    object modbusComQuality extends Namespace("com.renvaro.controller.common.synchronization.modbusComQualityWeights") with CommunicationQualityCalculationWeights {

      /**
        * The weight of a successful request execution. Should be positive as it increases the quality.
        */
      override val successWeight: Double = getOrElse("success", 0.2)(getDouble)

      /**
        * The weight of a timeout during a request execution. Should be negative as it decreases the quality
        */
      override val timeoutWeight: Double = getOrElse("timeout", 0.2)(getDouble)

      /**
        * The weight of a response error from a slave during a request execution. Should be negative as it decreases the quality
        */
      override val responseErrorWeight: Double = getOrElse("responseError", 0.1)(getDouble)

      /**
        * The weight of a crc error from a slave during a request execution. Should be negative as it decreases the quality
        */
      override val crcErrorWeight: Double = getOrElse("crcError", 0.1)(getDouble)

    }

  }

}
