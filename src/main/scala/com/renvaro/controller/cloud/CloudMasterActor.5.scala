package com.renvaro.controller.cloud

import akka.actor.{ActorRef, FSM}
import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.messages.{Changed, ChangedMultiple}
import com.renvaro.controller.common.informationmodel.structure.PathResolving
import com.renvaro.controller.common.informationmodel.symbollists.{ProvisioningState, Cmd}
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.logging.Logger

/**
  * Dealing with [[CloudMasterActor.MasterState]] in case of [[CloudMasterActor.MasterState.Provisioning]] encode stages in [[CloudMasterActor.Data]]
  *
  */
final class CloudMasterActor extends FSM[CloudMasterActor.MasterState, CloudMasterActor.Data] with AkkaLogging
  with PathResolving
  with InformationModelComponent
  with ForwarderEventSinkComponent {


}

object CloudMasterActor extends CloudActorConstants {

  sealed private[cloud] trait MasterState

  private[cloud] object MasterState {

    case object Initialize extends MasterState
    case object Idle extends MasterState
    case object Disabled extends MasterState
    case object Active extends MasterState

    /**
     * Associating is nested here for naming only; it is a separate MasterState, not a subtype of
     * Provisioning.
     */
    case object Provisioning extends MasterState {
      case object Associating extends MasterState
    }

  }

  sealed private[cloud] trait MasterMessage
  private[cloud] object MasterMessage {
    // Connection is enabled
    case object EnableConnection extends MasterMessage
    // Connection is disabled
    case object DisableConnection extends MasterMessage
    // Provisioning start is requested
    case object StartProvisioning extends MasterMessage
    // Provisioning stop is requested
    case object StopProvisioning extends MasterMessage
    // Provisioning failed
    case class ProvisioningFailed(exception: Throwable) extends MasterMessage
  }

  private case object ProvisioningTimeout

  final private[CloudMasterActor] case class PerformAssociation(deviceId: String, authToken: AuthJwt, deviceIdToken: String)

  private[cloud] object Data {
    case class CurrentData(certificate: Certificate,
                           globalEndPoint: String,
                           idScope: String,
                           provisioningCmd: Cmd.Symbol,
                           provisioningState: ProvisioningState.Symbol,
                           deviceId: String,
                           iotHubURL: String,
                           enabled: Boolean,
                           authenticationServiceBaseUri: String,
                           associationServiceBaseUri: String,
                           oAuthClientId: String,
                           oAuthClientSecret: String,
                           override val isOnline: Boolean = false,
                           deviceIdTokenOpt: Option[String] = None,
                           authTokenOpt: Option[AuthJwt] = None)
      extends Data {

      /**
       * isOnline, deviceIdTokenOpt and authTokenOpt are not carried over.
       */
      def toInitializing = Initializing(certificateOpt = Some(certificate),
        globalEndPointOpt = Some(globalEndPoint),
        idScopeOpt = Some(idScope),
        provisioningCmdOpt = Some(provisioningCmd),
        provisioningStateOpt = Some(provisioningState),
        deviceIdOpt = Some(deviceId),
        iotHubURLOpt = Some(iotHubURL),
        enabledOpt = Some(enabled),
        authenticationServiceBaseUriOpt = Some(authenticationServiceBaseUri),
        associationServiceBaseUriOpt = Some(associationServiceBaseUri),
        oAuthClientIdOpt = Some(oAuthClientId),
        oAuthClientSecretOpt = Some(oAuthClientSecret)
      )

      // Applies the changes; provisioning commands and enable changes are also forwarded to responseTarget
      protected[cloud] def handle(changes: ChangedMultiple, paths: CloudPaths, responseTarget: ActorRef, informationModel: ActorRef)(implicit logger: Logger): CurrentData = {
        // Changes are applied in the order received, each to the result of the previous one, so
        // when a path appears twice the later value wins. Messages to responseTarget are sent
        // during the fold, before the caller gets the returned data.
        changes.responses.foldLeft(this) {
          // Paths are stable identifiers, so each case tests the change path for equality with the
          // configured path instead of binding a new name.
          case (nextData, Changed(paths.GlobalEndPointPath, _, ValueOnly(globalEndPointValue: String))) => nextData.copy(globalEndPoint = globalEndPointValue)
          case (nextData, Changed(paths.IdScopePath, _, ValueOnly(idScopeValue: String))) => nextData.copy(idScope = idScopeValue)
          // Only Start and Stop are forwarded, but any command value, including one that is
          // neither, is reset and stored as Cmd.Nothing, so the command acts as a one-shot
          // trigger.
          case (nextData, Changed(paths.ProvisioningCmdPath, _, ValueOnly(cmd: Cmd.Symbol))) =>
            if (cmd == Cmd.Start) responseTarget ! MasterMessage.StartProvisioning
            else if (cmd == Cmd.Stop) responseTarget ! MasterMessage.StopProvisioning
            resetProvisioningCmd(paths, informationModel, responseTarget)
            nextData.copy(provisioningCmd = Cmd.Nothing)
          case (nextData, Changed(paths.ProvisioningStatePath, _, ValueOnly(stateValue: ProvisioningState.Symbol))) => nextData.copy(provisioningState = stateValue)
          case (nextData, Changed(paths.DeviceIdPath, _, ValueOnly(deviceIdValue: String))) => nextData.copy(deviceId = deviceIdValue)
          case (nextData, Changed(paths.IoTHubURLPath, _, ValueOnly(iotHubURLValue: String))) => nextData.copy(iotHubURL = iotHubURLValue)
          // A message is sent on every Enabled change, even when the value equals the current one.
          case (nextData, Changed(paths.EnabledPath, _, ValueOnly(enabledValue: Boolean))) =>
            if (enabledValue) responseTarget ! MasterMessage.EnableConnection
            else responseTarget ! MasterMessage.DisableConnection
            nextData.copy(enabled = enabledValue)
          case (nextData, Changed(paths.AssociationServiceBaseUriPath, _, ValueOnly(uriValue: String))) => nextData.copy(associationServiceBaseUri = uriValue)
          case (nextData, Changed(paths.AuthenticationServiceBaseUriPath, _, ValueOnly(uriValue: String))) => nextData.copy(authenticationServiceBaseUri = uriValue)
          case (nextData, Changed(paths.OAuthClientIdPath, _, ValueOnly(clientIdValue: String))) => nextData.copy(oAuthClientId = clientIdValue)
          case (nextData, Changed(paths.OAuthClientSecretPath, _, ValueOnly(clientSecretValue: String))) => nextData.copy(oAuthClientSecret = clientSecretValue)
          // Also catches known paths whose value has a different type than expected, e.g. a
          // non-String at IdScopePath. Such changes are only logged and leave the data unchanged.
          case (nextData, Changed(path, _, ValueOnly(value))) =>
            logger.debug(s"Unknown change: $value in $path")
            nextData
        }
      }

      override def isEnabled: Boolean = enabled
    }
  }

}
