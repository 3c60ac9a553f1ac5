package com.renvaro.controller.common.informationmodel.imaccess.common.data

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.symbollists.{Quality, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.math.NumericPrecision
import monocle.macros.GenLens

/** Wraps values requiered for handling SubordinateControls.
  *
  * @param state the current operating state.
  * @param pv the current process value.
  * @param sp the current set point.
  * @param recentlyUsedSPs the list of recently used SP values, 0th is the most recent.
  */
case class SubordinateControlFunction(state: VariableValue[State.Symbol],
                                      pv: VariableValue[Double],
                                      sp: VariableValue[Double],
                                      recentlyUsedSPs: VariableValue[Seq[Double]]) {

    /** Inject new vaule for SP.
      *
      * Updates SP and if the new value is 'different' than the current SP, then
      * #recentlyUsedSPs is updated.
      *
      * @param newSP the new set point, including qualit, timestamp, etc.
      * @return a new SubordinateControlFunction with updated values.
      */
    def withSP(newSP: VariableValue[Double]): SubordinateControlFunction = {
        import SubordinateControlFunction.RecentlyUsedDefaults._

        /** Tells if #x and #y are not the same or nearly the same.
          *
          * @param x a scalar value.
          * @param y a scalar of the same type as #x.
          * @return true if they are not nearly the same, false otherwise.
          */
        def different(x: Double, y: Double): Boolean =
            valuePrecision.substantiallyDifferent(x, y)

        val newRecentlyUsedSPs: VariableValue[Seq[Double]] =
            // An SP nearly equal to the current one leaves the list and its metadata untouched,
            // although sp itself is still replaced below.
            if (different(newSP.value, sp.value)) {
                // The new SP goes first, and older entries nearly equal to it are dropped so it
                // appears only once; the list is then cut to maxEntries. For example, new SP 3.0
                // with [5.0, 3.0, 7.0] gives [3.0, 5.0, 7.0].
                val newEntries = (newSP.value +: recentlyUsedSPs.value.filter(different(newSP.value, _))) take maxEntries
                // The list takes its timestamp and subjectId from the new SP, but its quality is
                // always set to Good, whatever the quality of newSP.
                recentlyUsedSPs.copy(value = newEntries, timestamp = newSP.timestamp, quality = Quality.Good, subjectId = newSP.subjectId)
            } else {
                recentlyUsedSPs
            }
        copy(sp = newSP, recentlyUsedSPs = newRecentlyUsedSPs)
    }

    /** Inject new quality for PV.
      *
      * Updates #pv.quality and #state.quality, also sets #state.value to
      * so the current state and PV 'make sense', i.e. are consistent:
      * If the new quality is not good, the subordinate control can not be
      * properly operating, so 'state' is set to State.Off.
      *
      * @param newQuality the quality of the current PV.
      * @return a new SubordinateControlFunction with updated values.
      */
    def withPVQuality(newQuality: Quality.Symbol): SubordinateControlFunction =
        copy(
             state = state.copy(value = newQuality match {
                                    case Quality.Good => state.value
                                    // Any quality other than Good forces Off, and a later Good
                                    // quality keeps Off rather than restoring the earlier state.
                                    case _            => State.Off
                                },
                                quality = newQuality),

             pv = pv.copy(quality = newQuality)
        )

}

/** Companion object for SubordinateControlFunction. Defines default values for
  * what is considered 'recently' used, furthermore provides some lenses.
  *
  */
object SubordinateControlFunction {

    /** Defaults for equality of "recentlyUsed"-SPs. */
    object RecentlyUsedDefaults {
        /** The maximum number of entries in #recentlyUsedSPs. */
        val maxEntries = 10

        /** Defines when two values are considerd different,
            with a precision of 1/10th.*/
        implicit val valuePrecision = NumericPrecision[Double](0.1)
    }

    object Lenses {
        /** Refers to the PV-member of a SubordinateControlFunction. */
        val pv =
            // This is a plain field setter, so it does not adjust state the way withPVQuality
            // does.
            GenLens[SubordinateControlFunction](_.pv)

        /** Refers to the SP-member of a SubordinateControlFunction. */
        val sp =
            // Setting through this lens goes through withSP, so the recently used list is updated
            // too.
            UtilityLenses.Simple[SubordinateControlFunction](_.sp)(_.withSP(_))

        /** Refers to the state-member of a SubordinateControlFunction. */
        val state =
            GenLens[SubordinateControlFunction](_.state)
    }

    /** A default initial instance.
      *
      * A new instance is created each time it's accessed.
      *
      * @return an instance that can be used for initialization.
      */
    def initial: SubordinateControlFunction =
        // The recently used list starts as Seq(0.0), matching the initial SP of 0.0.
        SubordinateControlFunction(InitialVariableValue.notConnected[State.Symbol] (State.Off),
                                   InitialVariableValue.notConnected[Double]       (0.0),
                                   InitialVariableValue.notConnected[Double]       (0.0),
                                   InitialVariableValue.notConnected[Seq[Double]]  (Seq(0.0)))
}
