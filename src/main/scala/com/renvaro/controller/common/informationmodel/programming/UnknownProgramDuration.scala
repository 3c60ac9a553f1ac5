package com.renvaro.controller.common.informationmodel.programming

// the duration is not known
case object UnknownProgramDuration extends ProgramDuration
