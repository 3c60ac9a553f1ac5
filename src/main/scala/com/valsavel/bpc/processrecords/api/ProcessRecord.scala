/*
 * Records bundle a process id, metadata, settings and a completion flag, and they sort by their
 * metadata's stop ordering.
 */
package com.valsavel.bpc.processrecords.api

import com.valsavel.bpc.process.api.{ProcessId, ProcessMetadata, ProcessSettings}

object ProcessRecord {

  /**
   * Being implicit, this is what sorted collections of records use unless another ordering is
   * passed.
   */
  implicit val DefaultOrdering: Ordering[ProcessRecord] = Orderings.ByStop

  object Orderings {
    val ByStop: Ordering[ProcessRecord] = Ordering.by[ProcessRecord, ProcessMetadata](_.processMetadata)(ProcessMetadata.Orderings.ByStop)
  }

}

case class ProcessRecord
(
     processId: ProcessId
   , processMetadata: ProcessMetadata
   , processSettings: ProcessSettings
   , isComplete: Boolean
)
