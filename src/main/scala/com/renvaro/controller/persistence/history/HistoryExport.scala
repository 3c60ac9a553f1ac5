/*
 * Short numeric codes for export failures, one per failure kind.
 */
package com.renvaro.controller.persistence.history

object HistoryExport {

  object ErrorCodes {
    val DuplicatedExportRequest = 1.shortValue
    val FailedWrite = 2.shortValue
    val DbError = 3.shortValue
  }
}
