/*
 * Reads the bootloader manifest from the classpath and turns each non-blank line into a
 * BootloadableEntry of PSoC id, version, resource URL and checksum. A malformed line aborts the
 * whole read. A line whose resource cannot be found is dropped.
 */
package com.valsavel.bpc.modbus.bootloader

import java.io.{BufferedReader, IOException, InputStreamReader}

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.text.HexByte
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.modbus.bootloader.ModbusHeader.PSoC.Id

private[bootloader] object BootloadableUtils {

  private[this] val ManifestUri = "/BootloaderManifest"

  // manifest line: psoc id (hex);version;resource uri;sha256
  private[this] val BootloadableEntryPattern = "(.*?);(.*?);(.*?);(.*)".r

  /**
   * The manifest is reread on each call, and duplicate entries collapse into one in the set.
   */
  def availableBootloadables: Set[BootloadableEntry] = {
    val manifest = getClass.getResourceAsStream(ManifestUri)
    val reader = new BufferedReader(new InputStreamReader(manifest))
    try {
      val entries =
        Iterator.continually(reader.readLine())
          .takeWhile(Maybe(_).nonEmpty)
          .flatMap {
          case "" => None
          // The lazy groups split on the first three semicolons, so the last field keeps any later
          // ones: "1A;v;/a;x;y" gives sha256 "x;y".
          case BootloadableEntryPattern(HexByte(psocId), ShortVersion.FromString(version), uri, sha256) =>
            Option(getClass.getResource(uri))
              .map(resource => BootloadableEntry(Id(psocId), version, resource, sha256))
          case line => throw new IOException("Unexpected manifest line: " + line)
        }.toSeq
      // toSet consumes the lazy iterator, so every line is read before finally closes the reader.
      entries.toSet
    } finally {
      reader.close()
    }
  }

}
