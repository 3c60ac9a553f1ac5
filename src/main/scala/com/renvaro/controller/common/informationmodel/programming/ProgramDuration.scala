/*
 * Common supertype of the finite, infinite and unknown duration values.
 */
package com.renvaro.controller.common.informationmodel.programming

trait ProgramDuration
