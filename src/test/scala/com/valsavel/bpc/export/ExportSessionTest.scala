/*
 * Runs export sessions against a scripted model root and checks both the files in the target
 * folder and the progress the clients receive. ModelRoot answers browse, read and event queries
 * with fixed data. export starts one BpcExportSessionActor on it, waits for the first progress
 * with a known result and returns the target's files. withService instead starts a
 * BpcExportServiceActor on a GatedModelRoot, which holds each session's devices browse until the
 * test sends that session back. While a session is held, a test can attach clients or start
 * further exports. The dump tests open the zip, decrypting it first when a PGP key was given.
 */
package com.valsavel.bpc.export

import java.io.{ByteArrayOutputStream, File, FileInputStream}
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import java.nio.file.Files
import java.util.zip.ZipFile

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.testkit.TestProbe
import com.renvaro.controller.common.export.{DumpExportItem, EventsExportItem, PlainTextExportItem}
import com.renvaro.controller.common.export.api.{ExportItem, SessionId}
import com.renvaro.controller.common.export.api.messages.request.{AttachToSession, StartExport}
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.common.export.service.SessionClient
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.{DeviceCollection, DevicePattern}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.progress.Progress
import com.valsavel.bpc.config.BpcApplicationConfig
import com.typesafe.config.ConfigFactory
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test
import org.bouncycastle.bcpg.{ArmoredOutputStream, HashAlgorithmTags, PublicKeyAlgorithmTags}
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp._
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.{BcPGPContentSignerBuilder, BcPGPDigestCalculatorProvider, BcPGPKeyPair, BcPublicKeyDataDecryptorFactory}

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/** Export sessions as BpcExportServiceActor starts them: events to xlsx, a text and a model dump (plain or PGP-encrypted); the service's routing of their progress. */
class ExportSessionTest {

  /** The model root: one device whose general values all read "Bioreactor", and an event log of two events. */
  private class ModelRoot extends Actor {
    /**
     * Builds an info event whose id also fixes its UTC time, id seconds after the epoch, so event
     * 2 is one second later than event 1.
     */
    private def event(id: Long, message: String) = Event.Default(EventTypeId("4711"), EventSubclass("test"), EventKind.Single,
      Priority.Info, EventId.from(id), message, new DateTime(1000L * id, DateTimeZone.UTC), Some(UnknownSubjectId),
      Path("unit").canonicalized, None, None, EventVisibility.General, None, None, Nil)
    def receive: Receive = {
      // Only the devices element lists a child, Unit1, as a device collection; every other path
      // browses as a device pattern with no children.
      case AddressedV2(path, _, Browse) if path == BaseElements.DevicesElement.toPath =>
        sender() ! BrowseResponse(path, DomainInfo("", Seq(ChildReference("Unit1")), DeviceCollection))
      case AddressedV2(path, _, Browse) => sender() ! BrowseResponse(path, DomainInfo("", Nil, DevicePattern))
      // Every read answers Bioreactor whatever the path. That is why the events file name is
      // expected to start with it three times.
      case AddressedV2(path, _, Read) => sender() ! ReadResponse(path, VariableValue("Bioreactor")(ValueType.StringValueType, UnknownSubjectId))
      case query: EventQuery =>
        // Returns the two events with the newer one first. A total size of 2 is given only when
        // the query asks for it.
        sender() ! EventQueryResult(query, scala.collection.immutable.Seq(event(2, "Pump started"), event(1, "Door opened")),
          incomplete = false, if (query.returnTotalSize) Some(2) else None)
    }
  }

  /** An actor system whose storage root is dir, with the model config and logger factory that the sessions take. */
  private class Components(dir: File) extends InformationmodelConfigComponent with ActorSystemComponent with ActorSystemNamespacedConfigComponent with AkkaLoggingComponent {
    /**
     * Points the storage root at the test's own directory on top of the default config.
     */
    val config = ConfigFactory.parseString(s"""com.valsavel.bpc.storage.storageRoot = "${dir.getPath}"""").withFallback(ConfigFactory.load())
    val actorSystem = ActorSystem("ExportSessionTest", config)
    object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig
    /**
     * Exposes the logger factory, which export and withService bind as the implicit the actors'
     * props need.
     */
    def factory = loggerFactory
  }

  /** Runs one export session of the items into a new target folder and returns its files by name once it succeeded. */
  private def export(items: scala.collection.immutable.Seq[ExportItem]): Map[String, File] = {
    // Each call gets its own directory and actor system, and the finally block terminates the
    // system even when an assertion fails.
    val dir = Files.createTempDirectory("export").toFile
    val components = new Components(dir)
    import components.{actorSystem => system, config}
    try {
      implicit val loggerFactory = components.factory
      val client = TestProbe()(system)
      // The target folder is created before the session starts, and the returned files are read
      // from it.
      val target = new File(dir, "usb")
      target.mkdirs()
      system.actorOf(BpcExportSessionActor.props(BpcExportSessionActor.Params(SessionClient(client.ref), new File(dir, "tmp"),
        TestProbe()(system).ref, components.informationmodelConfig, system.actorOf(Props(new ModelRoot)), target, items, Nil,
        new BpcApplicationConfig(config, loggerFactory), null, None, None)))

      // Progress messages whose result is still Unknown are passed over. The first known result
      // ends the wait, which lasts at most twenty seconds.
      val done = client.fishForMessage(20.seconds) { case ExportProgress(_, progress) => progress.result != Progress.Result.Unknown }
      assertEquals(Progress.Result.Success, done.asInstanceOf[ExportProgress].progress.result)
      // Only the target's top-level entries are returned, keyed by file name.
      target.listFiles().map(f => f.getName -> f).toMap
    } finally system.terminate()
  }

  /** A ModelRoot that hands each session's devices browse to the test and answers it when the test sends the session back. */
  private class GatedModelRoot(test: ActorRef) extends ModelRoot {
    private val devices = BaseElements.DevicesElement.toPath
    override def receive: Receive = {
      // Sends the session's ref to the test instead of answering, which holds that session at its
      // devices browse.
      case AddressedV2(`devices`, _, Browse) => test ! sender()
      // A session ref sent back gets the same devices listing that ModelRoot would give.
      case session: ActorRef => session ! BrowseResponse(devices, DomainInfo("", Seq(ChildReference("Unit1")), DeviceCollection))
      // Every other request falls through to ModelRoot's answers.
      case request => super.receive(request)
    }
  }

  /**
   * A single unnamed one-line text item keeps the service tests' sessions short.
   */
  private val text = scala.collection.immutable.Seq(PlainTextExportItem(List("line one"), None))

  /** Runs the test against a BpcExportServiceActor on a GatedModelRoot that hands its sessions to the gate; the target folder is new in the UI controller's share. */
  private def withService(test: (ActorSystem, ActorRef, TestProbe, File) => Unit): Unit = {
    val dir = Files.createTempDirectory("export").toFile
    val components = new Components(dir)
    import components.{actorSystem => system, config}
    // The folder is created under the share, but the test receives only the relative name. The
    // finally block deletes the folder under the share after the system terminates.
    val target = new File("/net/uicontroller", dir.getName)
    try {
      implicit val loggerFactory = components.factory
      val gate = TestProbe()(system)
      target.mkdirs()
      test(system, system.actorOf(BpcExportServiceActor.props(BpcExportServiceActor.Params(system.actorOf(Props(new GatedModelRoot(gate.ref))),
        TestProbe()(system).ref, new File(dir, "tmp"), components.informationmodelConfig, new BpcApplicationConfig(config, loggerFactory), null, None, None))),
        gate, new File(dir.getName))
    } finally { system.terminate(); FileUtils.deleteRecursively(target) }
  }

  /**
   * Returns the first known result and passes over the Unknown progress messages that come before
   * it.
   */
  private def result(client: TestProbe): Progress.Result =
    client.fishForMessage(20.seconds) { case ExportProgress(_, progress) => progress.result != Progress.Result.Unknown }.asInstanceOf[ExportProgress].progress.result

  @Test def aSucceededExportEndsWithItsResult(): Unit = withService { (system, service, gate, target) =>
    val client = TestProbe()(system)
    client.send(service, StartExport(target, text))
    // Replying sends the session ref back to the last sender, the gated root, which then answers
    // that session's browse.
    gate.reply(gate.expectMsgType[ActorRef])
    assertEquals(Progress.Result.Success, result(client))
    // Once the result has arrived, the client gets no further progress.
    client.expectNoMessage(1.second)
  }

  @Test def anAttachedClientGetsTheCurrentProgressAndTheResult(): Unit = withService { (system, service, gate, target) =>
    TestProbe()(system).send(service, StartExport(target, text))
    val session = gate.expectMsgType[ActorRef]
    val attached = TestProbe()(system)
    // Attaches by the session's ref while the session is still held at the gate.
    attached.send(service, AttachToSession(SessionId(session)))
    // The attached client first receives the current progress, which is still Unknown because the
    // session is waiting on its browse.
    assertEquals(Progress.Result.Unknown, attached.expectMsgType[ExportProgress].progress.result)
    // Releasing the session only after the attach shows that the result still reaches the attached
    // client.
    gate.reply(session)
    assertEquals(Progress.Result.Success, result(attached))
  }

  @Test def aClientsSecondExportLeavesTheFirstOneRouted(): Unit = withService { (system, service, gate, target) =>
    val client = TestProbe()(system)
    client.send(service, StartExport(target, text))
    val first = gate.expectMsgType[ActorRef]
    // The same client starts a second session before the first one has finished.
    client.send(service, StartExport(target, text))
    gate.expectMsgType[ActorRef]
    val attached = TestProbe()(system)
    // The first session can still be attached by its id after the client's second start.
    attached.send(service, AttachToSession(SessionId(first)))
    gate.reply(first)
    assertEquals(Progress.Result.Success, result(attached))
  }

  private def dumpXml(zip: ZipFile): scala.xml.Elem =
    // Parses the first xml entry in the zip and closes the zip either way; get throws if there is
    // no xml entry.
    try scala.xml.XML.load(zip.getInputStream(zip.entries().asScala.find(_.getName.endsWith(".xml")).get)) finally zip.close()

  /**
   * True when any attribute of any element contains Unit1, the only device the root lists.
   */
  private def mentionsUnit1(xml: scala.xml.Elem) = (xml \\ "_").exists(_.attributes.asAttrMap.values.exists(_.contains("Unit1")))

  @Test def eventsTextAndDumpAreExported(): Unit = {
    val files = export(scala.collection.immutable.Seq(EventsExportItem(EventQuery()), PlainTextExportItem(List("line one", "line two"), Some("notes")),
      DumpExportItem(BaseElements.DevicesElement.toPath, None)))

    val xlsx = files.collectFirst { case (name, f) if name.endsWith("events.xlsx") => f }.get
    assertTrue(xlsx.getName.startsWith("Bioreactor Bioreactor Bioreactor"))
    val zip = new ZipFile(xlsx)
    try {
      val entries = zip.entries().asScala.map(_.getName).toSet
      // These entries mark an Office Open XML workbook that holds a table.
      assertTrue(entries.contains("[Content_Types].xml") && entries.contains("xl/workbook.xml") && entries.contains("xl/tables/table1.xml"))
      val sheet = scala.xml.XML.load(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")))
      // A row's text joins all its cells, so a contains check finds each event message.
      val cells = (sheet \\ "row").map(_.text)
      assertTrue(cells.exists(_.contains("Pump started")) && cells.exists(_.contains("Door opened")))
    } finally zip.close()
    val text = files.collectFirst { case (name, f) if name.endsWith("notes.txt") => f }.get
    // The text item's lines come back one per line, in a file named after the item's name, notes.
    assertEquals(Seq("line one", "line two"), scala.io.Source.fromFile(text).getLines().toSeq)
    // The dump: the model below the start path as xml, zipped with the (absent) certificates' notes.
    assertTrue(mentionsUnit1(dumpXml(new ZipFile(files.collectFirst { case (name, f) if name.endsWith(".dump") => f }.get))))
  }

  @Test def aDumpWithAKeyIsEncryptedForIt(): Unit = {
    // Builds a key ring with an RSA signing master key, self-certified with SHA-256. Its secret
    // keys are stored without a passphrase, because no encryptor is given.
    val keys = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair(PublicKeyAlgorithmTags.RSA_SIGN), "export test",
      new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
      new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_SIGN, HashAlgorithmTags.SHA256), null)
    // The RSA encryption subkey is the key the export is expected to encrypt to.
    keys.addSubKey(keyPair(PublicKeyAlgorithmTags.RSA_ENCRYPT))
    val armoredKey = new ByteArrayOutputStream
    // The public ring is ASCII-armored, the form in which the dump item takes its key. Closing the
    // armor writes its footer before toString reads the bytes.
    val armor = new ArmoredOutputStream(armoredKey)
    keys.generatePublicKeyRing().encode(armor)
    armor.close()

    val files = export(scala.collection.immutable.Seq(DumpExportItem(BaseElements.DevicesElement.toPath, Some(armoredKey.toString("UTF-8")))))
    val encrypted = files.values.find(_.getName.endsWith(".dump")).get
    // An encrypted dump must fail to open as a zip.
    assertFalse(scala.util.Try(new ZipFile(encrypted).close()).isSuccess)

    val objects = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new FileInputStream(encrypted)))
    // Takes the first encrypted data packet; its key id names the subkey that the export encrypted
    // to.
    val data = objects.nextObject().asInstanceOf[PGPEncryptedDataList].getEncryptedDataObjects.next().asInstanceOf[PGPPublicKeyEncryptedData]
    // The secret key has no passphrase, so null is enough to extract the private key.
    val privateKey = keys.generateSecretKeyRing().getSecretKey(data.getKeyID).extractPrivateKey(null)
    // Decryption yields compressed data, which in turn holds a literal packet carrying the zip.
    val compressed = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey))).nextObject().asInstanceOf[PGPCompressedData]
    val literal = new BcPGPObjectFactory(compressed.getDataStream).nextObject().asInstanceOf[PGPLiteralData]
    val clear = new File(encrypted.getParentFile, "clear.zip")
    // Copies the decrypted zip next to the dump so that dumpXml can open it as a file.
    Files.copy(literal.getInputStream, clear.toPath)
    assertTrue(mentionsUnit1(dumpXml(new ZipFile(clear))))
  }

  private def keyPair(algorithm: Int) = {
    val generator = new RSAKeyPairGenerator()
    // Uses public exponent 65537, 1024-bit keys and a prime certainty of 12.
    generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12))
    new BcPGPKeyPair(algorithm, generator.generateKeyPair(), new Date())
  }
}
