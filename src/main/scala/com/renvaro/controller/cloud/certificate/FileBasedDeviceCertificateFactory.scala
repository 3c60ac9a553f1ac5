package com.renvaro.controller.cloud.certificate

import java.io.{File, FileNotFoundException}
import java.nio.charset.StandardCharsets

import com.renvaro.controller.cloud.api.certificate.CertificateFactory
import com.renvaro.controller.cloud.api.config.CloudConfigWithCA
import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.servicebinding.certificates.X509Utilities
import com.renvaro.controller.servicebinding.spray.SslConfigurationComponent
import com.renvaro.controller.utils.constants.SecurityProviderConstants.AndroidSecurityProvider
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.{LoggerFactory, LoggingComponent}
import com.typesafe.config.Config

import scala.collection.Seq
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * CertificateFactory for cloud which loads certificate content from files.
 *
 * @param leafPublicPemFile pem file containing the public x509 certificate
 * @param leafPrivateKeyFile pem file containing the private x509 key
 * @param signerCertificatesFile .crt or .pem file containing a certificate
 *                               chain (from issuing to clients certificate recursively to root certificate)
 * @param encryptionKey optional key to decrypt the leaf private key
 * @param provider optional security provider to use
 */
final case class FileBasedDeviceCertificateFactory(leafPublicPemFile: File,
                                                   leafPrivateKeyFile: File,
                                                   signerCertificatesFile: File,
                                                   override val encryptionKey: String = EncryptionKeyProvider.unsafeDefaultKey,
                                                   provider: String = AndroidSecurityProvider)
                                                  (implicit val loggerFactory: LoggerFactory)
  extends CertificateFactory[DeviceCertificate] with LoggingComponent with SslConfigurationComponent {

  override val SslConfiguration: SslConfiguration = new SslConfiguration(provider)

  import FileBasedDeviceCertificateFactory._

  override def generate()(implicit ec: ExecutionContext): Future[DeviceCertificate] = {
    // The blocking file reads run on the caller's ExecutionContext. Any exception from the leaf
    // files fails the returned Future.
    Future {
      val leafPublicPem = readCertFromFile(leafPublicPemFile)

      val leafPrivateKeyInfo = SslConfiguration.getPrivateKeyFromPEM(leafPrivateKeyFile, forceEncrypted = true)
      // If the key file yields no key, the placeholder "NO_KEY_PROVIDED" is used, so generate
      // still succeeds.
      val leafPrivateKey = leafPrivateKeyInfo.map(X509Utilities.privateKeyToString).getOrElse("NO_KEY_PROVIDED")

      // A missing, unreadable or oversized signer file yields an empty string, so the certificate
      // is built with an empty chain instead of failing.
      val signerCertificates = Try(readCertFromFile(signerCertificatesFile)).getOrElse("")
      val splitSignerCerts = splitSignerCertificates(signerCertificates)
      DeviceCertificate(leafPublicPem.trim, leafPrivateKey.trim, splitSignerCerts)
    }
  }
}

object FileBasedDeviceCertificateFactory {

  /**
   * Factory method to generate a generator instance from typesafe config.
   *
   * @param config typesafe config
   * @param encryptionKey optional key to decrypt the leaf private key
   * @param provider optional security provider to use
   * @return certificate generator
   */
  def fromConfig(config: Config,
                 encryptionKey: String = EncryptionKeyProvider.unsafeDefaultKey,
                 provider: String = AndroidSecurityProvider)
                (implicit loggerFactory: LoggerFactory): FileBasedDeviceCertificateFactory = {
    val cloudConfig = CloudConfigWithCA(config)

    FileBasedDeviceCertificateFactory(
      leafPublicPemFile = new File(cloudConfig.cloud.leafPublicPemFilePath),
      leafPrivateKeyFile = new File(cloudConfig.cloud.leafPrivateKeyFilePath),
      signerCertificatesFile = new File(cloudConfig.cloud.signerCertificatesFilePath),
      encryptionKey = encryptionKey,
      provider = provider)
  }

  /**
   * The size limit is 50 * 1024 = 51200 bytes.
   */
  private[this] val `50kB` = 50 * 1024 // 50 kb

  private def readCertFromFile(certFile: File): String = {
    certFile match {
      // This checks up front so the error names the absolute path, rather than surfacing whatever
      // the read would throw.
      case c if !c.exists() || !c.isFile || !c.canRead =>
        throw new FileNotFoundException(s"Certificate file '${certFile.getAbsolutePath}' does not exist or is not a readable file.")
      case _ =>
    }

    // A read failure is rethrown unchanged.
    FileUtils.readTinyFileContent(certFile, `50kB`, StandardCharsets.UTF_8) match {
      case Success(value) => value.trim
      case Failure(cause) => throw cause
    }
  }

  private def splitSignerCertificates(input: String): Seq[String] = {
    // marks the end of each certificate, splits there and drops blank parts
    def splitAfter(s: String, after: String): Seq[String] =
      // Appending the marker after each end line keeps that line with its own certificate. For
      // example, "A-----END CERTIFICATE-----\nB-----END CERTIFICATE-----\n" gives "A…", "\nB…" and
      // "\n", and the last part is dropped as blank. Any literal "#SPLIT#" in the input is also
      // split on.
      s.replaceAll(after, after + "#SPLIT#")
        .split("#SPLIT#")
        .toSeq
        .filter(_.trim.nonEmpty)

    splitAfter(input, "-----END CERTIFICATE-----")
      .map(_.trim)
  }
}
