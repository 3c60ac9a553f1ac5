/*
 * Binds the abstract Config type to Typesafe Config and implements each extractor by calling the
 * matching typed getter inside Try. A missing or mistyped entry therefore becomes a Failure, which
 * getOrElse replaces with the default.
 */
package com.renvaro.controller.utils.config

import java.util.concurrent.TimeUnit.MILLISECONDS

import scala.concurrent.duration.{DurationLong, FiniteDuration}
import scala.util.Try

trait TypesafeNamespacedConfig extends NamespacedConfig {
  protected[this] type Config = com.typesafe.config.Config
  protected[this] val getBoolean:Extract[Boolean] = (config, path) => Try(config.getBoolean(path))
  protected[this] val getInt:Extract[Int] = (config, path) => Try(config.getInt(path))
  protected[this] val getDouble:Extract[Double] = (config, path) => Try(config.getDouble(path))
  protected[this] val getLong:Extract[Long] = (config, path) => Try(config.getLong(path))
  protected[this] val getString:Extract[String] = (config, path) => Try(config.getString(path))
  /**
   * The value is read in whole milliseconds, so sub-millisecond parts are dropped; "1500us"
   * becomes 1 millisecond.
   */
  protected[this] val getDuration :Extract[FiniteDuration]= (config, path) => Try(config.getDuration(path,MILLISECONDS).millis)

}
