/*
 * Encrypts data that a caller writes into an ASCII-armored OpenPGP message, readable by each
 * encryption subkey found in a set of armored public keys. The companion object parses key rings
 * and filters their keys, registers the Bouncy Castle provider lazily, and holds a shared
 * SecureRandom and a close helper. The class extracts its keys once, at construction, and rejects
 * input that yields none. encrypt nests armor, encryption, ZIP compression and literal-data
 * streams, hands the innermost one to the caller, and closes them innermost first, so each layer
 * finishes before its outer stream ends.
 */
package com.renvaro.controller.common.export.service.writer

import java.io._
import java.security.{SecureRandom, Security}
import java.util.Date
import com.renvaro.controller.utils.io.IOUtils
import com.renvaro.controller.utils.l10n.Utf8
import org.bouncycastle.bcpg.{ArmoredOutputStream, CompressionAlgorithmTags, SymmetricKeyAlgorithmTags}
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.operator.jcajce.{ JcaKeyFingerprintCalculator, JcePGPDataEncryptorBuilder, JcePublicKeyKeyEncryptionMethodGenerator }
import org.bouncycastle.openpgp.{PGPCompressedDataGenerator, PGPEncryptedDataGenerator, PGPLiteralData, PGPLiteralDataGenerator, PGPPublicKey, PGPPublicKeyRingCollection, PGPUtil}
import scala.collection.immutable.Seq
import scala.collection.JavaConverters._

private object PgpExportUtility {
  /** Default size of the IO buffer. */
  private final val BufferSize = 0x1000 // 4 KiB

  /** Bouncy Castle Provider Singleton */
  private final lazy val BCProvider: BouncyCastleProvider = {
    val provider = new BouncyCastleProvider()
    // Registration happens on first access of this lazy val, which is the first encryption, and
    // makes the provider visible through Security.
    Security.addProvider(provider)
    provider
  }

  private def mkBuffer(): Array[Byte] = new Array[Byte](BufferSize)

  private[writer] final def publicKeysForEncryption(is: InputStream): Seq[PGPPublicKey] = {
    // The decoder stream accepts both armored and binary key data.
    val ds = PGPUtil.getDecoderStream(is)
    val keyRingCollection = new PGPPublicKeyRingCollection(ds, new JcaKeyFingerprintCalculator())

    (for {
      keyRing <- keyRingCollection.iterator().asScala
      key <- keyRing.getPublicKeys.asScala
      // Primary keys are skipped even when they can encrypt, so a ring whose only encryption key
      // is its master contributes nothing.
      if key.isEncryptionKey && !key.isMasterKey
    } yield key).toVector
  }

  private[writer] final def publicKeysForEncryption(armoredPublicKeys: String): Seq[PGPPublicKey] =
    publicKeysForEncryption(new ByteArrayInputStream(armoredPublicKeys.getBytes(Utf8)))

  private val secureRandom = new SecureRandom()

  private[this] val ignoringNonFatalExceptions: scala.util.control.Exception.Catch[Unit] =
    // Non-fatal exceptions become Unit, while fatal ones still propagate.
    scala.util.control.Exception.nonFatalCatch withApply (_ => ())

  /**
   * Close failures are discarded so they cannot replace op's result or the exception it threw.
   */
  private def withClose[A, B](a: A)(close: A => Unit)(op: A => B): B = try {
    op(a)
  } finally {
    ignoringNonFatalExceptions(close(a))
  }

}

/**
  * Class which provides the capability to write out large encrypted files (especially ASCII armored GPG files).
  *
  * @param armoredPublicKeys public key used to encrypt the text
  */
class PgpExportUtility(armoredPublicKeys: String) {
  import PgpExportUtility._

  private [this] final val encryptionKeys: Seq[PGPPublicKey] = IOUtils.withCloseable(new ByteArrayInputStream(armoredPublicKeys.getBytes(Utf8))) { is =>
    publicKeysForEncryption(is)
  }

  // Throws IllegalArgumentException at construction, before any encrypt call.
  require(encryptionKeys.nonEmpty, "armoredPublicKeys must contain at least one public key for encryption")

  /**
    * Write an encrypted PGP file to cipherTextSteam.
    */
  def encrypt[A](cipherTextStream: OutputStream, fileName: String)(op: OutputStream => A): A =
    IOUtils.withCloseable(new ArmoredOutputStream(cipherTextStream)) { armoredOutputStream =>
      withClose(mkEncryptedDataGenerator())(_.close()) { encGen =>
        // Passing a buffer makes the generator write partial-length packets, so the total size
        // need not be known in advance.
        IOUtils.withCloseable(encGen.open(armoredOutputStream, mkBuffer())) { cOut =>
          withClose(new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP))(_.close()) { comData =>
            IOUtils.withCloseable(comData.open(cOut)) { cos =>
              val literalDataGenerator = new PGPLiteralDataGenerator()
              // The payload is tagged binary and carries fileName and the current time as
              // metadata.
              IOUtils.withCloseable(literalDataGenerator.open(cos, PGPLiteralData.BINARY, fileName, new Date, mkBuffer())) { literalOut =>
                op(literalOut)
              }
            }
          }
        }
      }
    }

  /**
   * A new generator is built for every encrypt call, and every extracted key is added as a
   * recipient, so any one matching private key can decrypt.
   */
  private[this] def mkEncryptedDataGenerator(): PGPEncryptedDataGenerator = {
    val encBuilder = new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
    encBuilder.setSecureRandom(secureRandom)
    // Adds a modification-detection packet so tampering is detected on decryption.
    encBuilder.setWithIntegrityPacket(true)
    encBuilder.setProvider(BCProvider)
    val encGenerator = new PGPEncryptedDataGenerator(encBuilder)
    encryptionKeys.foreach { key =>
      val encMethod = new JcePublicKeyKeyEncryptionMethodGenerator(key)
      encMethod.setProvider(BCProvider)
      encGenerator.addMethod(encMethod)
    }
    encGenerator
  }
}
