package com.renvaro.controller.common.informationmodel

/**
 * A definition of a part of the information model, such as ActiveProgramDomainDefinition. No file
 * calls a member of it.
 */
trait InformationModelDef
