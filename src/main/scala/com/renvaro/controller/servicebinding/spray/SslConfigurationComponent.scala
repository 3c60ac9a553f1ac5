/*
 * Builds and checks self-signed TLS certificates, RSA key pairs and certificate signing requests,
 * stored as PEM files in a given directory. createCertificate and createCSR generate keys and
 * write each PEM file atomically through writePemObjectToDisk. isCertificateValid reads the same
 * files back through the getXFromPEM readers and checks the certificate against a CertificateInfo
 * with isConsistent. The private key written by createCSR is encrypted, and getPrivateKeyFromPEM
 * decrypts it, both with the encryptionKey inherited from EncryptionKeyProvider. Nearly every
 * entry point first calls addBouncyCastleProvider, so the named JCA provider is registered before
 * any lookup by name.
 */
package com.renvaro.controller.servicebinding.spray

import java.io.{File, FileNotFoundException, FileReader, FileWriter, IOException}
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.cert.{CertificateExpiredException, CertificateNotYetValidException, X509Certificate}
import java.security.{KeyPairGenerator, PrivateKey, PublicKey, SecureRandom, Security}

import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.utils.constants.SecurityProviderConstants
import com.renvaro.controller.utils.io.{FileUtils, IOUtils}
import com.renvaro.controller.utils.logging.DefaultLoggingCompanion
import com.renvaro.controller.utils.regex._
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.{X500Name, X500NameBuilder}
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.{Extension, GeneralName, SubjectPublicKeyInfo}
import org.bouncycastle.asn1.{ASN1EncodableVector, DERSequence}
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.{X509CertificateHolder, X509v3CertificateBuilder}
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce._
import org.bouncycastle.openssl.{PEMException, PEMParser, PKCS8Generator}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.pkcs.{PKCS8EncryptedPrivateKeyInfo, PKCSException}
import org.bouncycastle.util.io.pem.{PemObject, PemReader, PemWriter}
import org.joda.time.DateTime

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

trait SslConfigurationComponent extends EncryptionKeyProvider {

  // The self-type requires a LoggingComponent, whose loggerFactory the inner class forwards to for
  // its logger.
  this: com.renvaro.controller.utils.logging.LoggingComponent =>

  /**
   * This def is called while the trait is initialised to build SslConfiguration below, so an
   * override must not depend on a subclass val that is not yet assigned, or construction can see
   * null and fail.
   */
  protected[this] def defaultProvider: String = SecurityProviderConstants.AndroidSecurityProvider
  val SslConfiguration: SslConfiguration = new SslConfiguration(defaultProvider)

  class SslConfiguration(val defaultProvider: String) extends DefaultLoggingCompanion {

    // A blank or whitespace-only provider name fails construction with IllegalArgumentException.
    require(defaultProvider.trim.nonEmpty, "'provider' must be non-empty")

    /**
     * One generator is shared by RSA key generation and the salt of the PBE key encryption.
     */
    private val SecRandom = new SecureRandom
    private val CommonName = """CN=(.*?)""".r
    val defaultAlgo = "X509"
    val defaultKeySize = 4096
    val keyStoreType = "BKS"
    private[servicebinding] val certificateAlias = "valsavel"
    private val signatureAlgo = "SHA256withRSA"
    /**
     * These three names form the set that createCertificate writes and isCertificateValid reads
     * back.
     */
    private[servicebinding] val privateKeyFileName = "key.pem"
    private[servicebinding] val publicKeyFileName = "key.pub.pem"
    /**
     * The iot files are written by createCSR and read by readCsr; they do not overlap with the
     * certificate files.
     */
    private[servicebinding] val iotPrivateKeyFileName = "iotkey.pem"
    private[servicebinding] val iotPublicKeyFileName = "iotkey.pub.pem"
    private[servicebinding] val iotCsrFileName = "iotcsr.pem"
    private[servicebinding] val certificateFileName = "stunnel.pem"

    def isCertificateValid(certDir: File,
                           info: CertificateInfo,
                           provider: String = defaultProvider,
                           forceEncrypted: Boolean = true): Boolean = {
      // Only this method locks the instance, so it serialises validity checks but not concurrent
      // writes by createCertificate or createCSR.
      synchronized {
        SslConfigurationComponent.addBouncyCastleProvider(provider)
        val privateKeyFile = new File(certDir, privateKeyFileName)
        val publicKeyFile = new File(certDir, publicKeyFileName)
        val certFile = new File(certDir, certificateFileName)

        val privateKey = getPrivateKeyFromPEM(privateKeyFile, forceEncrypted, provider)
        val publicKey = getPublicKeyFromPEM(publicKeyFile, provider)
        val certIsValid = if (certFile.exists && certFile.canRead) {
          logger.debug(s"Reading certificate from file: ${certFile.getAbsolutePath}")
          checkCertificate(certFile, info)
        } else
          false
        // All three must hold; a missing or unreadable certificate gives false even when both keys
        // load.
        privateKey.isDefined && publicKey.isDefined && certIsValid
      }
    }

    /**
     * Any exception from reading or checking, such as a malformed PEM, is logged and turned into
     * false rather than thrown.
     */
    private def checkCertificate(certPath: File, info: CertificateInfo, provider: String = defaultProvider): Boolean = {
      try {
        SslConfigurationComponent.addBouncyCastleProvider(provider)
        val certificate = getCertificateFromPEM(certPath, provider)
        if (isConsistent(certificate, info.names, info.ipAddresses)) {
          logger.info(s"Certificate for ${info.ipAddresses.mkString(",")} is valid.")
          true
        }
        else {
          logger.warn(s"Certificate for ${info.ipAddresses.mkString(",")} is invalid.")
          false
        }
      } catch {
        case ex: Exception =>
          logger.error("Exception during certificate check.", ex)
          false
      }
    }

    /**
     * Reads only the first PEM object and treats its content as a DER certificate; a file with no
     * PEM object yields null, fails on getContent, and is logged and rethrown.
     */
    private[spray] def getCertificateFromPEM(certPath: File, provider: String = defaultProvider): X509Certificate = {
      IOUtils.withCloseable(new PemReader(new FileReader(certPath))) { in =>
        try {
          SslConfigurationComponent.addBouncyCastleProvider(provider)
          val read: PemObject = in.readPemObject()
          val holder: X509CertificateHolder = new X509CertificateHolder(read.getContent)
          val pemConverter = new JcaX509CertificateConverter().setProvider(provider)
          pemConverter.getCertificate(holder)
        } catch {
          case ex: Exception =>
            logger.warn("There was an error while retrieving the certificate. Rethrowing exception", ex)
            throw ex
        }
      }
    }

    /**
     * The result is None for a missing or unreadable file, an unsupported PEM type, a failed
     * decryption or any other failure inside the Try.
     */
    def getPrivateKeyFromPEM(pemFile: File,
                             forceEncrypted: Boolean=true,
                             provider: String=defaultProvider): Option[PrivateKey] = {
      if (pemFile.exists && pemFile.canRead) {
        IOUtils.withCloseable(new PEMParser(new FileReader(pemFile))) { in =>
          // An empty file gives null here, which reaches the catch-all case and fails on getClass
          // inside the Try, so it ends as None through the Failure branch.
          val obj = in.readObject()
          SslConfigurationComponent.addBouncyCastleProvider(provider)
          val tryLoad = Try {
            obj match {
              // Encrypted PKCS#8 keys, as written by createCSR, are decrypted with the inherited
              // encryptionKey.
              case info: PKCS8EncryptedPrivateKeyInfo => {
                val pemConverter = new JcaPEMKeyConverter().setProvider(provider)
                val decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(encryptionKey.toCharArray)
                val privateKeyInfo: PrivateKeyInfo = info.decryptPrivateKeyInfo(decProv)
                val privateKey: PrivateKey = pemConverter.getPrivateKey(privateKeyInfo)
                Some(privateKey)
              }
              // An unencrypted PKCS#8 key, as written by createCertificate, is accepted only when
              // forceEncrypted is false; otherwise it falls to the next case and yields None.
              case info: PrivateKeyInfo if !forceEncrypted=> {
                val pemConverter = new JcaPEMKeyConverter().setProvider(provider)
                Some(pemConverter.getPrivateKey(info))
              }
              case obj => {
                logger.error(s"${obj.getClass.getName} is an unsupported certificate type")
                None
              }
            }
          }.recover {
            case err: PEMException => {
              logger.error(s"Can't get private key from $pemFile", err)
              None
            }
            case err: PKCSException => {
              logger.error("Could not decrypt PrivateKey, invalid encyptionKey?", err)
              None
            }
          }

          // Failures not handled by recover are still logged and mapped to None, so callers only
          // ever see an Option.
          tryLoad match {
            case Failure(exception)=>
              logger.error(s"Unexpected error loading $pemFile",exception)
              None
            case Success(value)=>value

          }
        }
      } else {
        None
      }
    }

    def getPublicKeyFromPEM(pemFile: File, provider: String = defaultProvider): Option[PublicKey] = {
      if (pemFile.exists && pemFile.canRead) {
        SslConfigurationComponent.addBouncyCastleProvider(provider)
        val obj = IOUtils.withCloseable(new PEMParser(new FileReader(pemFile))) { in =>
          // Any object that is not a SubjectPublicKeyInfo fails the cast inside the Try and
          // becomes None.
          Try[SubjectPublicKeyInfo](in.readObject().asInstanceOf[SubjectPublicKeyInfo]).toOption
        }
        val pemConverter = new JcaPEMKeyConverter().setProvider(provider)
        obj.map(pemConverter.getPublicKey)
      } else {
        None
      }
    }

    private[spray] def isConsistent(cert: X509Certificate, requiredNames: Seq[String], requiredAddresses: Seq[String]): Boolean = {
      try {
        // Expired or not-yet-valid certificates throw here and give false below; other exceptions
        // propagate to the caller.
        cert.checkValidity()
        // The regex extractor must match a whole comma-split part, so only the "CN=" part
        // contributes, giving host1 from "CN=host1".
        val subjectName: Seq[String] = cert.getSubjectX500Principal.getName.split(",").collect { case CommonName(name) => name }
        val alternativeNamesOpt = Option(cert.getSubjectAlternativeNames)
          .map(_.asScala
            .map(_.asScala.toSeq)
            .collect {
              case Seq(7, value: String) => value // 7 => ip address
              case Seq(2, value: String) => value // 2 => dns name
            }.toSeq)
        val allNames = subjectName ++ alternativeNamesOpt.getOrElse(Seq.empty)
        (requiredNames ++ requiredAddresses).forall(allNames.contains)
      } catch {
        case _: CertificateExpiredException | _: CertificateNotYetValidException =>
          false
      }
    }

    private[this] def encryptPrivateKey(privateKey: PrivateKey): PemObject = {
      // Encryption with the well-known default key is refused with SecurityException before any
      // encryptor is built.
      if (encryptionKey == EncryptionKeyProvider.unsafeDefaultKey)
        throw new SecurityException("The Default Key is not safe and encryption with it is not allowed, implement a safe EncryptionKeyProvider")

      // Use some password based encryption algorithm
      val encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES)
      encryptorBuilder.setRandom(SecRandom)
      encryptorBuilder.setPasssword(encryptionKey.toCharArray)

      val oe  = encryptorBuilder.build()
      val gen = new JcaPKCS8Generator(privateKey, oe)
      gen.generate()
    }

    /**
      * Generates a self signed certificate together with a new RSA key pair and writes the certificate, the private
      * and the public key as PEM files into certDir. No root certificate authority is created, so this certificate
      * can't sign any other certificates.
      *
      * @param info That contains all information that is used for the certificate (names, ip addresses, organization, dates)
      * @param keySize desired RSA key size
      * @return the file that contains the certificate
      */
    def createCertificate(certDir: File, info: CertificateInfo,  provider: String = defaultProvider)(implicit keySize: Int = defaultKeySize): File = {
      SslConfigurationComponent.addBouncyCastleProvider(provider)
      // The first name, or the first address when there are no names, becomes the subject; the
      // rest become alternative names.
      val (mainName,restNames,restAddresses) = names(info)

      // The serial is the current time in milliseconds, for example 1700000000000.
      val serial = BigInteger.valueOf(System.currentTimeMillis)

      val keyPairGenerator = KeyPairGenerator.getInstance("RSA", provider)
      keyPairGenerator.initialize(keySize,SecRandom)
      val keyPair = keyPairGenerator.generateKeyPair()
      // Issuer and subject are both mainName, which together with signing by the new key's own
      // private key makes the certificate self-signed.
      val builder: X509v3CertificateBuilder = new X509v3CertificateBuilder(
        mainName,
        serial,
        info.startDate.toDate,
        info.expiryDate.toDate,
        mainName,
        SubjectPublicKeyInfo.getInstance(keyPair.getPublic.getEncoded)
      )
      val certFile = new File(certDir,certificateFileName)
      val keyFile = new File(certDir,privateKeyFileName)
      val keyFilePub = new File(certDir,publicKeyFileName)

      // remaining names and addresses go into the subject alternative names
      val altNames:ASN1EncodableVector = new ASN1EncodableVector()
      restNames.foreach(adr => altNames.add(new GeneralName(GeneralName.dNSName, adr)))
      restAddresses.foreach(adr => altNames.add(new GeneralName(GeneralName.iPAddress,adr)))
      val dERSequence = new DERSequence(altNames)
      // The false flag marks the subject alternative names extension as non-critical.
      builder.addExtension(Extension.subjectAlternativeName, false, dERSequence)

      val sigGen = new JcaContentSignerBuilder(signatureAlgo).setProvider(provider).build(keyPair.getPrivate)
      val holder = builder.build(sigGen)
      // Each file is replaced atomically on its own, but the three writes are not one unit, so a
      // failure part-way leaves earlier files already replaced.
      writePemToDisk(certFile, "CERTIFICATE", holder.getEncoded)
      // The private key is written unencrypted as "PRIVATE KEY", which getPrivateKeyFromPEM
      // accepts only with forceEncrypted false.
      writePemToDisk(keyFile,"PRIVATE KEY",keyPair.getPrivate.getEncoded)
      writePemToDisk(keyFilePub,"PUBLIC KEY",keyPair.getPublic.getEncoded)

      certFile
    }

    /**
      * Create key and certificate signing request (CSR). The CSR can be used to request the certificate from a
      * certificate authority. The private key is stored encrypted with the encryption key.
      */
    def createCSR(certDir: File, subjectName: String, provider: String = defaultProvider, keySize: Int = defaultKeySize): Unit = {
      import SslConfigurationComponent._

      SslConfigurationComponent.addBouncyCastleProvider(provider)
      // Validation runs before key generation, so bad input fails fast with
      // IllegalArgumentException and writes nothing.
      require(certDir.exists && certDir.isDirectory, "'certDir' must be an existing directory")
      require(keySize > 0, "'keySize' must be > 0")
      // For example, 4096 passes while 3000 fails.
      require(keySize % 1024 == 0, "'keySize' must be a multiple of 1024")
      require(provider.trim.nonEmpty, "'provider' must be non-empty")
      require(subjectName.trim.nonEmpty, "'subjectName' must be non-empty")
      require(subjectName.length <= 64, "'subjectName' must be at most 64 characters long")
      require(ValidSubjectNameChars.matches(subjectName), "'subjectName' must only contain the digits 0-9, lowercase characters a-z and the dash ('-').")

      logger.info("Creating public private key pair and CSR.")
      val keyPairGenerator = KeyPairGenerator.getInstance("RSA", provider)
      keyPairGenerator.initialize(keySize, SecRandom)
      val keyPair = keyPairGenerator.generateKeyPair()
      val keyFilePriv = new File(certDir, iotPrivateKeyFileName)
      val keyFilePub = new File(certDir, iotPublicKeyFileName)
      val csrFile = new File(certDir, iotCsrFileName)

      val sigGen = new JcaContentSignerBuilder(signatureAlgo).setProvider(provider).build(keyPair.getPrivate)
      // The request subject holds only the common name, unlike createCertificate, which adds
      // organisation and unit.
      val csr = new JcaPKCS10CertificationRequestBuilder(
        new X500NameBuilder().addRDN(BCStyle.CN, subjectName).build,
        keyPair.getPublic
      ).build(sigGen)

      // Encryption happens before any write, so a refused default key aborts with no files
      // written.
      val privKeyWithPassphrase = encryptPrivateKey(keyPair.getPrivate)
      logger.info("Saving certificates public/private key and CSR.")
      writePemObjectToDisk(keyFilePriv, privKeyWithPassphrase)
      writePemToDisk(keyFilePub, "PUBLIC KEY", keyPair.getPublic.getEncoded)
      writePemToDisk(csrFile, "NEW CERTIFICATE REQUEST", csr.getEncoded)
    }

    def readCsr(certDir: File, provider: String = defaultProvider)(implicit ec: ExecutionContext): Future[String] = {
      SslConfigurationComponent.addBouncyCastleProvider(provider)
      // The file name comes from the component's SslConfiguration instance, which is the same
      // constant as this instance's iotCsrFileName.
      val file = new File(certDir, SslConfiguration.iotCsrFileName)
      // A missing path or a directory yields a failed Future instead of a thrown exception.
      if (!file.exists || !file.isFile) {
        Future.failed(new FileNotFoundException(s"CSR file in $certDir does not exist or is not a file"))
      } else {
        // The read runs on the given ExecutionContext with a limit of 100 * 1024 = 102400 bytes,
        // and flatMap turns its Try into the Future's own success or failure.
        Future(
          FileUtils.readTinyFileContent(
            new File(certDir, SslConfiguration.iotCsrFileName),
            100 * 1024,
            StandardCharsets.UTF_8
          ).map(_.trim)
        ).flatMap { result => Future.fromTry(result) }
      }
    }

    private[spray] def writePemToDisk(file: File, header: String, encoded: Array[Byte]): Unit =
      writePemObjectToDisk(file, new PemObject(header, encoded))

    /**
     * The PEM is written to a temporary file and only then moved over the target, so readers never
     * see a half-written file.
     */
    private[spray] def writePemObjectToDisk(file: File, data: PemObject): Unit = {
      executeActionOnTempFileFirst(file) { file =>
        IOUtils.withCloseable(new PemWriter(new FileWriter(file))) { pem =>
          try {
            pem.writeObject(data)
            // The writer buffers, so flushing here lets a failed disk write reach the catch below
            // instead of the close, which drops its error.
            pem.flush()
          }
          catch {
            // IOException is logged and rethrown so the rename in executeActionOnTempFileFirst
            // does not run on a failed write.
            case ex: IOException =>
              logger.error("writePemToDisk failed", ex)
              throw ex
          }
        }
      }
    }

    private[this] def executeActionOnTempFileFirst(outFile: File)(action: File => Unit): Unit = {
      // The temp file sits in the target's directory so the rename stays within one directory;
      // createTempFile needs a prefix of at least three characters, which every file name here
      // has.
      val tmpFile = File.createTempFile(outFile.getName, null, outFile.getParentFile)
      if (!tmpFile.exists)
        throw new IOException("Cannot create temporary certificate file.")

      action(tmpFile)

      // The target is replaced only after the action returns normally; if the action throws, this
      // line is never reached.
      if (!tmpFile.renameTo(outFile))
        throw new IOException("Could not rename temporary certificate file.")
    }

    /**
      * Distributes the info.names and info.addresses so that one is used as subject and the remaining inside
      * of the subject alternative names part of the certificate.
      * @return (SubjectName,RemainingNames,RemainingAddresses)
      */
    private def names(info:CertificateInfo): (X500Name, Seq[String], Seq[String]) = {
      if (info.names.isEmpty) {
        (buildName(info.ipAddresses.headOption, info.organization, info.organizationalUnit), info.names, info.ipAddresses.drop(1))
      }
      else{
        (buildName(info.names.headOption, info.organization, info.organizationalUnit), info.names.drop(1), info.ipAddresses)
      }
    }

    /**
     * With no common name, as when both names and addresses are empty, the subject holds only O
     * and OU.
     */
    private def buildName(commonName:Option[String], org:String, orgUnit:String):X500Name = {
      val x500NameBld = new X500NameBuilder(BCStyle.INSTANCE)
      commonName.foreach(x500NameBld.addRDN(BCStyle.CN, _))
      x500NameBld.addRDN(BCStyle.O,org)
      x500NameBld.addRDN(BCStyle.OU,orgUnit)
      x500NameBld.build
    }

    /**
     * Forwards to the enclosing component's factory, which the self-type guarantees is present.
     */
    override implicit protected def loggerFactory: com.renvaro.controller.utils.logging.LoggerFactory = SslConfigurationComponent.this.loggerFactory

    /**
      * Information used to create a certificate.
      *
      * @param names DNS names; the first one becomes the common name, the rest subject alternative names
      * @param ipAddresses IP addresses; the first one becomes the common name if no names are given,
      *                    otherwise all of them become subject alternative names
      */
    case class CertificateInfo(names: Seq[String],
                               ipAddresses: Seq[String],
                               organization: String,
                               organizationalUnit: String,
                               startDate: DateTime = new DateTime(System.currentTimeMillis).minusDays(1),
                               expiryDate: DateTime = new DateTime(System.currentTimeMillis).plusYears(100)
                              )
  }
}

private object SslConfigurationComponent {
  /**
   * Matched against the whole subject name, so a single disallowed character anywhere rejects it.
   */
  private val ValidSubjectNameChars = "[a-z0-9\\-]+".r

  /**
   * Provider names other than the two known constants leave the registered providers unchanged.
   */
  def addBouncyCastleProvider(name: String): Unit = {
    import SecurityProviderConstants._
    // For the Android name, BouncyCastle is added only if no provider of that name is registered
    // yet.
    if (name == AndroidSecurityProvider && Option(Security.getProvider(name)).isEmpty) {
      Security.addProvider(new BouncyCastleProvider)
    } else if (name == JvmSecurityProvider) {
      val bc = new BouncyCastleProvider
      Security.removeProvider(bc.getName)
      Security.addProvider(bc)
    }
  }
}
