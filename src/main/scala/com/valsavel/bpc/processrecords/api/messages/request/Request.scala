/*
 * Defines the request messages for process records, each tied through its type parameter to the
 * response it expects. The requests load recent records or recent metadata, load or delete one
 * record by ProcessId, export a record to a target file, and update progress for or cancel an
 * export session named by ExportSessionID.
 */
package com.valsavel.bpc.processrecords.api.messages.request

import java.io.File

import com.renvaro.controller.utils.types.ProperSerializable
import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.processrecords.api.ExportSessionID
import com.valsavel.bpc.processrecords.api.messages.response._

/**
 * Being sealed, every subtype is in this file, so matches over Request can be checked for
 * exhaustiveness. The bound R <: Response fixes each request to one response class.
 */
sealed trait Request[R<:Response] extends ProperSerializable
//  A1 LoadRecentRecords > LoadRecentRecordsResponse
case object LoadRecentRecords extends Request[LoadRecentRecordsResponse]

//  A2 LoadRecord(processId ProcessId) > LoadRecordResponse
case class LoadRecord(processId: ProcessId) extends Request[LoadRecordResponse]

//  B1 DeleteRecord(processId ProcessId) > DeleteRecordResponse
case class DeleteRecord(processId: ProcessId) extends Request[DeleteRecordResponse]

//  B2 LoadRecentMetadata >  LoadRecentMetadataRecordsResponse
case object LoadRecentMetadata extends Request[LoadRecentMetadataRecordsResponse]

//  C1 ExportRecord(id ProcessId, targetFile) >  ExportRecordResponse
case class ExportRecord(id: ProcessId, targetFile: File) extends Request[ExportRecordResponse]

//  C2 UpdateProgress(session:ExportSessionID)  >  UpdateProgressResponse
case class UpdateProgress(session: ExportSessionID) extends Request[UpdateProgressResponse]

//  C3 CancelExport(session:ExportSessionID)  >  CancelExportResponse
case class CancelExport(session: ExportSessionID) extends Request[CancelExportResponse]
