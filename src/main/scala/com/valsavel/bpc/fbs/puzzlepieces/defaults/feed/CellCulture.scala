/*
 * Supplies default Feed settings, with the setpoint taken from Generic's SP of 0.0.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.feed

import com.valsavel.bpc.fbs.instance.Feed

object CellCulture extends Generic {

    def Settings = Feed.Settings(
        sp = SP
    )

}
