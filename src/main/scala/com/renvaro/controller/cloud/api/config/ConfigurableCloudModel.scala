/*
 * Builds the information-model tree for the cloud connection as an immutable domain definition
 * whose initial values come partly from the supplied CloudConfiguration and partly from fixed
 * defaults. The top-level domain holds device identity, service endpoints, send intervals, message
 * and event offsets, a nested authentication domain, the enabled flag and a calculated connection
 * state. A private helper builds the provisioning subdomain, which modelDefinition appends as the
 * last child. Both methods are defs, so each call reads cloudConfiguration.cloud again and returns
 * a new definition.
 */
package com.renvaro.controller.cloud.api.config

import com.renvaro.controller.common.informationmodel.patterns.CloudModel
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.patterns.cloud.CloudExtensionPattern
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{ EnabledElement, StateElement }
import com.renvaro.controller.utils.time._
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements._
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.symbollists.ConnectionState

import com.renvaro.controller.common.informationmodel.symbollists.ProvisioningState
import com.renvaro.controller.common.informationmodel.symbollists.CertificateState

/**
 * Describes the information model of the cloud connection.
 */
class ConfigurableCloudModel(cloudConfiguration: CloudConfiguration, isSimulated: Boolean = false) extends CloudModel {

  /**
   * Defaults that do not come from configuration are fixed here: device id and hub URL start
   * empty, both sequence offsets start at zero, and the history offset starts at the Joda epoch
   * DateTime(0L). The two schedule intervals are converted with asJoda into DurationValueType
   * values, and they are the only variables marked externallyWriteable. The certificate and
   * connection states are calculated variables rather than persisted ones. The connection state's
   * starting value follows the enabled flag: enabled = true yields ConnectionState.Offline, and
   * enabled = false yields ConnectionState.Disabled.
   */
  override def modelDefinition = {
    // The arguments are the description, the ordered child definitions and CloudExtensionPattern.
    // The actor factory provider is passed in a separate second argument list. The OAuth client id
    // and secret are not top-level children; they sit in their own nested authentication domain,
    // which is wrapped in a ChildDefinition and uses the same immutable factory provider.
    DomainDefinition("Cloud preferences and controls domain",
      Seq(
        DefinitionsFactory.persistedVariable(
          name = DeviceIdElement,
          initialValue = "",
          description = "Device in cloud registered id.")(StringValueType),
        DefinitionsFactory.persistedVariable(
          name = IoTHubURLElement,
          initialValue = "",
          description = "Cloud event hub URL.")(StringValueType),
        DefinitionsFactory.persistedVariable(
          name = AssociationServiceBaseUriElement,
          initialValue = cloudConfiguration.cloud.associationServiceBaseUri,
          description = "DeviceTenantAssociationService URI")(StringValueType),
        DefinitionsFactory.persistedVariable(
          name = AuthenticationServiceBaseUriElement,
          initialValue = cloudConfiguration.cloud.authenticationServiceBaseUri,
          description = "AuthenticationService URI")(StringValueType),
        DefinitionsFactory.calculatedVariable(
          name = CertificateStateElement,
          initialValue = CertificateState.Unknown,
          description = "Current state of the device certificate."
        )(CertificateState.ValueType),
        DefinitionsFactory.persistedVariable(
          name = SequenceNumberElement,
          initialValue = 0,
          description = "Sequence number of the last sent EAI items message.")(IntValueType),
        DefinitionsFactory.persistedVariable(
          name = UpdateIntervalElement,
          initialValue = cloudConfiguration.cloud.statusDataScheduleInterval.asJoda,
          description = "Interval in which data is sent to the cloud.",
          externallyWriteable = true
        )(DurationValueType),
        DefinitionsFactory.persistedVariable(
          name = FullUpdateIntervalElement,
          initialValue = cloudConfiguration.cloud.fullStatusDataScheduleInterval.asJoda,
          description = "Interval in which full information model tree data is sent to cloud, instead of incremental.",
          externallyWriteable = true
        )(DurationValueType),
        DefinitionsFactory.persistedVariable(
          name = EventIdOffsetElement,
          initialValue = 0L,
          description = "Sequence number of the last sent EAI Event message.")(LongValueType),

        DefinitionsFactory.persistedVariable(
          name = HistoryOffsetElement,
          initialValue = new org.joda.time.DateTime(0L),
          description = "Offset of the last History Data sent to the cloud.")(DateTimeValueType),

        new ChildDefinition(
          name = AuthenticationElement,
          DomainDefinition(
            description = "Authentication details",
            children = Seq(
              DefinitionsFactory.persistedVariable(
                name = OAuthClientIdElement,
                initialValue = cloudConfiguration.cloud.oauthClientId,
                description = "The OAuth client ID to use for authentication")(StringValueType),
              DefinitionsFactory.persistedVariable(
                name = OAuthClientSecretElement,
                initialValue = cloudConfiguration.cloud.oauthClientSecret,
                description = "The OAuth client secret to use for authentication")(StringValueType)))(
            ImmutableDomainActorFactoryProvider)),

        DefinitionsFactory.persistedVariable(
          name = EnabledElement,
          initialValue = cloudConfiguration.cloud.enabled,
          description = "Cloud connection enabled state.")(BooleanValueType),

        DefinitionsFactory.calculatedVariable(
          name = ConnectionStateElement,
          initialValue = if (cloudConfiguration.cloud.enabled) ConnectionState.Offline else ConnectionState.Disabled,
          description = "The current state of the cloud connection.")(ConnectionState.ValueType),
        provisioningDefinition),

      CloudExtensionPattern)(
      ImmutableDomainActorFactoryProvider)
  }

  /**
   * Wraps the provisioning subdomain in a ChildDefinition under ProvisioningElement, reusing the
   * parent domain's description text. The global endpoint and id scope are seeded from
   * configuration. A Cmd command element starts at Cmd.Nothing, and a persisted state starts at
   * ProvisioningState.NotProvisioned. Because the subdomain is built from the same
   * cloudConfiguration on every call, any change to the configuration object shows up in the next
   * definition built.
   */
  private def provisioningDefinition = new ChildDefinition(ProvisioningElement, DomainDefinition("Cloud preferences and controls domain",
    Seq(
      DefinitionsFactory.persistedVariable(
        name = GlobalEndPointElement,
        initialValue = cloudConfiguration.cloud.globalEndPoint,
        description = "Cloud global end point for the provisioning.")(StringValueType),
      DefinitionsFactory.persistedVariable(
        name = IdScopeElement,
        initialValue = cloudConfiguration.cloud.idScope,
        description = "Provisioning scope id.")(StringValueType),
      DefinitionsFactory.cmd(Cmd, Cmd.Nothing),
      DefinitionsFactory.persistedVariable(
        name = StateElement,
        initialValue = ProvisioningState.NotProvisioned,
        description = "Provisioning state.")(ProvisioningState.ValueType)))(

    ImmutableDomainActorFactoryProvider))
}
