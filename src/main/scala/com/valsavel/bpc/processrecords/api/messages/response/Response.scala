/*
 * Defines the closed set of reply messages for process-record requests, with one sealed trait per
 * request kind so that matches on a reply trait can be checked for exhaustiveness. Shared failure
 * replies mix in several request traits, so one case class can answer more than one kind of
 * request.
 */
package com.valsavel.bpc.processrecords.api.messages.response

import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.types.ProperSerializable
import com.valsavel.bpc.process.api.{ProcessId, ProcessMetadata}
import com.valsavel.bpc.processrecords.api.{ExportSessionID, ProcessRecord}

sealed trait Response extends ProperSerializable

sealed trait LoadRecordResponse extends Response
case class Record(processRecord: ProcessRecord) extends LoadRecordResponse
/**
 * A delete or export request can get this reply too, so matches on any of those three traits must
 * handle it.
 */
case class RecordNotFound(processId: ProcessId) extends LoadRecordResponse with DeleteRecordResponse with ExportRecordResponse
/**
 * Still carries a single ProcessId when answering a recent-records or recent-metadata query.
 */
case class UnableToLoadRecord(processId: ProcessId) extends LoadRecordResponse with LoadRecentRecordsResponse with LoadRecentMetadataRecordsResponse

sealed trait LoadRecentRecordsResponse extends Response
case class RecentRecords(processRecords: Seq[ProcessRecord]) extends LoadRecentRecordsResponse

sealed trait LoadRecentMetadataRecordsResponse extends Response
case class RecentMetadata(processRecordsMetadata: Seq[ProcessMetadata]) extends LoadRecentMetadataRecordsResponse

sealed trait DeleteRecordResponse extends Response
case class Deleted(processRecord: ProcessId) extends DeleteRecordResponse

sealed trait ExportRecordResponse extends Response
/**
 * The ExportSessionID returned here is the same type that ProgressUpdate and ExportCanceled carry.
 */
case class StartedRecordExport(id: ProcessId, sessionID: ExportSessionID) extends ExportRecordResponse

sealed trait UpdateProgressResponse extends Response
case class ProgressUpdate(sessionID: ExportSessionID, progress: Progress.Detail[ProcessId]) extends UpdateProgressResponse

sealed trait CancelExportResponse extends Response
case class ExportCanceled(sessionID: ExportSessionID) extends CancelExportResponse
