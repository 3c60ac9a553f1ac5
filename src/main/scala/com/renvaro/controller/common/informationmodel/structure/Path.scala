/*
 * Models slash-separated paths of PathElement values in which ParentReference entries can be
 * resolved into a CanonicalPath. Path offers sequence-style operations that each build a new Path,
 * and canonicalized resolves parent references in a single pass. CanonicalPath is the resolved
 * subtype. Its tail, init, ++, append and / overrides keep results canonical, and it adds an
 * ancestry test that backs a partial ordering, which is also lifted to Option with None lowest.
 * The companion parses strings through PathElement's formatter, and two extractors split a path by
 * a prefix or into its init and last element.
 */
package com.renvaro.controller.common.informationmodel.structure

import scala.annotation.tailrec
import scala.collection.Seq

import com.renvaro.controller.utils.collection.immutable._
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.performance.Maybe

sealed case class Path(elements: PathElement*) {

  /** Resolves parent references; unresolvable ones are kept at the front. */
  def canonicalized: CanonicalPath = if (elements.contains(ParentReference)) {
    @tailrec
    def resolve(remaining: List[PathElement], result: List[PathElement], levelsAbove: Int = 0): List[PathElement] =
      remaining match {
        // result is reversed because it was built by prepending; unmatched parent references go
        // before everything else.
        case Nil                     => List.fill(levelsAbove)(ParentReference) ++ result.reverse
        case ParentReference :: tail =>
          if (result.nonEmpty) {
            resolve(tail, result.tail, levelsAbove)
          } else {
            resolve(tail, result, levelsAbove + 1)
          }
        case element :: tail         => resolve(tail, element :: result, levelsAbove)
      }
    new CanonicalPath(resolve(elements.toList, List.empty): _*)
  } else new CanonicalPath(elements: _*)

  def append(element: PathElement): Path = new Path(elements :+ element: _*)
  def /(element: PathElement): Path      = append(element)
  final def concat(other: Path): Path    = new Path(elements ++ other.elements: _*)

  def contains(subPath: Path): Boolean           = elements.containsSlice(subPath.elements)
  def contains(element: PathElement): Boolean    = elements.contains(element)
  def startsWith(subPath: Path): Boolean         = elements.startsWith(subPath.elements)
  def endsWith(elem: PathElement): Boolean       = elements.lastOption.contains(elem)
  def endsWith(subPath: Path): Boolean           = elements.endsWith(subPath.elements)
  def ++(other: Path): Path                      = concat(other)
  /**
   * For this a/b/c and parent a/d, the shared a is dropped, one ParentReference is added for d,
   * and the result is ../b/c.
   */
  def relativeTo(parent: Path): Path             = {
    // drops the common prefix and climbs up once for every remaining parent element
    def relativeElements(child: Seq[PathElement], parentElems: Seq[PathElement]): Seq[PathElement] =
      (child, parentElems) match {
        case (Seq(c, cs @ _*), Seq(p, ps @ _*)) if c == p => relativeElements(cs, ps)
        case (_, ps)                                      => Vector.fill(ps.length)(ParentReference) ++ child
      }
    // Both sides are canonicalized first, so parent references in either path cannot break the
    // prefix comparison.
    val relativeElems = relativeElements(this.canonicalized.elements, parent.canonicalized.elements)
    new Path(relativeElems: _*)
  }
  def head: PathElement         = elements.head
  def tail: Path                = new Path(elements.tail: _*)
  def drop(n: Int): Path        = new Path(elements.drop(n): _*)
  def dropRight(n: Int): Path   = new Path(elements.dropRight(n): _*)
  def init: Path                = new Path(elements.init: _*)
  def last: PathElement         = elements.last
  /**
   * Gives None for an empty path or when the last element is not a ChildReference.
   */
  def lastChildReferenceOpt     = elements.lastOption.collect { case c: ChildReference => c }
  def penultimate: PathElement  = elements.seq.penultimate
  def isEmpty                   = elements.isEmpty
  def nonEmpty                  = elements.nonEmpty
  override def toString: String = elements.mkString("/")
}

object Path {
  /**
   * Declared as a CanonicalPath, so it also serves CanonicalPath.empty.
   */
  val empty = new CanonicalPath()

  implicit case object Formatter extends Formatter[Path] {
    override def fromString(string: String): Option[Path] = if (string.isEmpty) {
      Some(Path.empty)
    } else {
      // Dropping empty segments lets leading, trailing or doubled slashes parse the same as single
      // ones.
      val elements     = string.split('/').filterNot(_.isEmpty)
      // The pattern in the generator skips any segment that the element formatter rejects.
      val pathElements = for (PathElement.Formatter(element) <- elements) yield element

      // A length mismatch means at least one segment was rejected, so the whole string fails
      // instead of losing that segment.
      if (elements.length == pathElements.length) {
        Some(new Path(pathElements: _*))
      } else {
        None
      }
    }
    override def toString(path: Path): String             = path.toString()
  }

  def apply(string: String): Path =
    // Throws IllegalArgumentException when fromString gives None.
    Path.Formatter.fromString(string).getOrElse(throw new IllegalArgumentException(s"Invalid for a path: '$string'"))

  /** Extracts the rest of a path that starts with the given prefix. */
  final case class SuffixExtractor(prefix: Path) extends AnyVal {
    /**
     * Compares elements exactly as given, without canonicalizing. Prefix a/b against a/b/c yields
     * c, against a/b yields an empty path, and against a yields Maybe.Nothing.
     */
    def unapply(path: Path): Maybe[Path] = {
      @tailrec
      def rec(remainingPrefix: Path, remainingPath: Path): Maybe[Path] =
        if (remainingPrefix.isEmpty) Maybe(remainingPath)
        else if (remainingPath.isEmpty) Maybe.Nothing
        else {
          if (remainingPrefix.head == remainingPath.head) rec(remainingPrefix.tail, remainingPath.tail)
          else Maybe.Nothing
        }
      rec(prefix, path)
    }
  }

}

/**
 * The constructor is package-private, so instances come from canonicalized, Path.empty and the
 * overrides below.
 */
final class CanonicalPath private[structure] (elements: PathElement*) extends Path(elements: _*) {

  override def canonicalized: CanonicalPath = this

  override def tail: CanonicalPath = new CanonicalPath(elements.tail: _*)

  override def init: CanonicalPath = new CanonicalPath(elements.init: _*)

  /**
   * The result is canonicalized again because parent references in other may cancel trailing
   * elements of this path.
   */
  override def ++(other: Path): CanonicalPath = concat(other).canonicalized

  /** True if this path is a proper prefix of the other one. */
  def isAncestorOf(other: CanonicalPath): Boolean = {
    @tailrec
    def isAncestorOf(ownElements: Seq[PathElement], otherElements: Seq[PathElement]): Boolean =
      // Once own elements run out, other must still have some, so an equal path is not its own
      // ancestor, while the empty path is an ancestor of every non-empty one.
      if (ownElements.isEmpty) otherElements.nonEmpty
      else if (otherElements.isEmpty) false
      else if (ownElements.head == otherElements.head) isAncestorOf(ownElements.tail, otherElements.tail)
      else false
    isAncestorOf(elements, other.elements)
  }

  /**
   * Lifting turns an index outside the elements into None rather than an exception; it is built
   * once, on first use.
   */
  private[this] lazy val liftedContextPathElems: Int => Option[PathElement] = elements.lift

  def childReferenceAtOpt(n: Int): Option[ChildReference] =
    liftedContextPathElems(n).collect { case c: ChildReference => c }

  /**
   * A ChildReference is appended directly because it cannot undo canonical form.
   */
  override def append(element: PathElement): CanonicalPath = element match {
    // Canonicalizing again keeps unresolvable parent references at the front.
    case ParentReference   => super.append(element).canonicalized
    case c: ChildReference => new CanonicalPath(elements :+ c: _*)
  }

  override def /(element: PathElement): CanonicalPath = append(element)
}

object CanonicalPath {
  def unapplySeq(canonicalPath: CanonicalPath): Option[Seq[PathElement]] = Some(canonicalPath.elements)

  val empty: CanonicalPath = Path.empty

  /** Orders paths by ancestry; unrelated paths are not comparable. */
  implicit object CanonicalPathOrdering extends PartialOrdering[CanonicalPath] {
    /**
     * a compared with a/b gives Some(-1), and a/b compared with a gives Some(1). Siblings such as
     * a/b and a/c give None.
     */
    def tryCompare(left: CanonicalPath, right: CanonicalPath): Option[Int] =
      if (left == right) Some(0)
      else if (left.isAncestorOf(right)) Some(-1)
      else if (right.isAncestorOf(left)) Some(1)
      else None

    def lteq(left: CanonicalPath, right: CanonicalPath): Boolean = left == right || left.isAncestorOf(right)
  }

  /** Like [[CanonicalPathOrdering]], with `None` below every path. */
  implicit val optionCanonicalPathOrdering: PartialOrdering[Option[CanonicalPath]] =
    new PartialOrdering[Option[CanonicalPath]] {
      private def optionOrdering: PartialOrdering[CanonicalPath] = CanonicalPathOrdering

      // An absent path sorts below any present one, and two absent paths are equal.
      def tryCompare(left: Option[CanonicalPath], right: Option[CanonicalPath]): Option[Int] = (left, right) match {
        case (Some(leftPath), Some(rightPath)) => optionOrdering.tryCompare(leftPath, rightPath)
        case (None, Some(_))                   => Some(-1)
        case (None, None)                      => Some(0)
        case (Some(_), None)                   => Some(1)
        case _                                 => None
      }

      def lteq(left: Option[CanonicalPath], right: Option[CanonicalPath]): Boolean = (left, right) match {
        case (Some(leftPath), Some(rightPath)) => optionOrdering.lteq(leftPath, rightPath)
        // None is lteq every value, including None itself.
        case (None, _)                         => true
        case _                                 => false
      }
    }
}

/** Splits a non-empty path into its init and its last element. */
object *:: {
  /**
   * Lets a pattern such as init *:: last split a path; an empty path does not match.
   */
  def unapply(path: Path): Maybe[(Path, PathElement)] =
    if (path.isEmpty) Maybe.Nothing else Maybe((path.init, path.last))
}
