/*
 * Generates a key pair and certificate signing request for this device, has the remote signing
 * service sign it, and installs the result. The device id comes from the system id read from the
 * information model actor. The CSR is uploaded, then the service is polled until it returns a
 * multipart body with the certificate and chain. The certificate is checked against the freshly
 * generated private key. The key, certificate and chain are written to the paths in the cloud
 * config, and the CSR directory is then deleted. An optional callback receives a Progress value at
 * each stage, and the failure types describe how the signing exchange can end.
 */
package com.renvaro.controller.servicebinding.certificates

import java.io.File
import java.security.cert.CertificateParsingException
import java.util.concurrent.TimeUnit

import akka.Done
import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ParserSettings
import akka.http.scaladsl.unmarshalling.{Unmarshal, Unmarshaller}
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.renvaro.controller.cloud.api.DeviceId
import com.renvaro.controller.cloud.api.certificate.Certificate.PublicPrivateKeyMismatchException
import com.renvaro.controller.cloud.api.config.CloudConfigWithCA
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType}
import com.renvaro.controller.servicebinding.certificates.CloudCertificateUtilities.CreateAndSignCSRResults.Progress
import com.renvaro.controller.servicebinding.spray.{ServiceRouteComponent, SslConfigurationComponent}
import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import org.joda.time.Instant

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}
import scalaj.http.{Http, HttpRequest, HttpResponse}

object CloudCertificateUtilities {

  /**
   * Each step starts only after the previous one succeeds, and the first failure skips the rest.
   * An exception thrown by FileUtils.copy inside flatMap also fails the returned future.
   */
  def copyPrivatePublicKeyPair(sourcePrivateKeyFile: File, targetPrivateKeyFile: File, signedPublicKey: String, targetPublicKeyFile: File, chainOfTrust: Option[String], targetChainOfTrust: File)(implicit ec: ExecutionContext): Future[Done] = {

    /**
      * This will remove previous keys and chain of trust if existed.
      */
    def cleanUpOldFiles(): Future[Done] = Future {
      // Old files are removed before anything is written, so each target is written fresh. The
      // results of delete are not checked.
      if (targetPrivateKeyFile.exists()) targetPrivateKeyFile.delete()
      if (targetPublicKeyFile.exists()) targetPublicKeyFile.delete()
      if (targetChainOfTrust.exists()) targetChainOfTrust.delete()

      Done
    }

    def writeChainOfTrust(): Future[Long] = {
      chainOfTrust match {
        // A chain that is None, empty or only whitespace leaves the chain file absent, because the
        // cleanup already deleted it, and yields 0.
        case Some(chain) if chain.trim.nonEmpty => FileUtils.writeStringToNewFile(chain, targetChainOfTrust)
        case _ =>  Future.successful[Long](0)
      }
    }

    cleanUpOldFiles()
      .flatMap(_ =>Future.successful(FileUtils.copy(sourcePrivateKeyFile, targetPrivateKeyFile))
        .flatMap(_ => FileUtils.writeStringToNewFile(signedPublicKey, targetPublicKeyFile)
          .flatMap(_ => writeChainOfTrust()).map(_ => Done)))
  }

  /**
   * Completes with the device id string once a new key pair and CSR exist in certDir. It fails if
   * the ask times out, the system id path is missing, or the reply is anything else.
   */
  def createCSR(informationModelRoot: ActorRef, certDir: File, sslConfigurationComponent: SslConfigurationComponent)(implicit timeout: Timeout, logger: Logger, ec: ExecutionContext) : Future[String] = {

    val promise = Promise[String]()

    // The reply arrives untyped, and the implicit timeout bounds the wait.
    val subjectNameF = informationModelRoot ? AddressedV2(ServiceRouteComponent.SystemIdPath, SessionData.defaultSystem, Read)

    // The CSR is created for the device id derived from the system id
    subjectNameF map {
      // Only a string system id leads to CSR creation; the map yields either a DeviceId or the
      // untouched reply for onComplete to classify.
      case ReadResponse(_, ValueOnly(ValueType.StringValueType(systemId))) =>
        val deviceId = DeviceId.fromSystemId(systemId)
        logger.info(s"Creating public private key pair together with certificate sign request using the " +
          s"common name '${deviceId.value}' (based on the system id '$systemId').")
        // Wiping the directory keeps stale keys or CSRs from mixing with the new ones; the outcome
        // of deleteRecursively is not checked.
        if(certDir.exists())
          FileUtils.deleteRecursively(certDir).isEmpty
        certDir.mkdirs()
        // Runs inside the map, so an exception here surfaces through the Failure branch below.
        sslConfigurationComponent.SslConfiguration.createCSR(certDir, deviceId.value)

        deviceId

      // Passing other replies through unchanged lets onComplete recognise PathNotFound separately
      // from unexpected replies.
      case other => other
    } onComplete {
      case Success(PathNotFound(path: Path, _, _)) =>
        val msg = s"Path ${path} could not be found."
        logger.error(msg)
        promise.failure(new RuntimeException(msg))
      case Success(deviceId: DeviceId) =>
        promise.success(deviceId.value)
      case Success(other) =>
        val msg = s"The code says success but it can't be one: $other"
        logger.error(msg)
        promise.failure(new RuntimeException(msg))
      case Failure(other) =>
        logger.error(s"Could not read systemID from information model.", other)
        promise.failure(other)
    }
    promise.future
  }

  /**
    * Verifies the signed entity against the private key, copies the key pair and cleans up the CSR directory
    */
  def verifyCopyAndCleanUp(entity: String, cloudConfig: CloudConfigWithCA,
                           sslConfigurationComponent: SslConfigurationComponent, csrCertDir: File, chainOfTrust : Option[String])
                          (implicit ec: ExecutionContext, logger: Logger): Future[Done] = {
    // This is the key createCSR wrote into the same directory. It is loaded in a Future, then the
    // signed entity is verified against it and the files are copied; the CSR directory is deleted
    // last.
    val privateKeySourceFile = new File(csrCertDir, sslConfigurationComponent.SslConfiguration.iotPrivateKeyFileName)
    val privateKeyF: Future[Option[java.security.PrivateKey]] = Future {
      // This might be long running?
      sslConfigurationComponent.SslConfiguration.getPrivateKeyFromPEM(privateKeySourceFile)
    }
    privateKeyF
      .map { privateKey =>
        val privateKeyStr = privateKey.map(
          X509Utilities.privateKeyToString
        ).getOrElse {
          // This should never happen as the CSR has been created in the same chain
          "NO_KEY_PROVIDED"
          // TODO: Do something to inform the user.
        }

        privateKey -> privateKeyStr
      }
      .flatMap { case (privateKey, privateKeyStr: String) =>
        verify(entity, privateKeyStr)
      }.flatMap { verifiedEntity => // The future contains the entity at this point
        // The leaf key, the leaf public PEM and the signer chain go to the three paths configured
        // under cloud.
        copyPrivatePublicKeyPair(privateKeySourceFile,
          new File(cloudConfig.cloud.leafPrivateKeyFilePath),
          verifiedEntity,
          new File(cloudConfig.cloud.leafPublicPemFilePath),
          chainOfTrust,
          new File(cloudConfig.cloud.signerCertificatesFilePath)
        )
      }.flatMap { _ =>
      Future {
        // Delete the CSR
        if (FileUtils.deleteRecursively(csrCertDir).nonEmpty) {
          logger.error("Failed to clean up CSR directory after a valid certificate has been uploaded")
        }
      }.map(_ => Done)
    }
  }

  /**
    * Verifies that the given entity and the private key match.<br/>
    * If the signing service returned an error instead of the entity there will be
    * a [[PublicPrivateKeyMismatchException]]
    *
    * @param signedPublicKey The message read from the certificate signing service
    * @param privateKey      The private key used to sign
    * @return The signed public key
    */
  def verify(signedPublicKey: String, privateKey: String)(implicit ec: ExecutionContext): Future[String] = {
    // A blank entity fails at once without touching the key. Parse errors become
    // PublicPrivateKeyMismatchException with the cause attached, so an unparseable service reply
    // and a real mismatch fail the same way. Other exceptions pass through unchanged.
    if (signedPublicKey.trim.isEmpty) {
      Future.failed(new IllegalArgumentException("The given public key can't be empty"))
    } else {
      Future {
        if (X509Utilities.publicPrivateKeyMatch(signedPublicKey, privateKey)) {
          signedPublicKey
        } else {
          throw new PublicPrivateKeyMismatchException()
        }
      }.recoverWith {
        case e: CertificateParsingException =>
          Future.failed(new PublicPrivateKeyMismatchException("Failed to parse public/private key", e))
      }
    }
  }

  /**
   * createAndSignCSRWithCloudService reports Generated, then Uploaded, then WaitingForSigning once
   * per poll, then Signed and Finished.
   */
  object CreateAndSignCSRResults {

    sealed trait Progress

    object Progress {

      case object Generated extends Progress

      case object Uploaded extends Progress

      /**
       * startTime stays fixed across all polls, currentTry counts from 1, and maxTries is the
       * total number of polls.
       */
      case class WaitingForSigning(startTime: Instant, currentTry: Int, maxTries: Int) extends Progress

      case object Signed extends Progress

      case object Finished extends Progress

    }

    object Failures {

      /**
       * TokenInvalidException means the poll got 403, and SigningTimeoutException means 404
       * persisted after the last retry. SigningServiceException means the CSR upload was not 2xx.
       * UnexpectedException covers any other poll status, including a 2xx without a Content-Type
       * header.
       */
      case object TokenInvalidException extends Exception

      case object SigningTimeoutException extends Exception

      case class SigningServiceException(httpResponse: HttpResponse[_]) extends Exception {
        /**
         * Puts the HTTP status code in front of the full response.
         */
        override def toString: String = {
          s"SigningServiceException(${httpResponse.code} : $httpResponse)"
        }
      }

      case class UnexpectedException(httpResponse: HttpResponse[_]) extends Exception

    }

  }

  /**
    * Generates a CSR, sends it to the signing service and polls for the signed certificate.
    * Polling is retried while the certificate is not ready yet.
    */
  def createAndSignCSRWithCloudService(informationModelRoot: ActorRef, sslConfigurationComponent: SslConfigurationComponent, token: String, httpFactory: String => HttpRequest = Http.apply)
                                      (onProgress: Progress => Future[Unit] = _ => Future.successful(()))(implicit loggerFactory: LoggerFactory, ec: ExecutionContext, actorSystem: ActorSystem): Future[akka.Done] = {
    import CreateAndSignCSRResults.Failures._

    // The timeout bounds the information model ask in createCSR. The materializer exists for this
    // call only and is shut down by the andThen at the end, on success or failure.
    implicit val timeout: Timeout = Timeout(5, TimeUnit.SECONDS)
    implicit val logger: Logger = loggerFactory(this.getClass)
    implicit val materializer = ActorMaterializer.create(actorSystem)
    val cloudConfig = CloudConfigWithCA(actorSystem.settings.config)(loggerFactory)
    val serviceUrl = cloudConfig.cloud.certSigningServiceUrl
    val csrCertDir = new File(cloudConfig.cloud.generatedCertificateDirPath)

    // tries is the number of retries still allowed. Starting at tries 20 and currentTry 1 gives
    // maxTries 21, and after one retry 19 plus 2 is still 21. That allows at most 21 GET requests
    // with a 3 second delay after each 404.
    def pollCertResult(deviceId: String, tries: Int, startTime: Instant, currentTry: Int): Future[(String, String)] = {
      import akka.pattern.after

      for {
        // maxTries receives the total number of polls, so it stays fixed while currentTry
        // rises from 1.
        _ <- onProgress(Progress.WaitingForSigning(startTime, currentTry, currentTry + tries))
        // scalaj's asString blocks the calling thread; here it runs inside the future chain after
        // the progress callback completes.
        response = httpFactory(s"$serviceUrl/api/v1/certificate/$deviceId").header("Authorization", token).asString
        contentType = {
          // The fixed prefix length is cut from the first Content-Type value. For example,
          // "multipart/form-data; boundary=abc" yields the boundary "abc".
          val boundaryPrefix = "multipart/form-data; boundary="
          val boundaryOpt = response.headers.get("Content-Type")
            .flatMap(_.headOption)
            .map(_.drop(boundaryPrefix.length))
          boundaryOpt match {
            case Some(boundary) if response.is2xx =>
              Some(ContentType(MediaTypes.`multipart/form-data`.withBoundary(boundary)))
            case _ => None
          }
        }
        result <- contentType match {
          case Some(t) =>
            val entity = HttpEntity(t, response.body.getBytes)
            val unmarshal = Unmarshal(entity)
            val parserSettings = ParserSettings.default(actorSystem)
            val eventualFormData = unmarshal.to[Multipart.FormData](
              Unmarshaller.multipartFormDataUnmarshaller(parserSettings = parserSettings), ec, materializer)

            eventualFormData.flatMap { formData =>

              // toStrict buffers every part in memory, failing if that takes longer than 5
              // seconds.
              val eventualResult: Future[(String, String)] = formData.toStrict(5.seconds).flatMap { entity_ =>

                // Takes the first part with the given name and decodes its bytes as UTF-8.
                def strictPart(name: String): Option[String] = entity_.strictParts.find(_.name == name).map(_.entity.data.utf8String)

                // Both parts are required; if either is missing the poll fails rather than
                // retrying.
                val result = for {
                  cert <- strictPart("certificate")
                  chain <- strictPart("chain")
                } yield (cert, chain)

                result.fold {
                  Future.failed[(String, String)](new IllegalArgumentException("certificate or chain not transmitted!"))
                } { r: (String, String) =>
                  Future.successful(r)
                }
              }

              eventualResult
            }
          case None =>

            response.code match {
              case 403 => Future.failed(TokenInvalidException)
              // A 404 means the certificate is not signed yet. after waits on the scheduler
              // without blocking a thread, then polls again with one fewer retry.
              case 404 => // certificate not ready
                if (tries > 0) {

                  val retryResult = after(3.seconds, actorSystem.scheduler) {
                    pollCertResult(deviceId, tries - 1, startTime, currentTry + 1)
                  }
                  retryResult
                }
                else Future.failed(SigningTimeoutException)
              case _ => Future.failed(UnexpectedException(response))
            }
        }
      } yield result
    }

    (for {
      // Everything must run in this order: the CSR file only exists after createCSR, the upload
      // needs the read CSR, and polling needs the device id it returned.
      deviceId <- createCSR(informationModelRoot, csrCertDir, sslConfigurationComponent)

      csr <- sslConfigurationComponent.SslConfiguration.readCsr(csrCertDir)

      _ <- onProgress(Progress.Generated)

      // Wrapped in a Future because asBytes blocks until the upload completes.
      response <- Future {
        httpFactory(s"$serviceUrl/api/v1/csr/${deviceId}").header("Authorization", token).postData(csr).asBytes
      }

      _ <- onProgress(Progress.Uploaded)

      (key, chain) <- if (response.is2xx) {
        pollCertResult(deviceId, 20, Instant.now(), 1)
      } else {
        Future.failed(SigningServiceException(response))
      }
      _ <- onProgress(Progress.Signed)
      // The certificate is the signed entity checked against the CSR's private key, and the chain
      // goes to the signer certificates file.
      done <- verifyCopyAndCleanUp(key, cloudConfig, sslConfigurationComponent, csrCertDir, Some(chain))
      _ <- onProgress(Progress.Finished)
    } yield done).andThen { case _ => materializer.shutdown() }
  }
}
