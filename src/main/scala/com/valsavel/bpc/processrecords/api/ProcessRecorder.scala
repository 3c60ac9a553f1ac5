/*
 * Mix-in for recording, usable only on a records service: starting a recording for a process
 * within a unit realm returns the session that drives it.
 */
package com.valsavel.bpc.processrecords.api

import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.realm.BpcUnitRealm

trait ProcessRecorder {
  service: ProcessRecordsService =>
  def startRecording(processId: ProcessId, unitRealm: BpcUnitRealm):RecordingSession
}
