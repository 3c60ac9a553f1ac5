/*
 * Stores programs in an SQLite database through Slick, behind the ProgramPersistenceDao interface.
 * initialize must run first: it migrates or creates the database file and keeps the opened handle
 * that every later call uses. Each public method builds one action from precompiled queries and
 * runs it in its own transaction. As a result, multi-step work such as id reservation, fresh-name
 * generation and duplication reads and writes atomically. Name generation stays an unexecuted
 * action so duplicateProgram can compose it inside its own transaction.
 */
package com.renvaro.controller.persistence.programming

import java.io.File

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.programming.{ProgramPersistenceDaoComponent, ProgramMetadata, ProgrammingComponent}
import com.renvaro.controller.common.informationmodel.user.Modification
import com.renvaro.controller.persistence.{SlickDatabaseAccess, DatabaseMigrationComponent}
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy.Implicits.lockdown
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.utils.mutator.Transformer
import com.renvaro.controller.utils.text.GenerateFreshName
import org.joda.time.DateTime

import scala.collection.immutable.NumericRange

trait SlickProgramPersistenceDaoComponent extends ProgramPersistenceDaoComponent {
  this: SlickProgramPersistenceSchema
    with ProgrammingComponent
    with SQLiteSlickComponent
    with SlickDatabaseAccess
    with FatalErrorRaiseComponent
    with ActorSystemComponent
    with LoggingComponent
    with DatabaseMigrationComponent =>

  class SlickProgramPersistenceDao(databaseFile: File) extends ProgramPersistenceDao {
    import driver.api._

    /**
     * Compiled once per DAO so Slick reuses the generated SQL; the parameterized ones bind their
     * value on each call.
     */
    private[this] object CompiledQueries {
      val metaData = Compiled {
        programTableQuery.map(_.meta)
      }

      val name = Compiled { (id: Rep[Long]) =>
        programTableQuery.filter(_.id === id).map(_.name)
      }

      val programById = Compiled { (id: Rep[Long]) =>
        programTableQuery.filter(_.id === id)
      }

      val programExistsByName = Compiled { (name: Rep[String]) =>
        programTableQuery.filter(_.name === name).exists
      }

      val nextProgramId = Compiled {
        idTableQuery.map( _.programId )
      }

      val prefixedNameLike = Compiled { (likeStr: Rep[String]) =>
        for {
          p <- programTableQuery if p.name like likeStr
        } yield p.name
      }
    }

    /**
     * Null until initialize runs, so no query can succeed before then.
     */
    private[this] var openedDatabase : OpenedDatabase = _

    /**
     * Needed by the map and flatMap calls that chain DBIO steps in nextFreeIds,
     * generatedNameForPrefix and duplicateProgram.
     */
    private[this] implicit def executionContext = actorSystem.dispatcher

    def initialize(): Unit = {
      openedDatabase = migration.migrateOrInitialize(databaseFile).openedDatabase
    }

    /**
     * Option turns a never-initialized null into a no-op close.
     */
    override def close() = Option(openedDatabase).foreach(_.close())

    private[this] def executeInTransaction[T](action : driver.api.DBIO[T]): T =
      executeActionTransactionally(openedDatabase)(action)

    def programForId(id: Long) = {
      executeInTransaction {
        CompiledQueries.programById(id).result.headOption
      }
    }

    def doesProgramExist(name: String): Boolean = {
      executeInTransaction {
        CompiledQueries.programExistsByName(name).result
      }
    }

    def listOfPrograms: Seq[ProgramMetadata] = {
      executeInTransaction {
        CompiledQueries.metaData.result
      }
    }

    def insertProgram(prg: Program) : Unit = {
      executeInTransaction {
        programTableQuery += prg
      }
    }

    def removeProgram(id: Long): Unit = {
      executeInTransaction {
        CompiledQueries.programById(id).delete
      }
    }

    def renameProgram(id: Long, newName: String): Unit = {
      executeInTransaction {
        CompiledQueries.name(id).update(newName)
      }
    }

    /**
     * Replaces the whole stored row whose id equals the program's metadata id.
     */
    def updateProgram(prg: Program): Unit = {
      executeInTransaction {
        CompiledQueries.programById(prg.metadata.id).update(prg)
      }
    }

    // Reserves `amount` ids by advancing the stored counter.
    def nextFreeIds(amount: Int): NumericRange[Long] = {
      val query = CompiledQueries.nextProgramId
      // The read and write run in one transaction, so no other call can reserve the same ids in
      // between. Example: stored 10 and amount 3 returns 10, 11, 12 and stores 13; amount 0
      // returns an empty range and leaves 10.
      executeInTransaction {
        for {
          current <- query.result.head
          last = current + amount
          _ <- query.update(last)
        } yield current until last
      }
    }

    private[this] def generatedNameForPrefix(prefix: String): driver.api.DBIO[String] = {
      def getAllNamesWithPrefix(prefix: String): driver.api.DBIO[Seq[String]] = {
        val purgedPrefix = GenerateFreshName.removeAllTrailingSpaceAndNrInParens(prefix)
        // Appending % matches every stored name that starts with the purged prefix, while
        // GenerateFreshName still receives the unpurged prefix.
        CompiledQueries.prefixedNameLike(purgedPrefix + "%").result
      }

      for {
        names <- getAllNamesWithPrefix(prefix)
      } yield GenerateFreshName(prefix, names)
    }

    def generateName(prefix: String): String = {
      executeInTransaction {
        generatedNameForPrefix(prefix)
      }
    }

    def duplicateProgram(subjectId: SubjectId, sourceId: Long, targetId: Long,
                         transformerOpt: Option[Transformer[Program]]): Unit = {
      def newProgram(sourceProgram: Program, name: String) = {
        // The caller becomes both creator and last modifier, with one shared timestamp.
        val creator = Modification(subjectId, DateTime.now())
        sourceProgram.copy(
          metadata = sourceProgram.metadata.copy(id = targetId, name = name, created = creator, lastModified = creator)
        )
      }

      executeInTransaction {
        for {
          // A missing source id makes the Some pattern fail the action with
          // NoSuchElementException, rolling back before any insert.
          Some(sourceProgram) <- CompiledQueries.programById(sourceId).result.headOption
          name <- generatedNameForPrefix(sourceProgram.metadata.name)
          program = newProgram(sourceProgram, name)
          // The transformer, if given, sees the program after id, name and timestamps are set, so
          // it can still change them.
          singleInsertResult <- programTableQuery += transformerOpt.fold(program)( transformer => transformer(program) )
        } yield singleInsertResult
      }
    }
  }
}
