/*
 * Converts ProcessSettings to and from JSON using only its sequence of puzzle piece settings, with
 * each element handled by the imported format.
 */
package com.valsavel.bpc.json.process

import com.valsavel.bpc.fbs.api.PuzzlePieceSettings
import com.valsavel.bpc.json.fbs.PuzzlePieceSettingsJSONProtocol
import com.valsavel.bpc.process.api.ProcessSettings
import spray.json.DefaultJsonProtocol._
// do not delete!
import spray.json._

object ProcessSettingsJSONProtocol {

  implicit val processSettingsJSONFormat = new JsonFormat[ProcessSettings] {
    import PuzzlePieceSettingsJSONProtocol.puzzlePieceSettingsFormat

    // The output is a bare JSON array with no wrapping object, so read must be given an array.
    override def write(obj: ProcessSettings): JsValue = obj.puzzlePieceSettings.toJson

    // Converting to a Seq relies on DefaultJsonProtocol's collection support combined with the
    // imported element format.
    override def read(json: JsValue): ProcessSettings = ProcessSettings(json.convertTo[Seq[PuzzlePieceSettings]])
  }
}
