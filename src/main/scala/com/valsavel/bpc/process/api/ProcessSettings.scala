/*
 * Groups a sequence of puzzle-piece settings into one process settings value.
 */
package com.valsavel.bpc.process.api

import com.valsavel.bpc.fbs.api.PuzzlePieceSettings

case class ProcessSettings(puzzlePieceSettings: Seq[PuzzlePieceSettings])
