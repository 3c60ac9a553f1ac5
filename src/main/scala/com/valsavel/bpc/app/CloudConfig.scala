package com.valsavel.bpc.app

import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.Logger

import scala.util.{Failure, Success}
import scala.concurrent.{ExecutionContext, Future}
import java.io.File

/**
 * Configuration of the cloud connectivity for engineering builds.
 */
object CloudConfig {
  val CloudConfigResourceName = "cloud.conf"

  /**
   * In case of an Engineering build: Checks if there is a cloud.conf at the external config path.
   * If it does not exists, one is created with default values to test against the VN test environment.
   *
   * This last step is done asynchronously. If it succeeds a log message is printed, containing the file path.
   * @param isEngineeringBuild Indicates if this is an Engineering build or a Client installation.
   */
  def checkAlternative(isEngineeringBuild: Boolean, externalConfigPath: String)(implicit executionContext: ExecutionContext, logger: Logger): Unit = {
    // Client installations never get a generated file.
    if (isEngineeringBuild) {
      val configFile = new File(externalConfigPath)
      // An existing file is left as it is; only a missing one triggers the copy.
      if(!configFile.exists()) {
        // The copy runs on the given execution context, so this method returns before the file is
        // written and failures only reach the log.
        Future(
          FileUtils.copyResourceToFile(CloudConfigResourceName, configFile)
        ).onComplete {
          case Success(file) =>
            logger.info(s"Generated engineering build cloud.config for VN test environment at: ${file.getAbsolutePath}")
          case Failure(ex) =>
            logger.error(s"Unable to write engineering build cloud.config at ${configFile.getAbsolutePath}.", ex)
        }
      }
    }
  }

}
