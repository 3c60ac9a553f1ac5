/*
 * Pairs an information-model path with an actor; construction throws when the path has no last
 * child reference.
 */
package com.valsavel.bpc.fbs.api

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

final case class PuzzlePieceReference(imPath:CanonicalPath, actorRef:ActorRef) {
  val childReference = imPath.lastChildReferenceOpt.get
}
