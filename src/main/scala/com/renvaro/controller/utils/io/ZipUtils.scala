package com.renvaro.controller.utils.io

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, File, FileInputStream }
import java.nio.charset.{ Charset, StandardCharsets }
import java.util.zip.{ GZIPInputStream, GZIPOutputStream }

import com.renvaro.controller.utils.io.IOUtils._
import org.apache.commons.compress.archivers.zip._

object ZipUtils {
  /**
   * Accepts every entry, so copyRawEntries copies the whole archive.
   */
  private[this] object All extends ZipArchiveEntryPredicate {
    override def test(zipArchiveEntry: ZipArchiveEntry): Boolean = true
  }

  /**
   * Copy a zip file in raw format into a zip output stream. No compression/decompression will occur.
   * @param zipFile The zip file to copy from
   * @param zippedOut `ZipArchiveOutputStream`
   */
  def copyZipInto(zipFile: File, zippedOut: ZipArchiveOutputStream) = {
    // Only the source ZipFile is closed here; zippedOut stays open for the caller to keep writing
    // and close.
    withCloseable(new ZipFile(zipFile))(_ copyRawEntries (zippedOut, All))
  }

  /**
   * Adds the contents of a file to a zip output stream.
   *  @param source The source file to copy from
   * @param targetEntry `ZipArchiveEntry`
   */
  def addFileToZip(
    source: File,
    targetEntry: ZipArchiveEntry,
    zippedOut: ZipArchiveOutputStream,
    onBytesWritten: OnBytesWritten = NoOp,
    maxBlockSize: Int = GCFriendlyBlockSize,
    isCancelled: () ⇒ Boolean = () ⇒ false
  ) = {
    // The entry must be opened before its bytes are written and closed after them.
    zippedOut.putArchiveEntry(targetEntry)
    withCloseable(new FileInputStream(source))(fileInputStream ⇒
      copyStreams(fileInputStream, zippedOut, maxBlockSize = maxBlockSize, onBytesWritten = onBytesWritten, isCancelled = isCancelled))
    zippedOut.closeArchiveEntry()
  }

  /**
   * Adds arbitrary files to a zip output stream.
   *
   * @param files files to be zipped.
   * @param zippedOut The `ZipArchiveOutputStream`.
   */
  def addFilesToZip(
    files: Seq[File],
    zippedOut: ZipArchiveOutputStream,
    onBytesWritten: OnBytesWritten = NoOp,
    maxBlockSize: Int = GCFriendlyBlockSize,
    isCancelled: () ⇒ Boolean = () ⇒ false
  ) = {
    files.foreach(file => {
      if (!isCancelled()) {
        // The entry name is the canonical path minus its first character, so "/data/run.csv"
        // becomes "data/run.csv". Cancellation is checked before each file, so later files are
        // skipped once it is set.
        addFileToZip(file, new ZipArchiveEntry(file.getCanonicalPath.tail),
          zippedOut, onBytesWritten, maxBlockSize, isCancelled)
      }
    })
  }

  /**
   * Adds arbitrary binary data to a zip output stream.
   * @param source Binary data
   * @param targetEntry `ZipArchiveEntry`
   */
  def addBytesToZip(source: Array[Byte], targetEntry: ZipArchiveEntry, zippedOut: ZipArchiveOutputStream) = {
    zippedOut.putArchiveEntry(targetEntry)
    zippedOut.write(source)
    zippedOut.closeArchiveEntry()
  }

  /**
   * GZip a given string and yield the resulting byte array
   *
   * @param str Any String that needs compressing
   * @return Seq[Byte] the compressed bytes
   */
  @throws[java.io.IOException]
  def gzipString(str: String, charset: Charset = StandardCharsets.UTF_8): Seq[Byte] = {
    val byteStream = new ByteArrayOutputStream()
    // Closing the gzip stream writes its trailer, so byteStream is read only after withCloseable
    // has closed it.
    withCloseable(new GZIPOutputStream(byteStream))(_ write str.getBytes(charset))
    byteStream.toByteArray
  }

  /**
   * Uncompress a given byte array representing a compressed string
   *
   * @param bytes Seq[Byte] A compressed byte array
   * @return String Uncompressed string
   */
  @throws[java.io.IOException]
  def unGzipToString(bytes: Seq[Byte], charset: Charset = StandardCharsets.UTF_8): String = {
    // The bytes must be gzip data holding text in this charset, as written by gzipString with the
    // same charset; otherwise this throws or decodes wrongly.
    withCloseable(new GZIPInputStream(new ByteArrayInputStream(bytes.toArray)))(zipInputStream =>
      scala.io.Source.fromInputStream(zipInputStream, charset.name()).mkString)
  }
}
