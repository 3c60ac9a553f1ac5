package com.renvaro.controller.cloud

import akka.actor.ActorRef
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.common.informationmodel.messages.{Changed, ChangedMultiple}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, ProvisioningState}
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.logging.Logger

object CloudMasterActor extends CloudActorConstants {

  private[cloud] object Data {
    case class Initializing(certificateOpt: Option[Certificate] = None, globalEndPointOpt: Option[String] = None,
                            idScopeOpt: Option[String] = None, provisioningCmdOpt: Option[Cmd.Symbol] = None,
                            provisioningStateOpt: Option[ProvisioningState.Symbol] = None, deviceIdOpt: Option[String] = None,
                            iotHubURLOpt: Option[String] = None, enabledOpt: Option[Boolean] = None,
                            authenticationServiceBaseUriOpt: Option[String] = None, associationServiceBaseUriOpt: Option[String] = None,
                            oAuthClientIdOpt: Option[String] = None, oAuthClientSecretOpt: Option[String] = None) extends CloudMasterActor.Data {

      /**
       * True only once all twelve fields, including the certificate, are Some.
       */
      def isInitialized: Boolean = {
        !certificateOpt.isEmpty && !globalEndPointOpt.isEmpty && !idScopeOpt.isEmpty && !provisioningCmdOpt.isEmpty &&
          !provisioningStateOpt.isEmpty && !deviceIdOpt.isEmpty && !iotHubURLOpt.isEmpty && !enabledOpt.isEmpty &&
          !authenticationServiceBaseUriOpt.isEmpty && !associationServiceBaseUriOpt.isEmpty && !oAuthClientIdOpt.isEmpty &&
          !oAuthClientSecretOpt.isEmpty
      }

      /**
       * Still initializing, so never online.
       */
      override def isOnline: Boolean = false

      /**
       * A missing enabled value counts as disabled.
       */
      override def isEnabled: Boolean = enabledOpt.contains(true)

      protected[cloud] def initializeWith(changes: ChangedMultiple, paths: CloudPaths, responseTarget: ActorRef,
                                          informationModel: ActorRef)(implicit logger: Logger): Initializing = {
        // Responses are applied in order, so a later value for the same path overwrites an earlier
        // one. The certificate is never set here and keeps whatever value this instance already
        // had.
        changes.responses.foldLeft(this)((nextData, response) => response match {

          //Global EndPoint
          case Changed(paths.GlobalEndPointPath, _, ValueOnly(globalEndPoint: String)) =>
            nextData.copy(globalEndPointOpt = Some(globalEndPoint))

          //Id Scope
          case Changed(paths.IdScopePath, _, ValueOnly(idScope: String)) =>
            nextData.copy(idScopeOpt = Some(idScope))

          //Provisioning Cmd
          case Changed(paths.ProvisioningCmdPath, _, ValueOnly(provisioningCmd: Cmd.Symbol)) =>
            // Only Start triggers provisioning. Every received command is reset in the information
            // model and stored as Cmd.Nothing, so the data never holds Start.
            provisioningCmd match {
              case Cmd.Start => responseTarget ! MasterMessage.StartProvisioning
              case _ =>
            }
            resetProvisioningCmd(paths, informationModel, responseTarget)
            nextData.copy(provisioningCmdOpt = Some(Cmd.Nothing))

          //Provisioning State
          case Changed(paths.ProvisioningStatePath, _, ValueOnly(provisioningState: ProvisioningState.Symbol)) =>
            nextData.copy(provisioningStateOpt = Some(provisioningState))

          //Device id
          case Changed(paths.DeviceIdPath, _, ValueOnly(deviceId: String)) =>
            nextData.copy(deviceIdOpt = Some(deviceId))

          //IoTHub URL
          case Changed(paths.IoTHubURLPath, _, ValueOnly(iotHubUrl: String)) =>
            nextData.copy(iotHubURLOpt = Some(iotHubUrl))

          //Enabled
          case Changed(paths.EnabledPath, _, ValueOnly(enabled: Boolean)) =>
            nextData.copy(enabledOpt = Some(enabled))

          //Authentication Base URI
          case Changed(paths.AuthenticationServiceBaseUriPath, _, ValueOnly(authenticationServiceBaseUri: String)) =>
            nextData.copy(authenticationServiceBaseUriOpt = Some(authenticationServiceBaseUri))

          //Association Base URI
          case Changed(paths.AssociationServiceBaseUriPath, _, ValueOnly(associationServiceBaseUri: String)) =>
            nextData.copy(associationServiceBaseUriOpt = Some(associationServiceBaseUri))

          //OAuth Client Id
          case Changed(paths.OAuthClientIdPath, _, ValueOnly(oAuthClientId: String)) =>
            nextData.copy(oAuthClientIdOpt = Some(oAuthClientId))

          //OAuth Client Secret
          case Changed(paths.OAuthClientSecretPath, _, ValueOnly(oAuthClientSecret: String)) =>
            nextData.copy(oAuthClientSecretOpt = Some(oAuthClientSecret))

          //Unknown change
          case Changed(path, _, ValueOnly(value)) =>
            logger.debug(s"Unknown change: $value in $path")
            nextData
        })
      }

      /**
       * Throws IllegalStateException unless isInitialized holds. Use fold to avoid the exception.
       */
      def createCurrentData: CurrentData = {
        if (!isInitialized) {
          throw new IllegalStateException("Current state not yet initialized!")
        }

        CurrentData(
          certificateOpt.get, globalEndPointOpt.get, idScopeOpt.get, provisioningCmdOpt.get, provisioningStateOpt.get,
          deviceIdOpt.get, iotHubURLOpt.get, enabledOpt.get, authenticationServiceBaseUriOpt.get,
          associationServiceBaseUriOpt.get, oAuthClientIdOpt.get, oAuthClientSecretOpt.get
        )
      }

      /**
       * Returns the default without building CurrentData while any field is still None.
       */
      def fold[A](notInitializedDefault: A)(initialized: CurrentData => A): A = {
        if (isInitialized) {
          initialized(createCurrentData)
        } else {
          notInitializedDefault
        }
      }
    }

  }

}
