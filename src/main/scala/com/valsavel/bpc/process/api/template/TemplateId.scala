/*
 * Identifies a template by a UUID wrapped in a value class, which keeps it a distinct type from
 * other UUID-based IDs.
 */
package com.valsavel.bpc.process.api.template

import java.util.UUID

import com.valsavel.bpc.informationmodel.api.uuid.UniqueIDPathOps
import com.valsavel.bpc.utils.uuid.{UniqueID, UniqueIDCompanion}

final case class TemplateId(uuid : UUID) extends AnyVal with UniqueID

object TemplateId extends  UniqueIDCompanion[TemplateId] with UniqueIDPathOps[TemplateId]
