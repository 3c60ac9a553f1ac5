/*
 * Checks that samples saved through the Slick history DAO can be loaded back and exported to CSV
 * by the SQLite exporter. Each test runs inside withSamples. It builds an Assembly on a new
 * temporary database file, opens the DAO through the migration, saves three temperature samples
 * and passes the DAO, the file and the actor system to the test body. The actor system is
 * terminated after the body has run, whether it passed or threw.
 */
package com.renvaro.controller.persistence.history

import java.io.File
import java.nio.file.Files

import akka.actor.ActorSystem
import com.renvaro.controller.common.export.service.SqliteExporter
import com.renvaro.controller.common.histories.api.request.{ExportBatches, ExportFilter, ExportProgress, SamplesQuery}
import com.renvaro.controller.common.histories.service.{DefaultGenerations, DefaultHistoryServiceSettingsV2, SampleHolder, SampledValues}
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent
import com.renvaro.controller.common.informationmodel.variables.{DefaultValueTypeRegistryComponent, ValueType, VariableValue}
import com.renvaro.controller.persistence.SQLiteDatabaseMigrationSettings
import com.renvaro.controller.utils.akka.AkkaLoggingComponent
import com.renvaro.controller.utils.debug.DefaultRuntimeDebugComponent
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.NopLoggerFactory
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

/** Samples stored by the history DAO in a database file created from the configured schema, then queried. */
class HistoryPersistenceTest {

  /**
   * Mixes the history DAO and migration components with test logging, debugging and registries.
   * Only historyMigrationSettings differs from the inherited settings: it redirects the migration
   * to the given file, so each Assembly works on its own database.
   */
  private class Assembly(val actorSystem: ActorSystem, file: File)
    extends SlickHistoryServiceDaoComponent with SQLiteJDBCSlickHistoryDatabaseMigrationComponent with ThrowingFatalErrorRaiseComponent
      with DefaultRuntimeDebugComponent with AkkaLoggingComponent with ControllerSymbolListRegistryComponent
      with DefaultValueTypeRegistryComponent {
    lazy val symbolListRegistry = new ControllerSymbolListRegistry
    lazy val valueTypeRegistry = new DefaultValueTypeRegistry
    protected[this] lazy val logger = loggerFactory("HistoryTest")
    protected lazy val runtimeDebugger = createRuntimeDebugger("HistoryTest")
    lazy val historyServiceSettingsV2 = DefaultHistoryServiceSettingsV2(actorSystem.settings.config)
    override protected def historyMigrationSettings: SQLiteDatabaseMigrationSettings = super.historyMigrationSettings.withDatabaseFile(file)
    /**
     * Migrates or initializes the database file before the DAO is built on the opened database,
     * with as many generations as the settings list lifetime generations.
     */
    def open(): SlickHistoryServiceDao = createHistoryServiceDao(migration.migrateOrInitialize(databaseFile).openedDatabase,
      new DefaultGenerations(historyServiceSettingsV2.lifeTimeGenerations.size))
  }

  private val temperature = Path("unit/temperature").canonicalized
  /**
   * Set one minute back so that samples at 0, 10 and 20 s lie inside the one-minute windows the
   * tests query. Milliseconds are zeroed, so the first sample's timestamp is a whole second, which
   * the first test compares by getMillis.
   */
  private val start = DateTime.now(DateTimeZone.UTC).minusMinutes(1).withMillisOfSecond(0)

  /** A DAO on a new file holding three samples of one track, 10 s apart. */
  private def withSamples(test: (Assembly#SlickHistoryServiceDao, File, ActorSystem) => Unit): Unit = {
    // Created for each call and terminated in the finally block, so no test reuses another's
    // system.
    val system = ActorSystem("HistoryPersistenceTest")
    try {
      val file = new File(Files.createTempDirectory("history").toFile, "history.db")
      val dao = new Assembly(system, file).open()
      // The local cache is set up and temperature is declared as a Double column before any sample
      // is saved.
      dao.initializeLocalCache()
      dao.createInitialColumns(Map(temperature -> ValueType.DoubleValueType))
      // Saves 20.5, 21.5 and 22.5 at start, start + 10 s and start + 20 s, each marked
      // continuously good.
      for (i <- 0 until 3)
        dao.saveSamples(SampledValues(start.plusSeconds(10 * i),
          Map(temperature -> SampleHolder(VariableValue(20.5 + i)(ValueType.DoubleValueType, UnknownSubjectId), wasContinuouslyGood = true))))
      test(dao, file, system)
    } finally system.terminate()
  }

  @Test def sampledValuesAreStoredAndQueried(): Unit = withSamples { (dao, _, _) =>

      // Three samples lie in the window and the limit is ten, so all come back in time order and
      // the result is not marked incomplete.
      val samples = dao.loadSamples(SamplesQuery(start, start.plusMinutes(1), Some(Set(temperature)), take = Some(10)))
      assertEquals(Seq(20.5, 21.5, 22.5), samples.values.map(_.values(temperature).value))
      assertEquals(start.getMillis, samples.values.head.timestamp.getMillis)
      assertFalse(samples.incomplete)
      // A resolution of one sampling interval (10 s) still serves every sample.
      val atInterval = dao.loadSamples(SamplesQuery(start, start.plusMinutes(1), Some(Set(temperature)), take = Some(10),
        resolution = org.joda.time.Duration.standardSeconds(10)))
      assertEquals(3, atInterval.values.size)
  }

  @Test def samplesAreExportedToCsvBySqlite3(): Unit = withSamples { (dao, file, system) =>
    // No track filter, so the batches cover every track in the window. Columns are ordered by the
    // path's string, and every column is titled Temperature.
    val batches = dao.samplesExportBatchGenerator(ExportFilter(None, start, start.plusMinutes(1)), Ordering.by(_.toString), _ => "Temperature")
    val csv = new File(file.getParentFile, "histories.csv")
    val exporter = new SqliteExporter(file, csv, batches, system.dispatcher, system.scheduler, NopLoggerFactory("csv"),
      SqliteExporter.Sqlite.Name, org.joda.time.Duration.ZERO)
    // Pulls batches until the progress reports completion; a zero delay keeps the loop from
    // waiting between batches.
    var progress: ExportProgress = exporter.nextBatch()
    while (!progress.isCompleted) progress = exporter.nextBatch()

    assertTrue(progress.isInstanceOf[ExportProgress.AllBatchesDone])
    // The header has the two timestamp columns and then the track title. The last field of each
    // data line is the sample value, one line per saved sample.
    val lines = scala.io.Source.fromFile(csv).getLines().toList
    assertEquals("Timestamp (UTC),Timestamp (Local),Temperature", lines.head)
    assertEquals(Seq("20.5", "21.5", "22.5"), lines.tail.map(_.split(",").last))
  }

  @Test def exportsWithoutMatchingSamplesHoldOnlyTheHeader(): Unit = withSamples { (dao, file, system) =>
    // Runs a single nextBatch and reads the file back. That is enough only for batch sources that
    // complete on their first call, as both cases below do.
    def export(batches: ExportBatches, name: String) = {
      val csv = new File(file.getParentFile, name)
      val exporter = new SqliteExporter(file, csv, batches, system.dispatcher, system.scheduler, NopLoggerFactory("csv"),
        SqliteExporter.Sqlite.Name, org.joda.time.Duration.ZERO)
      (exporter.nextBatch(), scala.io.Source.fromFile(csv).getLines().toList)
    }
    val header = "Timestamp (UTC),Timestamp (Local),Temperature"
    // A filter ending before the first sample still runs one query, for its single timestamp.
    val early = dao.samplesExportBatchGenerator(ExportFilter(None, start.minusDays(2), start.minusDays(1)), Ordering.by(_.toString), _ => "Temperature")
    // The count of 1 is the single query run for the early filter; it found no rows, so the file
    // holds the header alone.
    assertEquals((ExportProgress.AllBatchesDone(1), List(header)), export(early, "early.csv"))
    // Hand-built batches with an empty iterator and a count of zero complete at once with
    // AllBatchesDone(0) and write only the given header.
    assertEquals((ExportProgress.AllBatchesDone(0), List(header)), export(ExportBatches(Seq(header), Iterator.empty, 0), "none.csv"))
  }
}
