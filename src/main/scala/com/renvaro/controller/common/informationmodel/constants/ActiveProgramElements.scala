/*
 * Names the children of an active program node as shared ChildReference constants: its state,
 * path, run flag and name, program-level timing, and per-step progress and timing. Each value is
 * built once, when the object is first used.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object ActiveProgramElements {

  val StateElement : ChildReference = ChildReference("State")
  val ProgramPathElement : ChildReference = ChildReference("ProgramPath")
  val RunElement : ChildReference = ChildReference("Run")
  val NameElement : ChildReference = ChildReference("Name")
  /**
   * Program and step timing use matching names that differ only in the Program or Step prefix.
   */
  val ProgramStartTimeElement : ChildReference = ChildReference("ProgramStartTime")
  val ProgramRuntimeElement : ChildReference = ChildReference("ProgramRuntime")
  val ProgramDurationElement : ChildReference = ChildReference("ProgramDuration")
  val TotalStepsElement : ChildReference = ChildReference("TotalSteps")
  val StepIndexElement : ChildReference = ChildReference("StepIndex")
  val StepNameElement : ChildReference = ChildReference("StepName")
  val StepStartTimeElement : ChildReference = ChildReference("StepStartTime")
  val StepRuntimeElement : ChildReference = ChildReference("StepRuntime")
  val StepDurationElement : ChildReference = ChildReference("StepDuration")
}
