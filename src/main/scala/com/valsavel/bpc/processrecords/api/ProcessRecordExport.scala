/*
 * Mix-in for export, usable only on a records service: starting an export returns a session id
 * plus an iterator of per-process progress details, and that id cancels the export.
 */
package com.valsavel.bpc.processrecords.api

import java.io.File

import com.renvaro.controller.utils.progress.Progress.Detail
import com.valsavel.bpc.process.api.ProcessId

import scala.concurrent.Future

trait ProcessRecordExport {
  service: ProcessRecordsService =>

  def startExport(processId: ProcessId, targetFile: File): Future[(ExportSessionID,  Iterator[Detail[ProcessId]])]

  def cancelExport(sessionID: ExportSessionID): Unit
}
