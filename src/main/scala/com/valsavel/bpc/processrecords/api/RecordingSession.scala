/*
 * Lifecycle of one recording. Setup, conditioning and inoculation each take the current metadata
 * and settings, and only the first two have cancel calls. Pause, resume and metadata updates apply
 * in between.
 */
package com.valsavel.bpc.processrecords.api

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.valsavel.bpc.process.api.{ProcessMetadata, ProcessSettings}

import scala.concurrent.Future

trait RecordingSession {
  def setup(metadata: ProcessMetadata, processSettings: ProcessSettings): Future[Unit]
  def cancelSetup(): Future[Unit]
  def conditioning(metadata: ProcessMetadata, processSettings: ProcessSettings, historyIncludes: Set[CanonicalPath]): Future[Unit]
  def cancelConditioning(): Future[Unit]
  def inoculate(metadata: ProcessMetadata, processSettings: ProcessSettings): Future[Unit]
  def pause(): Future[Unit]
  def resume(): Future[Unit]
  /**
   * The outer future yields a second future, and that inner future yields the finished record.
   */
  def finish(processMetadata: ProcessMetadata): Future[Future[ProcessRecord]]
  def updateMetadata(processMetadata: ProcessMetadata): Future[Unit]

}
