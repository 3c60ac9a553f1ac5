/*
 * Groups the time zone IDs known to Joda-Time by their leading region segment, keeping only a
 * fixed list of regions, and splits zone IDs into a region part and a readable place name with a
 * pair of regular expressions.
 */
package com.renvaro.controller.utils.datetime

import org.joda.time.format.ISODateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

import scala.collection.JavaConverters.asScalaSetConverter
import scala.collection.breakOut

trait BasicDateTimeSupport {

  val endOfEpoch: DateTime = new DateTime(-2000)
  val endOfEpochStr = ISODateTimeFormat.basicDateTimeNoMillis().print(endOfEpoch)

  def timezones: Map[String, Set[DateTimeZone]] = {
    val plainTimezones = DateTimeZone.getAvailableIDs.asScala
      .map {
        id => (continentById(id), DateTimeZone.forID(id))
    }

    val toBeShown = Seq("Africa", "America", "Antarctica", "Asia", "Australia", "Europe", "Pacific", "UTC")

    plainTimezones
      .filter { case (name, _) => toBeShown contains name }
      .groupBy(_._1 /*continent*/).mapValues(s => s.map(_._2)(breakOut))
  }

  /**
   * Cuts from the first slash to the end, so "America/Argentina/Buenos_Aires" gives "America", and
   * an ID without a slash such as "UTC" stays whole.
   */
  def continentById(timezoneId: String) = timezoneId.replaceAll("/.*$", "")
  /**
   * The greedy pattern removes everything up to the last slash, then underscores become spaces:
   * "America/New_York" gives "New York".
   */
  def timezoneById(timezoneId: String) = timezoneId.replaceAll("^.*/", "").replaceAll("_", " ")

}
