package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.server.util.Tuple
import akka.http.scaladsl.server.{PathMatcher, PathMatcher1, PathMatchers}
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}

object InformationModelPathMatchers {
  import akka.http.scaladsl.server.PathMatcher._

  /**
   * A zero minimum lets a path with no segments match, which yields an empty Path.
   */
  private val MinPathElements: Int = 0
  private val MaxPathElements: Int = Int.MaxValue

  /**
   * Tuple evidence that tflatMap needs to build the one-value PathElement matcher.
   */
  implicit private[this] val pet: Tuple[Tuple1[PathElement]] = Tuple.forTuple1[PathElement]

  /**
    * Matches a single PathElement Element.
    */
  val PathElement: PathMatcher[Tuple1[PathElement]] = PathMatchers.Segment tflatMap { in =>
    // The name is fully qualified because the val above shadows the companion. A segment that
    // fromString rejects fails the match.
    com.renvaro.controller.common.informationmodel.structure.PathElement.Formatter.fromString(in._1).map(Tuple1(_))
  }

  /**
    * Matches a string of path Elements encoded in multiple Segments of a path separated by Slashes
    * and extracts them as a [[Path]] instance.
    *
    * Example:
    * {{{
    *   /Pump1/Motor3/CurrentSpeed   // extracted Path("Pump1","Motor3","CurrentSpeed")
    * }}}
    *
    * The extracted [[Path]] can not contain any empty Elements.
    * `/foo/bar//baz` will therefore not be matched.
    */
  val Path: PathMatcher1[Path] = (PathElement repeat (MinPathElements, MaxPathElements, PathMatchers.Slash))
    .map(elements => com.renvaro.controller.common.informationmodel.structure.Path(elements: _*))

}
