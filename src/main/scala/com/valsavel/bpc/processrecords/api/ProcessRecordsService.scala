/*
 * Asynchronous loading of recent records or metadata, lookup by id and deletion of stored process
 * records, with the companion's Name giving the service a fixed string identifier.
 */
package com.valsavel.bpc.processrecords.api

import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.processrecords.api.messages.response.{DeleteRecordResponse, RecentMetadata, RecentRecords}

import scala.concurrent.Future

object ProcessRecordsService {
  val Name = "ProcessRecordsService"
}

trait ProcessRecordsService {
  def loadRecent(): Future[RecentRecords]
  def loadRecentMetadata(): Future[RecentMetadata]
  /**
   * The Option result allows for an id that has no stored record.
   */
  def load(id: ProcessId): Future[Option[ProcessRecord]]
  def deleteRecord(id:ProcessId): Future[DeleteRecordResponse]
}
