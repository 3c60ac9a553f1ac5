/*
 * Builds an ordered list of candidate device-info file names from a device's identifiers and lets
 * it act as an extractor over a list of files. The companion's apply produces the names from most
 * to least specific. unapply then returns the first file whose name equals one of them, checking
 * candidates in that order.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import java.io.File

import com.renvaro.controller.utils.regex._

import scala.collection.immutable.Seq

final class DeviceInfoFilePatterns(val patterns: Seq[String]) extends AnyVal {

  /**
   * Candidates are tried in list order, so the most specific name wins whatever the file order;
   * gives None for empty files or no match.
   */
  def unapply(files: Seq[File]): Option[File] = {
    val MatchInAlternativeFiles = new DeviceInfoFilePatterns.FileExtractor(files)
    patterns.collectFirst { case MatchInAlternativeFiles(foundFile) => foundFile }
  }
}

object DeviceInfoFilePatterns{
  private val DefaultExtension = ".xml"
  private val DefaultSeparator = "-"
  private val ValidPattern = "[a-zA-Z0-9.\\-_\\/]+".r

  class FileExtractor(files: Seq[File]) {
    /**
     * Compares only the bare file name, so any directory is ignored.
     */
    def unapply(pattern: String): Option[File] = files.find(_.getName == pattern.drop(1))//drop leading "/"
  }

  /**
   * Holds no patterns, so it never matches.
   */
  val empty = new DeviceInfoFilePatterns(Seq.empty)

  private[common] def apply(devInfo: DeviceInfo, baseName: String, separator: String = DefaultSeparator, extension: String = DefaultExtension): DeviceInfoFilePatterns ={
    // one pattern per prefix of the elements, longest first, ending with the bare base name
    def patterns(remainingElems: Seq[String]): Seq[String] ={
      if(remainingElems.isEmpty)
        Seq(s"/$baseName$extension")
      else
        (s"/$baseName$separator${remainingElems.mkString(separator)}$extension") +: patterns(remainingElems.init)
    }
    // With baseName "dev", this yields "/dev-a-b-c-d.xml", "/dev-a-b-c.xml", "/dev-a-b.xml",
    // "/dev-a.xml", "/dev.xml".
    val result = patterns(Seq(devInfo.componentIimDeviceId, devInfo.iimVersion, devInfo.swVersion, devInfo.hwVersion))

    // Throws IllegalArgumentException listing each offending name and its distinct rejected
    // characters.
    require(result
      .forall(candidate => ValidPattern.matches(candidate)),
      s"There are invalid characters in ${result.filterNot(candidate => ValidPattern.matches(candidate))
      .map(offender => s"$offender with invalid characters: ${offender.filterNot(candidate => ValidPattern.matches(candidate.toString)).distinct}")}")

    new DeviceInfoFilePatterns(result)
  }
}
