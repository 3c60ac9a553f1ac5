/*
 * Checks that the certificate state monitor reports Absent while no device certificate exists, and
 * Valid once a leaf certificate and its encrypted key for the model's system id are written. A
 * probe stands in for the information model and answers each subscription with a Changed carrying
 * the system id, so the monitor learns the id without a real model. The companion's install writes
 * those files and is also used by the cloud master test to give the device a certificate.
 */
package com.renvaro.controller.cloud

import java.io.{File, FileWriter}
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Date

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{TestActor, TestKit, TestProbe}
import com.renvaro.controller.cloud.CertificateStateMonitorActor.CertInstallStatus
import com.renvaro.controller.cloud.api.DeviceId
import com.renvaro.controller.cloud.certificate.FileBasedDeviceCertificateFactory
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, Subscribe}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory, NopLogger}
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.{JcaPEMWriter, JcaPKCS8Generator, JceOpenSSLPKCS8EncryptorBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class CertificateStateMonitorActorTest {

  private[this] val SystemId = "dev-1"
  /**
   * Must be the same password for install, which encrypts the key, and for the factory, which
   * decrypts it.
   */
  private[this] val EncryptionKey = "device-bound-key"

  @Test def installedDeviceCertificateTurnsValid(): Unit = {
    implicit val system: ActorSystem = ActorSystem("CertificateStateMonitorActorTest")
    // Every logger the code asks for is NopLogger, so log output is dropped.
    implicit val loggerFactory: LoggerFactory = new LoggerFactory { def apply(name: String): Logger = NopLogger }
    val dir = Files.createTempDirectory("cert").toFile
    try {
      val pem = new File(dir, "leaf.pem")
      val key = new File(dir, "leaf.key")
      val model = TestProbe()
      model.setAutoPilot(new TestActor.AutoPilot {
        def run(sender: ActorRef, msg: Any): TestActor.AutoPilot = {
          msg match {
            // The reply goes back to the subscriber with the subscribed path, so whatever path the
            // monitor asks for reads as the system id.
            case AddressedV2(path, _, _: Subscribe) => sender ! Changed(path, None, VariableValue(SystemId)(ValueType.StringValueType))
          }
          TestActor.KeepRunning
        }
      })
      val receiver = TestProbe()
      val factory = FileBasedDeviceCertificateFactory(pem, key, new File(dir, "signers.pem"), EncryptionKey, "BC")
      system.actorOf(CertificateStateMonitorActor.propsV2(receiver.ref, factory, model.ref, BaseElements.IdElement.toPath))
      // The first report is Absent because install has not run yet and neither file exists.
      receiver.expectMsg(10.seconds, CertInstallStatus.Absent)

      // the device certificate for this system id arrives: leaf certificate and encrypted key
      CertificateStateMonitorActorTest.install(pem, key, SystemId, EncryptionKey)

      val valid = receiver.expectMsgType[CertInstallStatus.Valid](15.seconds)
      // The common name matches only because install puts the device id derived from the same
      // system id into the certificate's name.
      assertEquals(DeviceId.fromSystemId(SystemId).value, valid.certificate.leafPublicCommonName)
    } finally {
      TestKit.shutdownActorSystem(system)
      dir.listFiles.foreach(_.delete()); dir.delete()
    }
  }
}

object CertificateStateMonitorActorTest {
  /** Writes a device certificate for the system id (self-signed leaf) and its key, encrypted with the encryption key. */
  def install(pem: File, key: File, systemId: String, encryptionKey: String): Unit = {
    def writePem(file: File, obj: AnyRef): Unit = {
      val writer = new JcaPEMWriter(new FileWriter(file))
      try writer.writeObject(obj) finally writer.close()
    }
    // Makes a new 2048-bit RSA key pair on each call, so each certificate written carries a
    // different key.
    val keyPair = { val g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); g.generateKeyPair() }
    val name = new X500Name("CN=" + DeviceId.fromSystemId(systemId).value)
    // The certificate is self-signed, with the same name as subject and issuer, and is valid from
    // 60000 ms before now until 86400000 ms, one day, after now.
    val holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis - 60000),
      new Date(System.currentTimeMillis + 86400000L), name, keyPair.getPublic)
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate))
    // Writes the private key as PKCS#8 PEM, encrypted with AES-256-CBC under the encryption key as
    // password, through the BouncyCastle provider.
    writePem(key, new JcaPKCS8Generator(keyPair.getPrivate,
      new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider).setPasssword(encryptionKey.toCharArray).build()).generate())
    writePem(pem, new JcaX509CertificateConverter().getCertificate(holder))
  }
}
