/*
 * Exercises the Slick program DAO against a SQLite file: id allocation, insert, listing, lookup by
 * id and by name, duplication and removal. Programs wires the DAO with a fake programming
 * component, JSON serialization of parameter sequences, a migration and a database on the given
 * file. It also supplies a stub information model that answers every Browse with a writeable
 * Double variable. The single test runs these steps in order on one database, closes the DAO and
 * terminates the actor system in any case.
 */
package com.renvaro.controller.persistence.programming

import java.io.File
import java.nio.file.Files
import java.util.Locale

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.config.TestInformationmodelConfigByActorSystemComponent
import com.renvaro.controller.common.informationmodel.programming.{FiniteProgramDuration, ProgramMetadata}
import com.renvaro.controller.common.informationmodel.programming.fakedevice.FakeProgrammingComponent
import com.renvaro.controller.common.informationmodel.programming.parametersequence.RepeatMode
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.user.Modification
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, VariableInfo}
import com.renvaro.controller.common.informationmodel.variables.{DefaultValueTypeRegistryComponent, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.persistence._
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.servicebinding.spray.json.AnyValueTypeJsonProtocolComponent
import com.renvaro.controller.servicebinding.spray.json.programming.ParameterSequenceSerializationComponent
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.text.ResourceKey
import org.joda.time.{DateTime, Duration}
import org.junit.Assert._
import org.junit.Test

import scala.reflect.ClassTag

/** Parameter-sequence programs stored in and read back from the program database. */
class ProgramPersistenceTest {

  private class Programs(val actorSystem: ActorSystem, file: File) extends FakeProgrammingComponent
    with ParameterSequenceSerializationComponent with AnyValueTypeJsonProtocolComponent
    with SlickProgramPersistenceDaoComponent with SlickProgramPersistenceSchema
    with SQLiteSlickDatabaseMigrationComponent with SQLiteVersionRecordDaoComponent with SlickDatabaseAccess with SQLiteSlickComponent
    with InformationModelComponent with ItemLocalizationComponent with TestInformationmodelConfigByActorSystemComponent
    with DefaultValueTypeRegistryComponent with ControllerSymbolListRegistryComponent
    with ThrowingFatalErrorRaiseComponent with ActorSystemComponent with AkkaLoggingComponent with Logging {
    lazy val valueTypeRegistry = new DefaultValueTypeRegistry
    lazy val symbolListRegistry = new ControllerSymbolListRegistry
    /** Every parameter set point browses as a Double variable. */
    lazy val informationModelRoot: ActorRef = actorSystem.actorOf(Props(new Actor {
      // Matches only Browse; any other message is left unhandled.
      def receive: Receive = { case AddressedV2(path, _, Browse) => sender() ! BrowseResponse(path,
        VariableInfo(VariableMetadata[Double](description = "set point", writeable = true), VariableValue(0.0)(ValueType.DoubleValueType, UnknownSubjectId))) }
    }))
    protected[this] def unitPath = Path("Unit")
    /**
     * Localization always answers the given default and reports no localizations, and localize and
     * localizeSync return the key or nothing, so names stay untranslated.
     */
    implicit val localization: ItemLocalization = new ItemLocalization {
      def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale) = default
      def hasLocalization(key: ResourceKey) = false
    }
    def localize(key: String)(implicit locale: Locale) = scala.concurrent.Future.successful(key)
    def localizeSync(key: String, parameter: Seq[Any])(implicit locale: Locale) = None
    /**
     * Supplies the runtime class of Instructions that the mixed-in components require implicitly.
     */
    implicit val instructionsClassTag: ClassTag[Instructions] = ClassTag(classOf[Instructions])
    protected[this] lazy val logger = loggerFactory("ProgramsTest")
    /**
     * Migration settings come from the ProgramPersistenceDatabase section of the configuration,
     * redirected to the test file, under the name Programs.
     */
    lazy val migration = SQLiteJDBCSlickDatabaseMigration(SQLiteDatabaseMigrationSettings(
      actorSystem.settings.config.getConfig("com.renvaro.controller.persistence.ProgramPersistenceDatabase")).withDatabaseFile(file), "Programs")
    protected[this] lazy val database = openDatabaseFileBased(file).database
    /**
     * The DAO is given the same file as the migration and the database.
     */
    lazy val persistenceDao = new SlickProgramPersistenceDao(file)
  }

  @Test def programsAreStoredListedAndDuplicated(): Unit = {
    val system = ActorSystem("ProgramPersistenceTest")
    try {
      val programs = new Programs(system, new File(Files.createTempDirectory("programs").toFile, "programs.db"))
      import programs._
      // Must run before any other DAO call on the new file.
      persistenceDao.initialize()
      // Ids start at 1, and each call continues after the last id handed out: asking for 2 gives 1
      // and 2, then asking for 1 gives 3, although no program has used them yet.
      val ids = persistenceDao.nextFreeIds(2)
      assertEquals(Seq(1L, 2L), ids)
      assertEquals(Seq(3L), persistenceDao.nextFreeIds(1))

      // Read back in the default zone, as stored milliseconds.
      val created = Modification(UnknownSubjectId, new DateTime(1577836800000L))
      // One ten-minute step with a temperature set point and an active agitation value, run
      // without repeat.
      val instructions = Instructions(RepeatMode.NoRepeat, Vector(
        Step(Duration.standardMinutes(10), List[Parameter#AbstractValue](Temperature.createValue(37.0), Agitation.createValue(200.0, isActive = true)))))
      // The runtime in the metadata is taken from the instructions, and created and modified are
      // the same modification.
      val program = Program(ProgramMetadata(ids.head, "Feed", instructions.overallRuntime, created, created, isPublic = false), instructions)
      persistenceDao.insertProgram(program)

      // Listing returns the metadata alone, equal to the inserted program's metadata.
      assertEquals(Seq(program.metadata), persistenceDao.listOfPrograms)
      assertEquals(Some(program), persistenceDao.programForId(ids.head))
      // The single ten-minute step gives a finite overall runtime of ten minutes.
      assertEquals(FiniteProgramDuration(Duration.standardMinutes(10)), persistenceDao.programForId(ids.head).get.metadata.overallRuntime)
      assertTrue(persistenceDao.doesProgramExist("Feed"))

      // Copies program 1 into id 2; the copy is named "Feed (2)", which keeps it apart from the
      // original name.
      persistenceDao.duplicateProgram(UnknownSubjectId, ids.head, ids(1))
      assertEquals("Feed (2)", persistenceDao.programForId(ids(1)).get.metadata.name)
      // After the original is removed, only the copy's id is listed.
      persistenceDao.removeProgram(ids.head)
      assertEquals(Seq(ids(1)), persistenceDao.listOfPrograms.map(_.id))
      persistenceDao.close()
    } finally system.terminate()
  }
}
