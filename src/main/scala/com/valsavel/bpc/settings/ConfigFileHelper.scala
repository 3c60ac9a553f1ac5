/*
 * Writes lines to a file one per line, or reads a file back as a list of lines, each through
 * IOUtils.withCloseable.
 */
package com.valsavel.bpc.settings

import java.io._

import com.renvaro.controller.utils.io.IOUtils

import scala.collection.JavaConverters._
import scala.util.Try

object ConfigFileHelper {

  def writeConfigFile(file: String, config: Seq[String]): Try[Unit] =
    Try {
      IOUtils.withCloseable(new PrintWriter(new File(file))) {
        writer => config.foreach(writer.println)
      }
    }

  /**
   * Unlike writeConfigFile, errors here are thrown, not wrapped in a Try.
   */
  def readConfig(file: String): List[String] = {
    IOUtils.withCloseable(new BufferedReader(new FileReader(file))) {
      reader => reader.lines().iterator().asScala.toList
    }
  }
}
