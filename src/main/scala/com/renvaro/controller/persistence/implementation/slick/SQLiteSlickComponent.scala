package com.renvaro.controller.persistence.implementation.slick

import org.sqlite.{SQLiteConfig, JDBC}
import slick.util.AsyncExecutor

object SQLiteSlickComponent {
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
