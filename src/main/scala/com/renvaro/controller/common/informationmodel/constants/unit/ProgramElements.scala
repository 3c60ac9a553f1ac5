/*
 * Lists the names of the entries under the ActiveProgram folder: which program runs, its state,
 * its step position, and its step and program runtimes against their durations.
 */
package com.renvaro.controller.common.informationmodel.constants.unit

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object ProgramElements {
    val ActiveProgramElement : ChildReference = ChildReference("ActiveProgram")
        val ProgramIdElement : ChildReference = ChildReference("ProgramId")
        val ProgramStateElement : ChildReference = ChildReference("ProgramState")
        val StepIndexElement : ChildReference = ChildReference("StepIndex")
        val TotalStepsElement : ChildReference = ChildReference("TotalSteps")
        val StepRuntimeElement : ChildReference = ChildReference("StepRuntime")
        val StepDurationElement : ChildReference = ChildReference("StepDuration")
        val ProgramRuntimeElement : ChildReference = ChildReference("ProgramRuntime")
        val ProgramDurationElement : ChildReference = ChildReference("ProgramDuration")
        // The string is RepeatMode, without the Program prefix that the member name carries, so
        // lookups must use RepeatMode.
        val ProgramRepeatModeElement : ChildReference = ChildReference("RepeatMode")
}
