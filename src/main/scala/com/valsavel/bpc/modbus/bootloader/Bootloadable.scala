/*
 * Loads a bootloadable text image and checks it against the SHA-256 hash recorded in its entry.
 * The companion's apply reads the stream once through a digest: first the header line (silicon id
 * and revision), then every row line, and builds a size summary per array id without keeping row
 * data. Only after that full pass is the digest compared with the expected hash. The resulting
 * Bootloadable keeps the header and sizes. openRowsReader reopens the stream and parses each row
 * lazily with parseRow, which checks the row's length and checksum.
 */
package com.valsavel.bpc.modbus.bootloader

import java.io.{BufferedReader, Closeable, IOException, InputStreamReader}
import java.security.{DigestInputStream, MessageDigest}

import com.renvaro.controller.utils.l10n.UsAscii
import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.security.MessageDigest.Algorithm
import com.renvaro.controller.utils.text.Implicits._
import com.renvaro.controller.utils.text.{HexByte, HexInt, HexUByte, HexUShort}
import com.renvaro.controller.utils.unsigned.{UByte, UShort}
import com.valsavel.bpc.modbus.bootloader.Bootloadable._
import org.apache.commons.codec.binary.Hex

import scala.annotation.tailrec
import scala.math.Ordering.Implicits._

private[bootloader] object Bootloadable {

  /**
   * The digest is taken only after readArrays has read to end of stream, so it covers the whole
   * file. The reader is closed in the finally block even when a format or checksum exception is
   * thrown.
   */
  def apply(entry: BootloadableEntry) = {
    val digest = MessageDigest.getInstance(Algorithm.Sha256)
    val inputStream = new DigestInputStream(entry.inputStreamFactory(), digest)
    val reader = new BufferedReader(new InputStreamReader(inputStream, UsAscii))
    try {
      val resourceUri = entry.resource.toString
      val header = readHeader(resourceUri, reader)
      val arrays = readArrays(resourceUri, reader)
      val calculated = inputStream.getMessageDigest.digest()
      val sha256Bytes = Hex.decodeHex(entry.sha256.toCharArray)
      val isChecksumOk = sha256Bytes sameElements calculated
      if (!isChecksumOk) {
        throw new BootloadableFileChecksumException(resourceUri, calculated.map(_.toHexAscii).mkString, entry.sha256)
      }
      new Bootloadable(entry, header, arrays)
    } finally {
      reader.close()
    }
  }

  /**
   * ~b + 1 is the negation modulo 256; for example 0x05 becomes 0xFB.
   */
  private[bootloader] def twosComplement(byte: Byte) = (~byte + 0x01).toByte

  /**
   * The Byte sum wraps modulo 256. For data 01 02 03 the sum is 0x06 and the checksum is 0xFA, so
   * all bytes plus the checksum add up to zero.
   */
  private[bootloader] def calculateChecksum(data: Array[Byte]): Byte = twosComplement(data.sum.toByte)

  private def parseRow(resourceUrl: String, line: String): Row = line match {
    // The row's checksum field must equal calculateChecksum over the array id, row id, length and
    // data bytes. The Row built here instead stores the checksum of the data bytes alone.
    case RowPattern(HexUByte(arrayId), HexUShort(rowId), HexUShort(dataLength), dataString, HexByte(rowChecksum)) =>
      if (dataString.length % 2 != 0 || !dataString.isHexString) {
        throw new BootloadableFormatException(resourceUrl, "Ascii data string " + dataString + " cannot be converted to a byte array.")
      }
      // the checksum covers every byte between the leading ':' and the trailing checksum byte
      val checksumDataString = line.substring(1, line.length - 2)
      if (checksumDataString.length % 2 != 0) {
        throw new BootloadableFormatException(resourceUrl, "Ascii line data " + checksumDataString + " cannot be converted to a byte array.")
      }
      val checksumData = Hex.decodeHex(checksumDataString.toCharArray)
      val data = Hex.decodeHex(dataString.toCharArray)
      val dataChecksum = calculateChecksum(data)
      val expectedChecksum = calculateChecksum(checksumData)
      // The declared length counts bytes, so 8 hex data characters must come with a length field
      // of 0004.
      if (dataLength.intValue != data.length) {
        throw new BootloadableFormatException(resourceUrl, "Inconsistent data length for row " + rowId + s" in array " + arrayId + s": expected $dataLength but got ${data.length}")
      }
      if (rowChecksum != expectedChecksum) {
        throw new RowChecksumException(resourceUrl, arrayId, rowId, expectedChecksum, rowChecksum)
      }
      Bootloadable.Row(arrayId, rowId, dataLength, data, dataChecksum)
    case _ =>
      throw new BootloadableFormatException(resourceUrl, "Row data does not conform to specification: " + line)
  }

  /**
   * A null from readLine at end of stream falls to the last case and becomes an IOException. A
   * line that does not match HeaderPattern is a format error.
   */
  private[this] def readHeader(resourceUri: String, reader: BufferedReader): Header =
    reader.readLine() match {
      case HeaderPattern(HexInt(siliconId), HexByte(siliconRev)) =>
        Header(siliconId, siliconRev)
      case Maybe(other) =>
        throw new BootloadableFormatException(resourceUri, s"Unexpected header data " + other)
      case _ =>
        throw new IOException(s"Unexpected EOF while reading header.")
    }

  /**
   * The caller owns this reader and must close it. close ignores IOException.
   */
  private[bootloader] class RowsReader(resourceUrl: String, private val reader: BufferedReader) extends Closeable {

    /**
     * Reading stops at the first null from readLine. Each line is parsed only when the iterator
     * reaches it, so a bad row throws from next().
     */
    val rowsIterator = Iterator.continually(Option(reader.readLine()))
      .takeWhile(_.nonEmpty)
      .flatMap(_.map(parseRow(resourceUrl, _)))

    override def close(): Unit = {
      try {
        reader.close()
      } catch {
        case e: IOException =>
      }
    }

  }

  /**
   * Rows are summed by their declared length only; checksums are not checked in this pass. For
   * array 0 with rows 0x0010 and then 0x000F, each 64 bytes long, the result is first 0x000F, last
   * 0x0010, dataLength 128.
   */
  @tailrec
  private[this] def readArrays(resourceUri: String, reader: BufferedReader, inc: Map[UByte, ArraySize] = Map.empty): Map[UByte, ArraySize] =
    reader.readLine() match {
      case Maybe(RowPattern(HexUByte(arrayId), HexUShort(rowId), HexUShort(dataLength), _, HexByte(_))) =>
        val newMap = inc.get(arrayId) match {
          case None => inc + (arrayId -> ArraySize(rowId, rowId, dataLength.intValue()))
          case Some(size) =>
            val newArraySize = size.copy(firstRowId = size.firstRowId.min(rowId),
              lastRowId = size.lastRowId.max(rowId),
              dataLength = size.dataLength + dataLength.intValue())
            inc.updated(arrayId, newArraySize)
        }
        readArrays(resourceUri, reader, newMap)
      case Maybe(other) =>
        throw new BootloadableFormatException(resourceUri, s"Unexpected row data " + other)
      case _ => inc
    }

  private[this] val hexChar = """\p{XDigit}"""

  private[this] def hexBytes(count: Int) = hexChar + "{" + count * 2 + "}"

  /**
   * Four bytes of silicon id, one byte of revision, then one more byte that is matched but not
   * captured.
   */
  private[this] val HeaderPattern =
    ("""^(""" + hexBytes(4) + """)(""" + hexBytes(1) + ")" + hexBytes(1) + """$""").r

  /**
   * The data group is lazy, but the end anchor makes it take everything except the last two hex
   * digits, which form the checksum. Data may be empty.
   */
  private[Bootloadable] val RowPattern =
    ("""^:(""" + hexBytes(1) + ")(" + hexBytes(2) + ")(" + hexBytes(2) + ")(" + hexChar + """*?)(""" + hexBytes(1) + ")" + """$""").r

  /**
   * Needed by min and max on UShort in readArrays.
   */
  implicit private[this] val uShortOrdering: Ordering[UShort] = Ordering.ordered[UShort]

  case class Row(arrayId: UByte, rowId: UShort, dataLength: UShort, data: Array[Byte], checksum: Byte) {

    /**
     * The last chunk may be shorter than the others; 10 bytes in chunks of 4 give 4, 4, 2.
     */
    def chunks(ofSize: Int) = {
      data.grouped(ofSize)
    }

    def hasValidDataLength = dataLength.intValue() == data.length

    def verifyChecksum(in: Byte): Boolean = checksum == in

    override def toString() = s"Row(arrayId=$arrayId, rowId=$rowId, dataLength=$dataLength, checksum=$checksum " +
      "data=" + data.map(_.toHexAscii).mkString(":") + ")"

  }

  case class Header(siliconId: Int, siliconRev: Byte)

  case class ArraySize(firstRowId: UShort, lastRowId: UShort, dataLength: Int)

}

private[bootloader] class Bootloadable private (val bootloadableEntry: BootloadableEntry,
                                                val header: Header,
                                                val arrays: Map[UByte, ArraySize]) {

  /**
   * The sum of the declared row lengths over all arrays.
   */
  val totalSize = arrays.values.map(_.dataLength).sum

  def inputStreamFactory = bootloadableEntry.inputStreamFactory

  def resourceUrl = bootloadableEntry.resource.toString

  /**
   * Each call opens a fresh stream, and its contents are not checked against the digest again.
   */
  def openRowsReader() = {
    val rowsReader = new BufferedReader(new InputStreamReader(inputStreamFactory(), UsAscii))
    rowsReader.readLine() // drop the first line as it contains the header
    new RowsReader(resourceUrl, rowsReader)
  }

}
