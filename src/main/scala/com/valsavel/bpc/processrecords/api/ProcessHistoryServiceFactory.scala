/*
 * Abstracts how a ProcessHistoryServiceAPI is created for one process within a BpcUnitRealm, given
 * the set of canonical paths to include.
 */
package com.valsavel.bpc.processrecords.api

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.valsavel.bpc.process.api.{ProcessHistoryServiceAPI, ProcessId}
import com.valsavel.bpc.realm.BpcUnitRealm

trait ProcessHistoryServiceFactory {
  def create(bpcUnitRealm: BpcUnitRealm, processId: ProcessId, includes: Set[CanonicalPath]): ProcessHistoryServiceAPI
}
