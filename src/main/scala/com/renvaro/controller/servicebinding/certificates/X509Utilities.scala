package com.renvaro.controller.servicebinding.certificates

import java.io.{ByteArrayInputStream, InputStreamReader, StringWriter}
import java.nio.charset.StandardCharsets
import java.security.PrivateKey
import java.security.cert.{CertificateParsingException, CertificateFactory, X509Certificate}

import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.signers.RSADigestSigner
import org.bouncycastle.crypto.util.{PrivateKeyFactory, PublicKeyFactory}
import org.bouncycastle.openssl.{PEMKeyPair, PEMParser}
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

import scala.util.control.NonFatal

object X509Utilities {

  /**
   * Verifies whether the passed in public and private keys are a valid pair by
   * signing a message with the private key and verifying that signature with the public key.
   *
   * Successful verification of the signature is considered proof that the supplied
   * keys are a valid pair.
   *
   * @param publicPem X509 certificate pem representing public key
   * @param privateKey PEM encoded private key
   * @return true if the passed in key and certificate are, in fact, a private public key pair
   */
  @throws[CertificateParsingException]
  def publicPrivateKeyMatch(publicPem: String, privateKey: String): Boolean = {
    // These checks sit outside the try, so blank input raises IllegalArgumentException rather than
    // CertificateParsingException.
    require(publicPem.trim.nonEmpty, "'publicPem' must be non-empty")
    require(privateKey.trim.nonEmpty, "'privateKey' must be non-empty")
    try {
      // Accepts a full key pair or a bare PKCS#8 key. Any other parsed object is rejected,
      // including null when no PEM object is found.
      val privateKeyInfo = readPemObject(privateKey) match {
        case p: PEMKeyPair =>
          p.getPrivateKeyInfo
        case p: PrivateKeyInfo =>
          p
        case other =>
          throw new CertificateParsingException(s"Failed to parse private key, got unexpected result '$other'")
      }
      val privateKeyParameter: AsymmetricKeyParameter = PrivateKeyFactory.createKey(privateKeyInfo)

      val encodedPublicKey = readX509Certificate(publicPem).getPublicKey.getEncoded
      val publicKeyParameter = PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(encodedPublicKey)))

      // Any bytes would do, since the same bytes are signed and then verified.
      val verificationMessage = System.currentTimeMillis().toString
      val verificationMessageBytes = verificationMessage.getBytes(StandardCharsets.UTF_8)

      // Signs with SHA-512 and RSA, so only RSA key pairs can verify.
      val signer = new RSADigestSigner(new SHA512Digest)
      signer.init(true, privateKeyParameter)
      signer.update(verificationMessageBytes, 0, verificationMessageBytes.length)
      val signature = signer.generateSignature()

      val verifier = new RSADigestSigner(new SHA512Digest)
      verifier.init(false, publicKeyParameter)
      verifier.update(verificationMessageBytes, 0, verificationMessageBytes.length)
      // A mismatched pair returns false here instead of throwing.
      verifier.verifySignature(signature)
    } catch {
      // Every non-fatal failure is rethrown as CertificateParsingException, including the
      // unexpected-object case.
      case NonFatal(e) =>
        throw new CertificateParsingException(e)
    }
  }

  @throws[CertificateParsingException]
  def readX509Certificate(s: String): X509Certificate = {
    require(s.trim.nonEmpty, "'s' must be non-empty")
    try {
      val inputStream: ByteArrayInputStream = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))
      // Only the first certificate in the string is read.
      X509CertificateFactory.generateCertificate(inputStream).asInstanceOf[X509Certificate]
    } catch {
      case NonFatal(ex) =>
        throw new CertificateParsingException(ex)
    }
  }

  def privateKeyToString(privateKey: PrivateKey): String = {
    val sw = new StringWriter()
    val writer = new JcaPEMWriter(sw)
    writer.writeObject(privateKey)
    // Closing flushes the PEM writer; reading the buffer earlier could return incomplete text.
    writer.close()
    sw.getBuffer.toString
  }

  private[this] val X509CertificateFactory = CertificateFactory.getInstance("X.509")

  private def readPemObject(s: String): AnyRef = {
    val reader = new InputStreamReader(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)))
    val pemParser = new PEMParser(reader)
    pemParser.readObject()
  }
}
