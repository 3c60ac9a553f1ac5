/*
 * Combines persistence, results, authentication, default authorization, basic roles, sessions,
 * subjects, local session management and mode into one abstract user-management type; a concrete
 * subclass must provide the actor system, logging and information-model configuration.
 */
package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.auth.authentication._
import com.renvaro.controller.common.informationmodel.auth.authorization._
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent

abstract class AbstractUserManagement
 extends UserManagementComponent
    with UserManagementPersistenceComponent
    with UserManagementResultComponent
  with AuthenticationComponent
  with DefaultAuthorizationComponent
  with BasicRoleComponent
  with SessionComponent
  with SubjectComponent
  with LocalSessionManagementComponent
  with UserManagementModeComponent{
  // This self-type means any concrete subclass must also mix in ActorSystemComponent,
  // LoggingComponent and InformationmodelConfigComponent, or it will not compile.
  this:ActorSystemComponent with LoggingComponent with InformationmodelConfigComponent =>
}
