/*
 * Derives every cloud configuration and state node's Path in the information model from a single
 * cloud root path. CloudPaths declares the paths and builds the Subscribe requests for the
 * configuration nodes. DefaultCloudPaths fills the paths in by appending element names to the root
 * or to the provisioning and authentication sub-paths. Callers build one DefaultCloudPaths per
 * cloud root and send the result of subscribes to the information model.
 */
package com.renvaro.controller.cloud

import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Subscribe, SubscriptionProperties}
import com.renvaro.controller.common.informationmodel.structure.Path

private[cloud] abstract class CloudPaths {
  val ProvisioningPath: Path
  val AuthenticationPath: Path
  val GlobalEndPointPath: Path
  val IdScopePath: Path
  val ProvisioningCmdPath: Path
  val ProvisioningStatePath: Path
  val DeviceIdPath: Path
  val IoTHubURLPath: Path
  val EnabledPath: Path
  val SystemIdPath: Path
  val AssociationServiceBaseUriPath: Path
  val AuthenticationServiceBaseUriPath: Path
  val OAuthClientIdPath: Path
  val OAuthClientSecretPath: Path
  val EventIdOffsetPath: Path
  val SequenceNumberPath: Path
  val HistoryOffsetPath: Path
  val CertificateStatePath: Path
  val ConnectionStatePath: Path

  /**
   * Builds one Subscribe request for each of the eleven listed configuration paths, addressed with
   * the default system session and all sharing the same subscription properties. Other paths get
   * no request: SystemIdPath, CertificateStatePath, ConnectionStatePath, the offset and sequence
   * paths, and the two parent paths.
   */
  def subscribes: Seq[AddressedV2[Subscribe]] = {
    val subscribe = Subscribe(SubscriptionProperties.defaultForAnyVariableValue(false))
    Seq(
      GlobalEndPointPath,
      IdScopePath,
      ProvisioningCmdPath,
      ProvisioningStatePath,
      DeviceIdPath,
      IoTHubURLPath,
      EnabledPath,
      AssociationServiceBaseUriPath,
      AuthenticationServiceBaseUriPath,
      OAuthClientIdPath,
      OAuthClientSecretPath).map(AddressedV2(_, SessionData.defaultSystem, subscribe))
  }
}

/**
 * Scala initialises vals in declaration order. AuthenticationPath and ProvisioningPath therefore
 * stay above the vals built from them, because moving them below would make those vals read null.
 * For example, with root R, GlobalEndPointPath is R / ProvisioningElement / GlobalEndPointElement.
 */
private[cloud] class DefaultCloudPaths(val CloudPath: Path) extends CloudPaths {
  override val AuthenticationPath: Path = CloudPath / CloudElements.AuthenticationElement
  override val ProvisioningPath: Path = CloudPath / CloudElements.ProvisioningElement
  override val GlobalEndPointPath: Path = ProvisioningPath / CloudElements.GlobalEndPointElement
  override val IdScopePath: Path = ProvisioningPath / CloudElements.IdScopeElement
  override val ProvisioningCmdPath: Path = ProvisioningPath / FunctionSubElements.CmdElement
  override val ProvisioningStatePath: Path = ProvisioningPath / FunctionSubElements.StateElement
  override val DeviceIdPath: Path = CloudPath / CloudElements.DeviceIdElement
  override val IoTHubURLPath: Path = CloudPath / CloudElements.IoTHubURLElement
  override val CertificateStatePath: Path = CloudPath / CloudElements.CertificateStateElement
  override val ConnectionStatePath: Path = CloudPath / CloudElements.ConnectionStateElement
  override val EnabledPath: Path = CloudPath / FunctionSubElements.EnabledElement
  /**
   * Starts at Path.empty rather than CloudPath, so the system id node sits at the top level
   * whatever cloud root is given.
   */
  override val SystemIdPath: Path = Path.empty / BaseElements.IdElement
  override val AssociationServiceBaseUriPath: Path = CloudPath / CloudElements.AssociationServiceBaseUriElement
  override val AuthenticationServiceBaseUriPath: Path = CloudPath / CloudElements.AuthenticationServiceBaseUriElement
  override val OAuthClientIdPath: Path = AuthenticationPath / CloudElements.OAuthClientIdElement
  override val OAuthClientSecretPath: Path = AuthenticationPath / CloudElements.OAuthClientSecretElement
  override val EventIdOffsetPath: Path = CloudPath / CloudElements.EventIdOffsetElement
  override val SequenceNumberPath: Path = CloudPath / CloudElements.SequenceNumberElement
  override val HistoryOffsetPath: Path = CloudPath / CloudElements.HistoryOffsetElement
}
