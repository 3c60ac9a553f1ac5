/*
 * Implements the same two service factories as the simple variant, but the web side builds a
 * WebServiceWithUserManagement, which also receives the userManagement member. The OPC side builds
 * an identical SimpleOpcService. Both methods pass initRemoteService the LocalState slot, its
 * setter and a deferred constructor closure. The self type brings in the actor system, logging,
 * symbol list registry, information model and optional history client that the constructors draw
 * on.
 */
package com.renvaro.controller.common.servicebinding.app

import java.io.File

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.ServiceEnablerParams
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistryComponent
import com.renvaro.controller.common.servicebinding.opc.SimpleOpcService
import com.renvaro.controller.common.servicebinding.web.WebServiceWithUserManagement
import AiAppWithWebServices._
import com.renvaro.controller.servicebinding.spray.{SprayOpcServiceComponent, SprayServiceBindingComponent}
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.Logging

trait AiAppWithUserManagementEnabledWebServices extends AiAppWithWebServices {
  this:     App with ActorSystemComponent  with AkkaLoggingComponent with Logging with SymbolListRegistryComponent with InformationModelComponent
        with OptionalHistoryClientComponent =>

  /**
   * Apart from extendedLoggingEnabled, nothing in serviceEnablerParams reaches the OPC service, so
   * other enabler settings leave it unchanged.
   */
  protected[this] def opcService(serviceEnablerParams: ServiceEnablerParams) = initRemoteService[SprayOpcServiceComponent](
    LocalState.opcServiceOpt, LocalState.opcServiceOpt = _,
    () => new SimpleOpcService(
      actorSystem, informationModelRoot, symbolListRegistry, unitPath, devicePath, systemPath,
      serviceEnablerParams.extendedLoggingEnabled,
      isEngineeringBuild
    )(loggerFactory)
  )

  /**
   * The static directory comes from the StaticDir option and is None when that option is unset.
   * The production access flag is true only for ProductionAccess.State.Enabled. userManagement is
   * the one argument that the simple web service does not take.
   */
  protected[this] def webService(serviceEnablerParams: ServiceEnablerParams) = initRemoteService[SprayServiceBindingComponent](
    LocalState.webServiceOpt, LocalState.webServiceOpt = _,
    () => new WebServiceWithUserManagement(
      actorSystem, informationModelRoot, userManagement = userManagement, symbolListRegistry, cacheForStaticsDirectory, optionalHistoryActor, staticDirectoryOption = options.get(StaticDir).map(new File(_)),
      unitPath, devicePath, encryptionKey, systemPath, serviceEnablerParams.extendedLoggingEnabled, isEngineeringBuild,
      serviceEnablerParams.productionAccessState == ProductionAccess.State.Enabled, defaultProvider
    )(loggerFactory)
  )
}
