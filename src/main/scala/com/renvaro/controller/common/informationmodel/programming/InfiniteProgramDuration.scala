/*
 * Marker duration case carrying no length value.
 */
package com.renvaro.controller.common.informationmodel.programming

case object InfiniteProgramDuration extends ProgramDuration
