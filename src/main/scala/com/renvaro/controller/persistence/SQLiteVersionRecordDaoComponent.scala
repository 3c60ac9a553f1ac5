/*
 * Records the schema version as rows of a VERSION_RECORD table through Slick over SQLite, and
 * applies migrations one version at a time. A factory binds each DAO to one opened database, and
 * every operation runs through executeAction or executeActionTransactionally. Migrations walk a
 * SortedMap in ascending version order. Each step deletes the stored version, runs that step's SQL
 * statements, then inserts the new version, all in one transaction with foreign keys disabled.
 */
package com.renvaro.controller.persistence

import com.renvaro.controller.persistence.SlickDatabaseAccess._
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.logging.{ Logger, LoggingComponent }

import scala.collection.SortedMap
import scala.concurrent.ExecutionContext

import slick.jdbc.meta.MTable
import slick.lifted.ProvenShape

// data access object for schema version handling
trait SQLiteVersionRecordDaoComponent extends VersionRecordDaoComponent { self: LoggingComponent with SQLiteSlickComponent with SlickDatabaseAccess =>
  import driver.api._

  override protected[this] final def createVersionRecordDao(openedDatabase: OpenedDatabase): VersionRecordDao = new VersionRecordDao(openedDatabase)

  protected[this] class VersionRecordDao(openedDatabase: OpenedDatabase) extends VersionRecordDaoLike {

    // database representation of version table
    private[persistence] case class VersionRecord(tag: Tag) extends Table[Version](tag, "VERSION_RECORD") {
      def major = column[Int]("major")
      def minor = column[Int]("minor")
      def patch = column[Int]("patch")
      /**
       * Reads map the three int columns into a Version, and writes split a Version back into them
       * through Version.unapply.
       */
      def * : ProvenShape[Version] = (major, minor, patch) <> (((major: Int, minor: Int, patch: Int) => Version(major, minor, patch)).tupled, Version.unapply)
    }

    private[this] val versionRecord = TableQuery(VersionRecord(_))
    /**
     * The whole-table query is compiled once and reused for reading, deleting and inserting.
     */
    private[this] val queryVersionCompiled = Compiled(versionRecord)

    override def createSchema()(implicit fatalErrorPolicy: FatalErrorPolicy): Unit = {
      executeActionTransactionally(openedDatabase, versionRecord.schema.create)
    }

    override def tableExists(implicit fatalErrorPolicy: FatalErrorPolicy, executionContext: ExecutionContext): Boolean = {
      // Yields true when the JDBC metadata lists at least one table with this table's name.
      executeAction(openedDatabase, MTable.getTables(versionRecord.baseTableRow.tableName).map(_.nonEmpty))
    }

    override def readVersion(implicit fatalErrorPolicy: FatalErrorPolicy): Option[Version] = {
      // Returns None on an empty table; if several rows exist, only the first one returned is
      // used.
      executeAction(openedDatabase, queryVersionCompiled.result.headOption)
    }

    override def setVersionZero()(implicit fatalErrorPolicy: FatalErrorPolicy): Unit = {
      // Deleting before inserting leaves Version.zero as the only row.
      executeActionTransactionally(openedDatabase, queryVersionCompiled.delete andThen (queryVersionCompiled += Version.zero))
    }

    override def executeMigrationProcedures(fromVersion: Version, procedures: SortedMap[Version, List[String]])(implicit fatalErrorPolicy: FatalErrorPolicy, logger: Logger) = {
      @scala.annotation.tailrec
      def rec(currentVersion: Version, procs: SortedMap[Version, List[String]]): Unit = {
        // From 1.0.0 with {1.1.0 -> [a, b], 2.0.0 -> [c]}, one transaction runs a and b and stores
        // 1.1.0, then the recursion runs c and stores 2.0.0; an empty map ends it.
        if (procs.nonEmpty) {
          val upgradeActions: List[DBIO[Boolean]] = procs.head._2.map { (upgradeStatement: String) =>
            SimpleDBIO[Boolean] { jdbcActionContext =>
              val statement = jdbcActionContext.connection.prepareStatement(upgradeStatement)
              // The statement is closed even if execute throws.
              try statement.execute() finally statement.close()
            }
          }
          val action =
            // The old version is removed before the upgrade statements and the new one is inserted
            // after them, so the version changes only if every statement succeeds.
            queryVersionCompiled.delete
              .andThen(DBIO.sequence(upgradeActions))
              .andThen(queryVersionCompiled += procs.head._1)

          logger.info(s"Starting incremental database migration from version $currentVersion to ${ procs.head._1 } ...")
          executeAction(openedDatabase, withForeignKeysDisabled(action.transactionally))
          logger.info(s"Incremental database migration from version $currentVersion to ${ procs.head._1 } completed.")
          rec(procs.head._1, procs.tail)
        }
      }

      rec(fromVersion, procedures)
    }

    /**
     * Performs the same per-version steps in ascending key order, without logging.
     */
    override def executeMigrationProcedures(procedures: SortedMap[Version, List[String]]): Unit = {
      procedures.foreach { procedureTuple =>
        val upgradeActions: List[DBIO[Boolean]] = procedureTuple._2.map { (upgradeStatement: String) =>
          SimpleDBIO[Boolean] { jdbcActionContext =>
            val statement = jdbcActionContext.connection.prepareStatement(upgradeStatement)
            try statement.execute() finally statement.close()
          }
        }

        val action =
          queryVersionCompiled.delete
            .andThen(DBIO.sequence(upgradeActions))
            .andThen(queryVersionCompiled += procedureTuple._1)

        executeAction(openedDatabase)(withForeignKeysDisabled(action.transactionally))
      }
    }
  }
}
