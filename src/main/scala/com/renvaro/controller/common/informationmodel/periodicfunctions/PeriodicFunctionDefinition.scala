/*
 * Bundles evaluator actor Props, a finite interval and the input paths for one periodic function.
 */
package com.renvaro.controller.common.informationmodel.periodicfunctions

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.structure.Path

import scala.concurrent.duration.FiniteDuration

case class PeriodicFunctionDefinition(evaluatorProps:Props, interval:FiniteDuration, inputPaths:Seq[Path])
