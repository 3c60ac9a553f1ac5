/*
 * Declares the symbol list of states a program run can be in, from Idle through running and paused
 * states to the completed and aborted outcomes, and adds running checks on its symbols. The checks
 * compare a symbol against Idle and WaitingForUser with the Ordering value in scope, so where each
 * symbol sits in that ordering decides which states count as running.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables._

import scala.math.Ordering.Implicits._

object ActiveProgramState extends SymbolList {
    override val uniqueName: String = "common.ActiveProgramState"

    val Idle = Symbol("Idle", description = "No program is being active.")
    val Running = Symbol("Running", description = "The program is running.")
    val ManuallyPaused = Symbol("ManuallyPaused", description = "The program is temporarily halted by a User.")
    val WaitingForUser = Symbol("WaitingForUser", description = "The program is temporarily halted by the Program and needs a manual intervention by a User.")
    val CompletedNormally = Symbol("CompletedNormally", description = "The program has completed in the expected way.")
    val CompletedWithWarnings = Symbol("CompletedWithWarnings", description = "The program has completed with deviations. The program generated at least one warning.")
    /**
     * Used when the run has ended but the source cannot tell CompletedNormally from
     * CompletedWithWarnings.
     */
    val Completed = Symbol("Completed", description = "The program has completed, but it is not known whether there have been warnings.")
    val AbortedByUser = Symbol("AbortedByUser", description = "The program has been aborted by the user.")
    val AbortedByErrors = Symbol("AbortedByErrors", description = "The program has been aborted by the system due to errors.")

    /**
     * Value class, so calling isRunning on a Symbol adds no wrapper object; it works on any
     * Symbol, not only ones from this list.
     */
    final implicit class RichActiveProgramState(val activeProgramState: Symbol) extends AnyVal {
        /**
          * returns whether the program is considered running (after Idle, up to and including WaitingForUser)
          */
        def isRunning: Boolean = infixOrderingOps(activeProgramState)(Ordering) > Idle && infixOrderingOps(activeProgramState)(Ordering) <= WaitingForUser
        /**
         * Plain negation, so Idle and any state ordered outside the span above Idle up to
         * WaitingForUser count as not running.
         */
        def isNotRunning: Boolean = !isRunning
    }

}
