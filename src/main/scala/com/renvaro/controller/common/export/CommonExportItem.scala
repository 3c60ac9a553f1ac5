/*
 * Describes the kinds of export request as a sealed family of case classes: a dump from a path, an
 * event query, histories over a time window, and plain text lines or lists of them. Each renders
 * as toString through the derived Show instance, except the dump, which hides its key.
 */
package com.renvaro.controller.common.export

import com.renvaro.controller.common.export.api._
import com.renvaro.controller.common.informationmodel.events.EventQuery
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.utils.debug.Show
import org.joda.time.{Duration, DateTime}

import scala.collection.immutable.Iterable

sealed trait CommonExportItem extends ExportItem{
  // Rendered through the generically derived Show instance
  override def toString(): String = Show.Ops[CommonExportItem](this).show
}

case class DumpExportItem(startPath: Path, armoredPublicKeyOpt: Option[String]) extends CommonExportItem{
  // Only tells whether a key is present, never the key itself
  override def toString(): String = s"DumpExportItem(startPath=$startPath, ${armoredPublicKeyOpt.fold("NoPGPKey")(_ => "SomePGPKey")})"
}

case class EventsExportItem(query: EventQuery) extends CommonExportItem

/**
 * Defaults span from the epoch until construction time, since DateTime.now() runs on each
 * construction, with zero resolution; pathsOpt has no default and must always be given.
 */
case class HistoriesExportItem(from: DateTime = new DateTime(0l), until: DateTime = DateTime.now(), resolution : Duration = Duration.ZERO, pathsOpt: Option[Set[CanonicalPath]]) extends CommonExportItem

case class PlainTextExportItem(content: Iterable[String], suffixOpt: Option[String]) extends CommonExportItem

case class PlainTextListExportItem(items: Iterable[PlainTextExportItem]) extends CommonExportItem
