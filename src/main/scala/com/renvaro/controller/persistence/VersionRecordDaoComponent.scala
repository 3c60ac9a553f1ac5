/*
 * Declares the data-access contract for a stored schema version, for a component that must be
 * mixed with SlickComponent. The contract covers creating the table, checking it exists, reading
 * or resetting the version, and running string procedures keyed by version. Implementations fix
 * the concrete VersionRecordDao type and build it from an OpenedDatabase.
 */
package com.renvaro.controller.persistence

import scala.collection.SortedMap
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.utils.logging.Logger
import scala.concurrent.ExecutionContext

trait VersionRecordDaoComponent {
  this: SlickComponent =>

  protected[this] type VersionRecordDao <: VersionRecordDaoLike

  protected[this] trait VersionRecordDaoLike {
    def createSchema () (implicit fatalErrorPolicy: FatalErrorPolicy): Unit

    def tableExists (implicit fatalErrorPolicy: FatalErrorPolicy, executionContext: ExecutionContext): Boolean

    def readVersion (implicit fatalErrorPolicy: FatalErrorPolicy): Option[Version]
    def setVersionZero () (implicit fatalErrorPolicy: FatalErrorPolicy)

    /**
     * The SortedMap orders its keys with Version.ordering, so 0.9.0 comes before 0.10.0 because
     * each part compares as an integer, not as text.
     */
    def executeMigrationProcedures (procedures: SortedMap[Version, List[String]]): Unit
    def executeMigrationProcedures (fromVersion: Version, procedures: SortedMap[Version, List[String]])(implicit fatalErrorPolicy: FatalErrorPolicy, logger: Logger): Unit
  }

  protected[this] def createVersionRecordDao (openedDatabase: OpenedDatabase): VersionRecordDao
}
