/*
 * Checks that controller, history, export and process messages round-trip through Akka
 * serialization with the BpcAkkaSerializer. The companion object builds one actor system for the
 * whole class from the BpcICSystem settings, with the actor provider and remoting removed, and
 * terminates it after all tests. roundTrip first asserts that the message is bound to
 * BpcAkkaSerializer, then serializes it and deserializes the bytes with that serializer's
 * identifier. assertRoundTrips requires each result to equal its input.
 */
package com.renvaro.controller.remote.serializer

import akka.actor.ActorSystem
import akka.serialization.SerializationExtension
import com.renvaro.controller.common.export.api.{SessionId => ExportSessionId}
import com.renvaro.controller.common.export.api.messages.{request => exportRequest, response => exportResponse}
import com.renvaro.controller.common.histories.api.{DefaultSampleOfTrack, DefaultTrack, request => historyRequest, response => historyResponse}
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, Quality}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.serialization.UnableToDeSerializeException
import com.valsavel.bpc.process.api.{ProcessId, ProcessServiceMessage}
import com.valsavel.bpc.processrecords.api.messages.request.LoadRecord
import com.valsavel.bpc.processrecords.api.messages.response.RecordNotFound
import com.valsavel.bpc.remote.serializer.BpcAkkaSerializer
import com.valsavel.bpc.settings.RemoteSettings
import com.typesafe.config.ConfigFactory
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.collection.immutable

object ShapelessAkkaSerializerTest {
  /** The program's actor system settings (serializer and bindings), without remoting. */
  lazy val system = {
    val config = ConfigFactory.load()
    // Settings under actor-systems.BpcICSystem take precedence, and the rest of the loaded
    // configuration fills in whatever they leave out.
    ActorSystem("ShapelessAkkaSerializerTest", config.getConfig("actor-systems.BpcICSystem")
      .withoutPath("akka.actor.provider").withoutPath("akka.remote").withFallback(config))
  }

  /**
   * JUnit calls this once after all tests of the class.
   */
  @AfterClass def shutdown(): Unit = system.terminate()
}

class ShapelessAkkaSerializerTest {
  import ShapelessAkkaSerializerTest._

  private val serialization = SerializationExtension(system)
  private val path = Path(PathElement("Unit"), PathElement("Temperature"))
  private val session = SessionData.defaultSystem
  /**
   * Fixed and in UTC, so values carrying it compare equal after deserialization, since Joda
   * DateTime equality also compares the zone.
   */
  private val time = new DateTime(2020, 5, 4, 3, 2, 1, DateTimeZone.UTC)
  private val doubleValue = VariableValue(21.5, time, Quality.Good)(DoubleValueType, SystemSubjectId.default)
  private val seqValue = VariableValue(Seq(1, 2, 3), time, Quality.Good)(IntValueType.seqType, SystemSubjectId.default)

  private def roundTrip(message: AnyRef): AnyRef = {
    val serializer = serialization.findSerializerFor(message)
    assertTrue(s"$message is bound to ${serializer.getClass}", serializer.isInstanceOf[BpcAkkaSerializer])
    // The manifest is empty, so the serializer must restore the type from the bytes alone.
    serialization.deserialize(serialization.serialize(message).get, serializer.identifier, "").get
  }

  private def assertRoundTrips(messages: AnyRef*): Unit = messages.foreach(m => assertEquals(m, roundTrip(m)))

  @Test def readWriteAndBrowseRequestsAndResponses(): Unit = assertRoundTrips(
    AddressedV2(path, session, Read),
    ReadResponse(path, doubleValue),
    ReadResponse(path, seqValue),
    AddressedV2(path, session, Write(doubleValue)),
    WriteResponse(path, doubleValue, doubleValue.copy(value = 22.0), ValidationReport.Clamped),
    AddressedV2(path, session, Browse),
    BrowseResponse(path, DomainInfo("unit", Seq(PathElement("Temperature")), UnspecificPattern)),
    BrowseResponse(path, VariableInfo(VariableMetadata[Double](description = "temperature", fractionalDigits = Some(1)), doubleValue))
  )

  @Test def subscribeAndChange(): Unit = assertRoundTrips(
    AddressedV2(path, session, Subscribe()),
    AddressedV2(path, session, Unsubscribe),
    Changed(path, Some(doubleValue), doubleValue.copy(value = 23.0)),
    ChangedMultiple(Seq(Changed(path, None, doubleValue), PathNotFound(path, Path(PathElement("Unit")), Read)))
  )

  @Test def pathNotFound(): Unit = assertRoundTrips(PathNotFound(path, Path(PathElement("Unit")), Write(doubleValue)))

  @Test def events(): Unit = {
    // An event with most optional fields empty and an empty sequence as its last argument.
    val event = Event.Default(EventTypeId("T1"), EventSubclass("sub"), EventKind.Single, Priority.Warn, EventId.from(7), "too warm",
      time, Some(SystemSubjectId.default), path.canonicalized, None, None, EventVisibility.General, None, None, immutable.Seq.empty)
    assertRoundTrips(AddEvent(event), EventAdded(EventId.from(7)), LoadEvent(EventId.from(7)), EventQuery(take = 5))
    // The event itself is checked as well, not only when wrapped in AddEvent.
    assertEquals(event, roundTrip(event))
  }

  @Test def historyApi(): Unit = assertRoundTrips(
    historyRequest.HistoryQuery(Set(path.canonicalized), time, time.plusHours(1)),
    historyResponse.SampleCount(3, None),
    historyResponse.DefaultHistoricalData(Map(path.canonicalized -> DefaultTrack(DoubleValueType, Vector(DefaultSampleOfTrack(doubleValue, true))))),
    historyResponse.Stopped
  )

  @Test def export(): Unit = assertRoundTrips(
    exportRequest.CancelExport(ExportSessionId("export-1")),
    exportResponse.SessionNotFound(ExportSessionId("export-1"))
  )

  /**
   * Messages from the process, process record and settings APIs, which must be bound to the same
   * serializer.
   */
  @Test def bpcMessages(): Unit = {
    val processId = ProcessId(java.util.UUID.randomUUID())
    assertRoundTrips(
      RemoteSettings.NtpServer("pool.ntp.org"),
      ProcessServiceMessage.Process.Start(turnOnAllFunctions = true, resetTotalizer = false),
      LoadRecord(processId),
      RecordNotFound(processId)
    )
  }

  @Test def unknownManifestIdIsRejected(): Unit = {
    val serializer = serialization.serializerFor(classOf[PathNotFound])
    // Four bytes holding a manifest id the serializer does not know. fromBinary must fail with
    // UnableToDeSerializeException whose cause message mentions Unknown; returning normally fails
    // the test.
    val bytes = java.nio.ByteBuffer.allocate(4).putInt(200 << 16 | 1).array()
    try {
      serializer.fromBinary(bytes, None)
      fail("an unknown manifest id must not deserialize")
    } catch {
      case e: UnableToDeSerializeException => assertTrue(e.getCause.getMessage.contains("Unknown"))
    }
  }
}
