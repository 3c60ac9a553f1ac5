/*
 * Exports an event log into an xlsx workbook built from a template. `start` reads the first
 * metadata entry to choose a writable output file in the target folder. It then passes the
 * template name, an `EventLog` wrapping `eventIteratorGetter()` and all of the metadata to
 * `exportDataToSheet1`. While the archive stream is open, that call's extra step writes two table
 * XML parts into it.
 */
package com.renvaro.controller.common.export.service.writer

import java.io.File

import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}
import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.common.export.service.writer.excel.xlsx.events.{XlsxEventDeclarations, EventsTableDefinitions}
import com.renvaro.controller.common.export.EventsExportItem
import com.renvaro.controller.common.export.service.writer.xml.Structure.EventLog
import com.renvaro.controller.common.export.service.writer.excel.xlsx.{Xlsx, XlsxFileWriter}
import com.renvaro.controller.common.export.service.{ExportMetaData, ExportFileWriter}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.io.ZipUtils.addBytesToZip
import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.logging.{Logging, Logger}
import com.renvaro.controller.utils.xml.XmlUtils.prependXmlDeclaration

import scala.concurrent.ExecutionContext

class EventsXlsxFileWriter(val exportProgressListener: ActorRef,
                           val globalTempFolder: File,
                           val exportItem: EventsExportItem,
                           val queryActor: ActorRef,
                           val informationmodelConfig: InformationmodelConfigComponent#InformationmodelConfig)
                          (implicit val logger: Logger) extends ExportFileWriter with EventsFileWriter with XlsxFileWriter with Logging {

  import EventsXlsxFileWriter._

  protected[this] def specificTempFolderName = TempEventsFolderName

  /**
   * Relabels the metadata with an "events" content-type suffix and an "xlsx" extension, so the
   * output file name it yields carries both.
   */
  protected[this] override def eventLogExportMetaData(exportMetaData: ExportMetaData) = {
    exportMetaData.copy(contentTypeSuffixOpt = Some("events"), extension = "xlsx")
  }

  override def start(exportMetaData: Seq[ExportMetaData], targetFolder: File)(implicit exec: ExecutionContext): Unit = {
    // Fails fast with IllegalArgumentException on an empty sequence, since `head` is read two
    // lines below.
    require(exportMetaData.nonEmpty, "At least one metadata should be provided for the export!")
    // The implicit timeout is taken from the configured event-log maximum query duration and is in
    // scope for the calls below.
    implicit val timeout: Timeout = Timeout.durationToTimeout(informationmodelConfig.duration.eventLogActorMaxQuery)
    val exportFile = FileUtils.writableFileName(targetFolder, eventLogExportMetaData(exportMetaData.head).fileName)

    // Both implicits are passed explicitly: the caller's execution context and
    // `XlsxEventDeclarations.EventLogWriting`.
    exportDataToSheet1(
      xlsxArchive = exportFile,
      templateResourceName = EventsExcelTemplateName,
      data = EventLog(eventIteratorGetter()),
      exportMetaData = exportMetaData
    )(
      extraOps = zippedOut => addTablesToZip(zippedOut)
    )(exec, XlsxEventDeclarations.EventLogWriting)
  }

  private[this] def addTablesToZip(zippedOut: ZipArchiveOutputStream): Unit = {
    // Both tables get the same argument, `overallUnits` plus one; for example, 5 units gives 6.
    val xmlFactory = overallUnits + 1
    // Each table's XML gets a standalone declaration prepended, then is encoded as UTF-8 bytes.
    val table1XmlBytes = prependXmlDeclaration(new EventsTableDefinitions(xmlFactory).tableOne.toString(), standalone = true).getBytes(Utf8)
    val table2XmlBytes = prependXmlDeclaration(new EventsTableDefinitions(xmlFactory).tableTwo.toString(), standalone = true).getBytes(Utf8)
    // Table one is written before table two, each under its fixed `Xlsx` entry path.
    addBytesToZip(source = table1XmlBytes, targetEntry = new ZipArchiveEntry(Xlsx.Table1Path), zippedOut = zippedOut)
    addBytesToZip(source = table2XmlBytes, targetEntry = new ZipArchiveEntry(Xlsx.Table2Path), zippedOut = zippedOut)
  }

}

/**
 * Private constants for the template resource and the temp folder name, imported by the class.
 */
object EventsXlsxFileWriter {
  private val EventsExcelTemplateName = "events_template.xlsx"
  private val TempEventsFolderName = "EventsExport"
}
