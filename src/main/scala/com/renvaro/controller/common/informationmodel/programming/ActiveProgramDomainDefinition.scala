/*
 * Combines the information-model definition with the active-program model, actor API, actor and
 * FSM component traits into one type.
 */
package com.renvaro.controller.common.informationmodel.programming

import com.renvaro.controller.common.informationmodel.InformationModelDef

trait ActiveProgramDomainDefinition extends InformationModelDef
												 with ActiveProgramComponent
												 with ActiveProgramActorApiComponent
												 with ActiveProgramActorComponent
												 with ActiveProgramFsmComponent

/**
 * Singleton for importing the combined members.
 */
object ActiveProgramDomainDefinition extends ActiveProgramDomainDefinition
