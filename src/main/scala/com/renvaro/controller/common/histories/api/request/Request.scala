/*
 * Defines the serializable message protocol for a history service: a stop signal, queries that
 * carry a time resolution, and commands that export histories into files. Export requests combine
 * a validated time-and-path filter with a configuration that names and orders paths. The
 * exporter's reply wraps a function returning ExportProgress, where isCompleted separates
 * BatchDone from the Completed cases, all batches done or error.
 */
package com.renvaro.controller.common.histories.api.request

// Request messages

import java.io.File

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.progress.Progress.ProcessedUnitCounter
import com.renvaro.controller.utils.types.{ADT, ProperSerializable}
import org.joda.time.{DateTime, Duration}

import scala.math.Ordering.Implicits._
import scala.util.Try

sealed trait Request extends ProperSerializable

case object Stop extends Request

/** Kind of request */
sealed trait CommandOrQuery extends Request

sealed trait Query extends CommandOrQuery {
  def resolution: Duration
}

object Query {
  type Paths = Set[CanonicalPath]
}

case class ExportFilter(pathsFilter: Option[Query.Paths], from: DateTime, until: DateTime) {
  // None means no path filter, while Some must hold at least one path, so Some(Set.empty) throws
  // IllegalArgumentException.
  require(pathsFilter.isEmpty || pathsFilter.get.nonEmpty, "Some(Set.empty) is not allowed for pathsFilter")
  // Equal from and until is allowed, and only until before from throws.
  require(!until.isBefore(from), "from > until is not allowed for pathsFilter")

  override def toString = s"ExportFilter([$from, $until], ${pathsFilter.fold("NoPathFilter")(_.mkString(", "))})"
}

object ExportFilter{
  /**
   * The end of the window is fixed when this is called, so it does not move forward later.
   */
  def untilNow(pathsFilter: Option[Query.Paths], from: DateTime) = ExportFilter(pathsFilter, from, DateTime.now)
}

case class HistoryQuery(paths: Query.Paths, from: DateTime, until: DateTime = DateTime.now(), resolution: Duration = Duration.ZERO) extends Query {
  override def toString = s"HistoryQuery([$from, $until], $resolution, ${paths.mkString(", ")})"
}

/**
 * By default the query runs from the epoch (new DateTime(0)) to now and takes at most 100 samples.
 */
case class SamplesQuery(from: DateTime = new DateTime(0), until: DateTime = DateTime.now(), pathsOpt: Option[Query.Paths], take: Option[Int] = Some(100), resolution: Duration = Duration.ZERO) extends Query
case class CountSamples(queryOpt: Option[HistoryQuery]) extends Query {
  /**
   * Without a wrapped query, the resolution falls back to Duration.ZERO.
   */
  def resolution = queryOpt.map(_.resolution).getOrElse(Duration.ZERO)
}

sealed trait Command extends CommandOrQuery
case class ExportHistories(filter: HistoryQuery, exportInto: File) extends Command {
  def resolution = filter.resolution
}

case class CancelExport(toBeCanceled: ExportHistories) extends Command

case class CreateExporter(filter: ExportFilter, exportInto: File, configuration: ExportConfiguration) extends Command
trait ExportConfiguration extends ADT {
  def nameForPath(path: CanonicalPath): String
  def pathOrdering: Ordering[CanonicalPath]
  /**
   * This is final, so implementations change only pathOrdering, and sorting in scope of a
   * configuration picks it up implicitly.
   */
  final implicit def implicitPathOrdering: Ordering[CanonicalPath] = pathOrdering
}
sealed trait CommonExportConfiguration extends ExportConfiguration
case object DefaultExportConfiguration extends CommonExportConfiguration {
  def nameForPath(path: CanonicalPath): String = path.toString
  /**
   * Paths compare lexicographically by element strings through the Ordering.Implicits import:
   * ("a","b") sorts before ("a","c"), and ("a") sorts before ("a","b").
   */
  val pathOrdering = Ordering.by{path: CanonicalPath => path.elements.map(_.toString)}
}

case class ExportBatches(header: Seq[String], batchQueries: Iterator[String], batchLength: Int)

sealed trait ExportProgress extends ADT{
  def processedUnits: ProcessedUnitCounter
  def overallUnits: ProcessedUnitCounter
  def isCompleted: Boolean
}
object ExportProgress{
  final case class BatchDone(processedUnits: ProcessedUnitCounter, overallUnits: ProcessedUnitCounter) extends ExportProgress {
    final def isCompleted = false
  }
  sealed trait Completed extends ExportProgress {
    final def isCompleted = true
  }
  final case class AllBatchesDone(processedUnits: ProcessedUnitCounter) extends Completed {
    /**
     * A successful finish means every unit was processed, so overall equals processed.
     */
    def overallUnits = processedUnits
  }
  final case class Error(processedUnits: ProcessedUnitCounter, overallUnits: ProcessedUnitCounter) extends Completed
}
case class CreateExporterResponse(nextBatchTry: Try[() => ExportProgress])
