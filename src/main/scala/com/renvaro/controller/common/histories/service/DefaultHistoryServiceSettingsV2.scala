/*
 * Reads history-service settings from a Typesafe Config: a sampling interval and a list of
 * generation lifetimes under one fixed path, both held as whole-second Joda durations in an
 * immutable case class.
 */
package com.renvaro.controller.common.histories.service

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config
import org.joda.time.Duration

import scala.collection.JavaConverters._

case class DefaultHistoryServiceSettingsV2(lifeTimeGenerations: Vector[Duration],
                                           samplingInterval: Duration) extends HistoryServiceSettingsV2

object DefaultHistoryServiceSettingsV2 {
  private[this] val HistorySettingsPath = "com.renvaro.controller.common.histories.service"
  private[this] val SamplingIntervalPath = s"$HistorySettingsPath.samplingInterval"
  private[this] val LifeTimeGenerationsPath = s"$HistorySettingsPath.lifeTimeGenerations"

  def apply(config: Config): DefaultHistoryServiceSettingsV2 = {
    // Converting to seconds truncates, so a configured 1500ms becomes 1 second; a missing path
    // throws.
    val samplingInterval = Duration.standardSeconds(config.getDuration(SamplingIntervalPath, TimeUnit.SECONDS))
    // Keeps configured order; breakOut builds the Vector directly without an intermediate
    // collection.
    val lifeTimeGenerations: Vector[Duration] = config.getDurationList(LifeTimeGenerationsPath, TimeUnit.SECONDS)
      .asScala.map(longSeconds => Duration.standardSeconds(longSeconds))(collection.breakOut)
    new DefaultHistoryServiceSettingsV2(lifeTimeGenerations, samplingInterval)
  }
}
