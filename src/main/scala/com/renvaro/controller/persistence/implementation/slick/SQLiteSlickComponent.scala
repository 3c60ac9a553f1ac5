package com.renvaro.controller.persistence.implementation.slick

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.sqlite.{SQLiteConfig, JDBC}
import slick.dbio.{DBIOAction, Effect, NoStream}
import slick.jdbc.JdbcBackend.Database
import slick.util.AsyncExecutor
import SlickComponent.OpenedDatabaseLike

/**
 * The SQLite implementation of SlickComponent: each opened database has its own single-threaded executor.
 */
trait SQLiteSlickComponent extends SlickComponent {
  import SQLiteSlickComponent._

  /** Lazy, so the traits initialized before this one in a component can already use it. */
  lazy val driver = slick.jdbc.SQLiteProfile

  override def openDatabaseFileBased(file: File): OpenedDatabase =
    new SQLiteOpenedDatabase(Database.forDriver(jdbcDriver, jdbcDriverPrefix + file.getPath, prop = sqliteConfig.toProperties, executor = createExecutor()))

  override def openDatabaseInMemoryOnly(): OpenedDatabase = new SQLiteOpenedDatabase(openInMemory())

  override def openDatabaseInMemoryWithAttachedFile(file: File): OpenedDatabase = new SQLiteOpenedDatabase(openInMemory()) {
    import driver.api.actionBasedSQLInterpolation
    override def realAction[R, S <: NoStream, E <: Effect](action: DBIOAction[R, S, E]): DBIOAction[R, S, E] =
      sqlu"ATTACH DATABASE ${file.getPath} AS #$AttachedSchema".andThen(action)
        .andFinally(sqlu"DETACH DATABASE #$AttachedSchema").withPinnedSession
  }

  /** Every connection to the named shared-cache memory database sees the same data; the kept-alive connection holds it open. */
  private[this] def openInMemory(): Database = Database.forURL(
    s"${jdbcDriverPrefix}file:inmemory${inMemoryCounter.incrementAndGet()}?mode=memory&cache=shared",
    prop = sqliteConfig.toProperties, driver = classOf[JDBC].getName, executor = createExecutor(), keepAliveConnection = true)

  private[slick] class SQLiteOpenedDatabase(val database: Database) extends OpenedDatabaseLike {
    override def realAction[R, S <: NoStream, E <: Effect](action: DBIOAction[R, S, E]): DBIOAction[R, S, E] = action

    override def close(): Unit = database.close()
  }
}

object SQLiteSlickComponent {
  /** The schema name under which openDatabaseInMemoryWithAttachedFile attaches its file. */
  val AttachedSchema = "attached"
  private val inMemoryCounter = new AtomicLong()
  val jdbcDriverPrefix = "jdbc:sqlite:"
  val jdbcDriver = new JDBC()
  /**
   * One thread runs actions one at a time, and at most 1000 may wait in the queue.
   */
  def createExecutor(): AsyncExecutor = {
    AsyncExecutor(this.getClass.getName, numThreads = 1, queueSize = 1000)
  }

  val sqliteConfig = {
    def setBusyTimeout(milliseconds: Int)(implicit c: SQLiteConfig) = {
      c.setPragma(org.sqlite.SQLiteConfig.Pragma.BUSY_TIMEOUT, milliseconds.toString)
    }
    implicit val c = new SQLiteConfig()
    c.enforceForeignKeys(true)
    // Waits up to 10000 ms (10 s) for a lock before a busy error.
    setBusyTimeout(10000)
    c.setJournalMode(org.sqlite.SQLiteConfig.JournalMode.WAL)
    c
  }
}
