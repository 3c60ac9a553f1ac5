/*
 * Exception for a puzzle-piece create that was answered with an unsuccessful response; it keeps
 * the mount path and that response as fields and writes both into its message.
 */
package com.valsavel.bpc.fbs.api.puzzlepieces

import com.renvaro.controller.common.informationmodel.messages.CreateOperationResponse
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

case class PuzzlePieceCreationFailed(mountPath: CanonicalPath, badCreateResponse: CreateOperationResponse) extends RuntimeException(s"PuzzlePiece creation @ $mountPath failed with $badCreateResponse.")
