/*
 * Reuses ActiveProgramDomainDefinitionEAI unchanged as this package's active-program domain
 * definition.
 */
package com.valsavel.bpc.model

import com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainDefinitionEAI

object BpcActiveProgrammDomainDefinition extends ActiveProgramDomainDefinitionEAI
