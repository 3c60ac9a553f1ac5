package com.renvaro.controller.persistence.implementation.slick

import java.io.File
import slick.dbio.{NoStream, Effect, DBIOAction}
import slick.jdbc.JdbcBackend.Database
import slick.jdbc.JdbcProfile

/**
 * Implementations supply the concrete profile.
 */
trait SlickComponent {
  val driver: JdbcProfile

  type OpenedDatabase = SlickComponent.OpenedDatabaseLike

  /**
   * Opens a new (empty) in-memory-only database.
   *
   * @return a OpenedDatabaseLike instance. You *should* call close on this instance when you are finished using the database
   */
  def openDatabaseInMemoryOnly(): OpenedDatabase

  /**
   * Opens the file as a database and creates a new temporary database attached to that database.
   *
   * This is useful if you want to work locally on a database without changing the file itself
   * but still support rollbacks across multiple tables
   *
   * @return a OpenedDatabaseLike instance. You *should* call close on this instance when you are finished using the database
   *         (You must commit changes to the attached file explicitly)
   */
  def openDatabaseInMemoryWithAttachedFile(file: File): OpenedDatabase

  /**
   * Opens the file itself, so changes go straight to disk.
   */
  def openDatabaseFileBased(file: File): OpenedDatabase

}

object SlickComponent {
  /**
   * Each instance owns what it opened; the caller must close it.
   */
  trait OpenedDatabaseLike {
    /**
     * Keeps the result, stream and effect types, so any non-streaming action can pass through
     * unchanged.
     */
    def realAction[R, S <: NoStream, E <: Effect](action: DBIOAction[R, S, E]): DBIOAction[R, S, E]

    def database: Database

    /**
     * Closes the database and/or file on disk which
     * are opened by this Instance.
     */
    def close()
  }
}
