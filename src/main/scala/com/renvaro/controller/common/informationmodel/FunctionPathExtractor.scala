package com.renvaro.controller.common.informationmodel

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, UnitElements}
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.utils.performance.Maybe
import scala.annotation.tailrec

/**
 * Basis for extractors that extract specific sub paths from a given path.
 *
 * @see Implementing instances [[FunctionPathExtractor]] and [[TopLevelFunctionPathExtractor]]
 */
sealed private[informationmodel] trait PathExtractor {

  /**
   * Tests if the path has at least three elements and starts with the units element or with a parent reference.
   *
   * @param path given path to test
   * @return if prefix is allowed
   */
  protected[this] def allowedPrefix(path: CanonicalPath): Boolean =
    // Also bounds the search, because recursiveExtraction shortens the path only while this holds
    // and stops below three elements.
    path.elements.size >= 3 &&
      (path.startsWith(BaseElements.UnitsElement) || path.startsWith(ParentReference))

  /**
   * Partial function that extracts the wanted path.
   *
   * '''Important note:''' Should contain a call to `allowedPrefix` to avoid testing paths which are obvious out of the scope.
   *
   */
  protected[this] val extractorPf: PartialFunction[CanonicalPath, Maybe[CanonicalPath]]

  /**
   * The recursive call is in tail position, so the compiler turns it into a loop and long paths
   * cannot overflow the stack.
   */
  @tailrec
  private[this] def recursiveExtraction(originalPath: CanonicalPath): Maybe[CanonicalPath] = {
    // The search trims from the full path downwards, so the first match is the longest matching
    // prefix.
    if (!extractorPf.isDefinedAt(originalPath)) {
      if (allowedPrefix(originalPath)) recursiveExtraction(originalPath.init) else Maybe.Nothing
    } else {
      // Once the pattern applies, no shorter path is tried.
      extractorPf(originalPath) //____ this can be a Something or again Nothing
    }
  }

  /**
   * Tries to extract a path out of a given path.
   *
   * @param originalPath a given absolute or relative path
   * @return `Maybe.Just[CanonicalPath]` if the originalpath contained the subpath, `Maybe.Nothing` otherwise
   */
  final def unapply(originalPath: Path): Maybe[CanonicalPath] = recursiveExtraction(originalPath.canonicalized)
}

/**
 * Extracts out of a path starting within a unit or one of its children the path to the function the input path starts with.
 */
object FunctionPathExtractor extends PathExtractor {
  override protected[this] val extractorPf: PartialFunction[CanonicalPath, Maybe[CanonicalPath]] = {
    // The guard makes isDefinedAt false for paths outside the allowed prefixes, so
    // recursiveExtraction falls through to its own prefix check.
    case path@((_ *:: UnitElements.FunctionsElement) *:: _) if allowedPrefix(path) =>
      Maybe(path)
  }
}

/**
 * Extracts out of a path starting within a unit or one of its children the path to the function the input path starts with.
 * Only Top-Level functions will be matched by this Extractor.
 */
object TopLevelFunctionPathExtractor extends PathExtractor {
  override protected[this] val extractorPf: PartialFunction[CanonicalPath, Maybe[CanonicalPath]] =
    {
      // The extra UnitsElement in the pattern is what limits matches to top-level functions.
      case path@((((_ *:: BaseElements.UnitsElement) *:: _) *:: UnitElements.FunctionsElement) *:: _) if allowedPrefix(path) =>
        Maybe(path)
    }
}
