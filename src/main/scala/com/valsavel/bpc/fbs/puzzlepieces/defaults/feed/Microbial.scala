/*
 * Supplies default Feed settings using the same Generic setpoint as CellCulture.
 */
package com.valsavel.bpc.fbs.puzzlepieces.defaults.feed

import com.valsavel.bpc.fbs.instance.Feed

object Microbial extends Generic {

    def Settings = Feed.Settings(
        sp = SP
    )

}
