/*
 * Wraps a process's metadata as an item that the export framework can handle.
 */
package com.valsavel.bpc.export

import com.renvaro.controller.common.export.api.ExportItem
import com.valsavel.bpc.process.api.ProcessMetadata

case class ProcessRecordExportItem(processMetadata:ProcessMetadata) extends ExportItem{

}
