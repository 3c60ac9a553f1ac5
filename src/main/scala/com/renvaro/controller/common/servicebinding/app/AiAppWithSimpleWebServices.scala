/*
 * Supplies the two service factories that AiAppWithWebServices leaves abstract, building a
 * SimpleOpcService and a SimpleWebService with no user management. Each method hands
 * initRemoteService the matching LocalState slot, a setter for that slot and a closure that builds
 * the service. The service is therefore constructed only when initRemoteService invokes that
 * closure. The self type requires an App with the actor system, logging, symbol list registry,
 * information model and optional history client, whose members feed the constructors.
 */
package com.renvaro.controller.common.servicebinding.app

import java.io.File

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.ServiceEnablerParams
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.informationmodel.variables.SymbolListRegistryComponent
import com.renvaro.controller.common.servicebinding.opc.SimpleOpcService
import com.renvaro.controller.common.servicebinding.web.SimpleWebService
import com.renvaro.controller.servicebinding.spray.{SprayOpcServiceComponent, SprayServiceBindingComponent}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.servicebinding.spray.utils.OptionalHistoryClientComponent
import AiAppWithWebServices._

trait AiAppWithSimpleWebServices extends AiAppWithWebServices {
  this:     App with ActorSystemComponent with AkkaLoggingComponent with Logging with SymbolListRegistryComponent with InformationModelComponent
        with OptionalHistoryClientComponent =>

  /**
   * Only extendedLoggingEnabled is read from serviceEnablerParams here; every other argument comes
   * from members already in scope.
   */
  protected[this] def opcService(serviceEnablerParams: ServiceEnablerParams) = initRemoteService[SprayOpcServiceComponent](
    LocalState.opcServiceOpt, LocalState.opcServiceOpt = _,
    () => new SimpleOpcService(
      actorSystem, informationModelRoot, symbolListRegistry, unitPath, devicePath, systemPath,
      serviceEnablerParams.extendedLoggingEnabled, isEngineeringBuild
    )(loggerFactory)
  )

  /**
   * The static directory comes from the StaticDir option, so an unset option passes None. The
   * production access flag is true only when the state equals ProductionAccess.State.Enabled, and
   * any other state passes false.
   */
  protected[this] def webService(serviceEnablerParams: ServiceEnablerParams) = initRemoteService[SprayServiceBindingComponent](
    LocalState.webServiceOpt, LocalState.webServiceOpt = _,
    () => new SimpleWebService(
      actorSystem, informationModelRoot, symbolListRegistry, cacheForStaticsDirectory, optionalHistoryActor, staticDirectoryOption = options.get(StaticDir).map(new File(_)),
      unitPath, devicePath, encryptionKey, systemPath, serviceEnablerParams.extendedLoggingEnabled, isEngineeringBuild,
      serviceEnablerParams.productionAccessState == ProductionAccess.State.Enabled,
      defaultProvider
    )(loggerFactory)
  )
}
