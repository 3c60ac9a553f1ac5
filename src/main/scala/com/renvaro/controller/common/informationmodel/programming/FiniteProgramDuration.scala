package com.renvaro.controller.common.informationmodel.programming

import org.joda.time.Duration

// the run time in ms
case class FiniteProgramDuration(duration: Duration) extends ProgramDuration
