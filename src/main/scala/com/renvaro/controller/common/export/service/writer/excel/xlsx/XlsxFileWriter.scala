package com.renvaro.controller.common.export.service.writer.excel.xlsx

import java.io._

import com.renvaro.controller.common.export.service.{ExportFileWriter, ExportMetaData}
import com.renvaro.controller.utils.io.{FileUtils, IOUtils}
import com.renvaro.controller.utils.l10n.Utf8
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.io.ZipUtils._
import com.renvaro.controller.utils.xml.XmlUtils.{prependXmlDeclaration, encode => encodeXml}
import com.renvaro.controller.utils.xml.xmlpull.XmlWriting
import com.renvaro.controller.utils.xml.StreamingXmlWriter
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}

import scala.concurrent.{ExecutionContext, Future}

trait XlsxFileWriter {
  this: ExportFileWriter with Logging =>

  protected[this] def overallUnits: Int

  private[this] def tempArchive(template: String)(implicit executionContext: ExecutionContext): Future[File] = Future {
    val tempArchive: File = new File(tempFolder, "temp.xlsx")
    if (!tempFolder.exists()) {
      if (!tempFolder.mkdirs()) {
        throw new IOException(s"Unable to create temp folder ${tempFolder.getAbsolutePath}!")
      }
    }
    FileUtils.copyResourceToFile(template, tempArchive)
    tempArchive
  }

  private[this] def toSheetXml(exportMetaDataSeq: Seq[ExportMetaData]) = {
    <worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" xmlns:mc="http://schemas.openxmlformats.org/markup-compatibility/2006" mc:Ignorable="x14ac" xmlns:x14ac="http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac">
      <dimension ref="A1:B4"/>
      <sheetViews>
        <sheetView tabSelected="1" workbookViewId="0">
          <selection activeCell="A1" sqref="A1"/>
        </sheetView>
      </sheetViews>
      <sheetFormatPr baseColWidth="10" defaultRowHeight="14" x14ac:dyDescent="0"/>
      <cols>
        <col min="1" max="1" width="21.5" customWidth="1"/>
        <col min="2" max="2" width="100.0" customWidth="1"/>
      </cols>
      <sheetData>
        {createSheetData(exportMetaDataSeq)}
      </sheetData>
      <pageMargins left="0.75" right="0.75" top="1" bottom="1" header="0.5" footer="0.5"/>
      <extLst>
        <ext uri="{64002731-A6B0-56B0-2670-7721B7C09600}" xmlns:mx="http://schemas.microsoft.com/office/mac/excel/2008/main">
          <mx:PLV Mode="0" OnePage="0" WScale="0" />
        </ext>
      </extLst>
    </worksheet>
  }

  private[this] def createSheetData(exportMetaDataSeq: Seq[ExportMetaData]) = {
    def valueOrEmptyString(opt: Option[String]): String = {
      opt.getOrElse("")
    }

    // each metadata entry starts a block of rows, blocks begin every 5 rows
    exportMetaDataSeq zip Stream.from(1, 5) map {
      case (exportMetaData, i) =>
        <row r={i.toString} spans="1:2">
          <c r={"A" + i} t="inlineStr">
            <is>
              <t>Name</t>
            </is>
          </c>
          <c r={"B" + i} t="inlineStr">
            <is>
              <t>{encodeXml(valueOrEmptyString(exportMetaData.deviceNameOpt))}</t>
            </is>
          </c>
        </row>
          <row r={(i + 1).toString} spans="1:2">
            <c r={"A" + (i + 1)} t="inlineStr">
              <is>
                <t>Vendor</t>
              </is>
            </c>
            <c r={"B" + (i + 1)} t="inlineStr">
              <is>
                <t>{encodeXml(valueOrEmptyString(exportMetaData.vendorOpt))}</t>
              </is>
            </c>
          </row>
          <row r={(i + 2).toString} spans="1:2">
            <c r={"A" + (i + 2)} t="inlineStr">
              <is>
                <t>Serial Number</t>
              </is>
            </c>
            <c r={"B" + (i + 2)} t="inlineStr">
              <is>
                <t>{encodeXml(exportMetaData.serial)}</t>
              </is>
            </c>
          </row>
          <row r={(i + 3).toString} spans="1:2">
            <c r={"A" + (i + 3)} t="inlineStr">
              <is>
                <t>Application Version</t>
              </is>
            </c>
            <c r={"B" + (i + 3)} t="inlineStr">
              <is>
                <t>{encodeXml(valueOrEmptyString(exportMetaData.softwareRevisionOpt))}</t>
              </is>
            </c>
          </row>
    }
  }

  private[this] def writeMetaDataToSheet2(exportMetaData: Seq[ExportMetaData], zippedOut: ZipArchiveOutputStream) {
    val sheet2Entry: ZipArchiveEntry = new ZipArchiveEntry(Xlsx.Sheet2Path)
    zippedOut.putArchiveEntry(sheet2Entry)
    zippedOut.write(prependXmlDeclaration(toSheetXml(exportMetaData).toString).getBytes(Utf8))
    zippedOut.closeArchiveEntry()
  }

  //noinspection RedundantBlock
  protected[this] def exportDataToSheet1[A](xlsxArchive: File, templateResourceName: String, data: A, exportMetaData: Seq[ExportMetaData])(extraOps: (ZipArchiveOutputStream) => Unit = (zos) => ())(implicit executionContext: ExecutionContext, xmlWriting: XmlWriting[A]): Unit = {
    tempArchive(templateResourceName).map {
      tempFile =>
        {
          if (xlsxArchive.createNewFile()) {
            IOUtils.withCloseable(new FileOutputStream(xlsxArchive)) {
              fos =>
                {
                  IOUtils.withCloseable(new ZipArchiveOutputStream(fos)) {
                    zippedOut =>
                      val sheet1Entry: ZipArchiveEntry = new ZipArchiveEntry(Xlsx.Sheet1Path)
                      zippedOut.setEncoding(Utf8)
                      if (xlsxArchive.getFreeSpace <= 0) {
                        throw new IOException("No space left on device")
                      }
                      copyZipInto(tempFile, zippedOut)
                      zippedOut.putArchiveEntry(sheet1Entry)
                      val output = new OutputStreamWriter(zippedOut, Utf8)
                      new StreamingXmlWriter[A](data).write(output)
                      output.flush()
                      zippedOut.closeArchiveEntry()
                      writeMetaDataToSheet2(exportMetaData, zippedOut)
                      extraOps(zippedOut)
                  }
                }
            }
          }
          else {
            throw new IOException("Unable to write file: " + xlsxArchive.getAbsolutePath)
          }
        }
    }.onComplete(onComplete(xlsxArchive, overallUnits))
  }
}
