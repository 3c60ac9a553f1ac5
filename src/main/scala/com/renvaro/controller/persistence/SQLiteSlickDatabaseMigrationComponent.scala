package com.renvaro.controller.persistence

import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import java.io.{IOException, File}
import java.sql.SQLException
import scala.collection._

import slick.SlickException

import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logger, Logging, LoggingComponent}

/**
 * Migrates or initializes a file based SQLite database accessed via Slick.
 * The migration object is provided via [[migration]]. */
trait SQLiteSlickDatabaseMigrationComponent extends DatabaseMigrationComponent {
  this: SQLiteSlickComponent with LoggingComponent with SQLiteVersionRecordDaoComponent with ActorSystemComponent with SlickDatabaseAccess with FatalErrorRaiseComponent =>
  val migration: SQLiteJDBCSlickDatabaseMigration

  protected[this] class SQLiteJDBCSlickDatabaseMigration(val settings: SQLiteDatabaseMigrationSettings, loggerSuffix: String)
    extends DatabaseMigration with Logging {
    protected[this] val logger: Logger = loggerFactory(s"DBMigration-$loggerSuffix")

    val databaseFile: File = settings.databaseFile

    /**
     * Migrate (up- or downgrade) or, if the database is empty, initialize it.
     * @param   databaseFile  the database file
     * @return  an opened database of the required version
     * @note    does `openDatabaseFileBased(databaseFile)` internally */
    override def migrateOrInitialize(databaseFile: File): MigrationResult = try {
      val targetVersion = settings.requiredVersion
      def initialize: MigrationResult = MigrationResult(
        openedDatabase          = initializeEmptyDb(databaseFile, targetVersion),
        newDatabaseInitialized  = true
      )
      // A missing path, a non-regular file or a zero-length file is treated as a brand-new
      // database.
      if (!databaseFile.exists() || !databaseFile.isFile || databaseFile.length() <= 0) {
        // New database
        initialize
      } else {
        // Existing database
        val openedDatabase = openDatabaseFileBased(databaseFile)

        val versionRecordDao = createVersionRecordDao(openedDatabase)
        import SlickDatabaseAccess.FatalErrorPolicy.Lockdown
        if (versionRecordDao.tableExists(Lockdown, actorSystem.dispatcher)) {
          // Database exists and is not fresh
          versionRecordDao.readVersion(Lockdown) match {
            case Some(ver) =>
              migrate(versionRecordDao, targetVersion, ver)
              MigrationResult(openedDatabase, newDatabaseInitialized = false)
            case None =>
              // No version exists in the database. Initialize it.
              openedDatabase.close()
              initialize
          }
        } else {
          // Database exists, but is empty. Initialize it.
          openedDatabase.close()
          initialize
        }
      }
    } catch {case ex @ (_: IOException | _: SQLException | _: SlickException | _: DatabaseMigrationException) =>
      throw raiseFatalError(s"Problem while migrating or initializing database file $databaseFile", ex)
    }

    /**
     * This method handles a possible migration of the database to a different version. This includes a downgrade.
     * @param targetVersion the expected version for this database */
    private[persistence] def migrate(versionRecordDao: VersionRecordDao, targetVersion: Version): Unit = {
      import SlickDatabaseAccess.FatalErrorPolicy.Lockdown
      // Unlike migrateOrInitialize, a missing version record here is an error, not a reason to
      // reinitialize.
      val currentVersion = versionRecordDao.readVersion(Lockdown).getOrElse(throw new DatabaseMigrationException("Can't migrate a database when I can't read its version."))
      migrate(versionRecordDao, targetVersion, currentVersion)
    }

    /**
     * This method handles a possible migration of the database to a different version. This includes a downgrade.
     * @param targetVersion the expected version for this database */
    private[this] def migrate(versionRecordDao: VersionRecordDao, targetVersion: Version, currentVersion: Version): Unit = {
      // Equal versions need no work, so the fallback branch below is unreachable.
      if (targetVersion == currentVersion) return
      val appropriateProcedures =
        // The key range is inclusive at both ends, so the current version's own entry is dropped:
        // the database already has it. An upgrade from 2 to 4 runs only the steps keyed 3 and 4.
        if (targetVersion > currentVersion) settings.upgradeProcedures.from(currentVersion).to(targetVersion) - currentVersion // upgrade
        else if (targetVersion < currentVersion) settings.downgradeProcedures.from(currentVersion).to(targetVersion) - currentVersion // downgrade
        else SortedMap.empty[Version, List[String]](Version.ordering) // Never called

      try {
        // A gap in the configured procedures is an error rather than a silent no-op, so the stored
        // version never claims a state it didn't reach.
        if (appropriateProcedures.isEmpty) {
          throw new DatabaseMigrationException("No suitable procedures to migrate " + currentVersion + " -> " + targetVersion)
        }
        import SlickDatabaseAccess.FatalErrorPolicy.Lockdown
        versionRecordDao.executeMigrationProcedures(currentVersion, appropriateProcedures)(Lockdown, logger)
      } catch {
        // The error thrown just above is caught here as well. Every failure is logged and
        // rewrapped, so callers only ever see DatabaseMigrationException.
        case ex @ (_: IOException | _: SQLException | _: SlickException | _: DatabaseMigrationException) =>
          logger.error("Error during database migration", ex)
          throw new DatabaseMigrationException("Error during database migration", ex)
      }
    }

    /**
     * Handles the initialization of an empty database to targetVersion. */
    private[persistence] def initializeEmptyDb(databaseFile: File, version: Version = settings.requiredVersion): OpenedDatabase = try {
      import SlickDatabaseAccess.FatalErrorPolicy.Implicits.rethrow
      logger.info(s"Starting database initialization to version $version ...")
      initDatabaseFile(databaseFile)
      val openedDatabase = openDatabaseFileBased(databaseFile)
      val versionRecordDao = createVersionRecordDao(openedDatabase)

      // The schema must exist before version zero can be written. This order can't change.
      versionRecordDao.createSchema
      versionRecordDao.setVersionZero
      // Starting from version zero, every upgrade step up to and including the required version is
      // applied.
      versionRecordDao.executeMigrationProcedures(Version.zero, settings.upgradeProcedures.to(version))(rethrow, implicitLogger)

      logger.info(s"Database initialization to version $version completed.")
      openedDatabase
    } catch {
      case ex @ (_: IOException | _: SQLException | _: SlickException | _: DatabaseMigrationException) =>
        logger.error("Could not initialize new database.", ex)
        throw raiseFatalError("Could not initialize new database.", ex)
    }

    private[this] def initDatabaseFile(databaseFile: File): Unit = {
      if (!databaseFile.getParentFile.exists() && !databaseFile.getParentFile.mkdirs()) throw new DatabaseMigrationException("Database directory can not be created!")
      if (databaseFile.isDirectory) throw new DatabaseMigrationException("Database file is a directory!")
      // Any existing file here is one already judged unusable, such as one with no version table
      // or no version record. It is discarded. If the delete fails, createNewFile returns false
      // and the check below throws.
      if (databaseFile.isFile) {
        logger.error(s"There is an old database of size ${databaseFile.length()} which seems to be corrupted which is deleted now.")
        databaseFile.delete()
      }
      if (!databaseFile.createNewFile()) throw new DatabaseMigrationException("Could not create database file!")
    }
  }

  /** factory for migration objects */
  object SQLiteJDBCSlickDatabaseMigration {
    def apply(settings: SQLiteDatabaseMigrationSettings, loggerSuffix: String) = new SQLiteJDBCSlickDatabaseMigration(settings, loggerSuffix)
  }
}
