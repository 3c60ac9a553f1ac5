/*
 * Wraps a UUID as an export session identifier, with its companion built on UniqueIDCompanion.
 */
package com.valsavel.bpc.processrecords.api

import java.util.UUID

import com.valsavel.bpc.utils.uuid.{UniqueID, UniqueIDCompanion}

case class ExportSessionID(uuid: UUID) extends UniqueID

object ExportSessionID extends UniqueIDCompanion[ExportSessionID]
