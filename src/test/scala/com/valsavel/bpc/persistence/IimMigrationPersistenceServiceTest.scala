/*
 * Drives the migration persistence service with a TestProbe: an empty folder reports
 * ValuesNotFound, and a persisted backup comes back with the same header and variable value. After
 * deletion it reports not found again, and an unparseable file also reads as not found. A second
 * test wires BackupAndRestoreServiceActor to a model stub that answers every addressed request
 * with PathNotFound, and checks that backup and restore failures reach the client. Each test
 * builds its own actor system and terminates it in finally.
 */
package com.valsavel.bpc.persistence

import java.io.{File, FileWriter}
import java.nio.file.Files

import akka.actor.{Actor, ActorSystem, Props}
import akka.testkit.TestProbe
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, PathNotFound, VariableInfo}
import com.renvaro.controller.common.informationmodel.patterns.DevicePattern
import com.renvaro.controller.common.informationmodel.structure.{CompleteDomainNode, Path, VariableNode}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.informationmodel.datamigration.BackupAndRestoreServiceActor
import com.valsavel.bpc.informationmodel.datamigration.api.request.{Backup, Restore}
import com.valsavel.bpc.informationmodel.datamigration.api.response.{BackupFailed, RestoreFailed}
import com.valsavel.bpc.persistence.api.{Header, IimBackup, Uid}
import com.valsavel.bpc.persistence.api.request._
import com.valsavel.bpc.persistence.api.response._
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

/** Board values backed up to a JSON file and restored from it, as the firmware update keeps them. */
class IimMigrationPersistenceServiceTest {

  private val uid = Uid("SN4711")
  /**
   * One device node holding a single writeable Double variable at 37.5, so the restore can be
   * checked through that one value.
   */
  private val backup = IimBackup(Header(ShortVersion("1.2"), new DateTime(2020, 1, 2, 3, 4, DateTimeZone.UTC)),
    CompleteDomainNode(DevicePattern, Path("Devices/Unit1").canonicalized, "unit", List(
      VariableNode(Path("Devices/Unit1/Setpoint").canonicalized,
        VariableInfo(VariableMetadata[Double](description = "Setpoint", writeable = true),
          VariableValue(37.5)(ValueType.DoubleValueType, UnknownSubjectId))))))

  @Test def valuesArePersistedRetrievedAndDeleted(): Unit = {
    val system = ActorSystem("IimMigrationPersistenceServiceTest")
    try {
      // Only the parent temp directory exists; the iim folder itself is not created here.
      val folder = new File(Files.createTempDirectory("iim").toFile, "iim")
      val service = system.actorOf(IimMigrationPersistenceService.props(BpcValues.valueTypeRegistry, BpcValues.symbolListRegistry, folder))
      val client = TestProbe()(system)

      // The sends and expectations alternate, so each expectMsg consumes the reply to the send
      // just before it.
      client.send(service, HasPersistedValues(uid))
      client.expectMsg(ValuesNotFound(uid))
      client.send(service, PersistValues(uid, backup))
      client.expectMsg(ValuesPersisted(uid))
      client.send(service, RetrieveValues(uid))
      val restored = client.expectMsgType[PersistedValues].backup
      assertEquals(backup.header, restored.header)
      // The casts assume the restored snapshot is a domain node whose first child is the variable;
      // any other shape throws and fails the test.
      val variable = restored.snapshot.asInstanceOf[CompleteDomainNode].children.head.asInstanceOf[VariableNode[_]]
      assertEquals(37.5, variable.variableInfo.value.value)

      client.send(service, DeleteValues(uid))
      client.expectMsg(ValuesDeleted(uid))
      client.send(service, RetrieveValues(uid))
      client.expectMsg(ValuesNotFound(uid))
      // After deletion the uid's data no longer reads back, yet a file named with the uid plus a
      // .1 suffix is expected in the folder.
      assertTrue(new File(folder, "SN4711.1").isFile)

      // An unreadable backup counts as none.
      val writer = new FileWriter(new File(folder, uid.fileName))
      // Overwrites the uid's own file, so the next retrieve has to parse this broken content.
      try writer.write("{ not json") finally writer.close()
      client.send(service, RetrieveValues(uid))
      client.expectMsg(ValuesNotFound(uid))
    } finally system.terminate()
  }

  /** A unit the information model does not hold: its backup and its restore fail, and each failure reaches the client. */
  @Test def failedBackupsAndRestoresAreReported(): Unit = {
    val system = ActorSystem("IimMigrationPersistenceServiceTest")
    try {
      val model = system.actorOf(Props(new Actor {
        // Every addressed operation, read or write, is answered with PathNotFound for its own
        // path, so the unit never resolves.
        def receive = { case AddressedV2(path, _, operation) => sender() ! PathNotFound.unwrapped(path, Path.empty, operation) }
      }))
      val client = TestProbe()(system)
      // The client probe is also the reply target passed to the props, and the predicate (_, _) =>
      // true accepts every pair it is given.
      val service = system.actorOf(BackupAndRestoreServiceActor.props(client.ref, model, (_, _) => true,
        IimMigrationPersistenceService.props(BpcValues.valueTypeRegistry, BpcValues.symbolListRegistry, Files.createTempDirectory("iim").toFile)))
      val unit = Path("Devices/Unit1").canonicalized

      // Backup and restore are asked in turn, and each failure must name the unit's path.
      client.send(service, Backup(unit))
      assertEquals(unit, client.expectMsgType[BackupFailed].path)
      client.send(service, Restore(unit))
      assertEquals(unit, client.expectMsgType[RestoreFailed].path)
    } finally system.terminate()
  }
}
