package com.renvaro.controller.common.informationmodel.structure

import java.util.Collections

import com.renvaro.controller.utils.formatter.Formatter
import org.apache.commons.collections4.map.LRUMap
import org.apache.commons.collections4.set.MapBackedSet

import scala.collection.JavaConverters._
import scala.language.implicitConversions
import scala.util.matching.Regex

/**
  * Reference to an element in a realm.
  *
  */
sealed trait PathElement extends Any {
  /**
    * Create a new path that starts with the current element.
    *
    * @return the single element path
    */
  def toPath: Path = new Path(this)
}

/**
  * Reference to the parent information model element.
  *
  */
object ParentReference extends PathElement {
  /**
   * Matches the string the Formatter parses, so ParentReference round-trips through toString and
   * fromString.
   */
  override def toString(): String = ".."
}

/**
  * Reference to an element below the parent information model element.
  * The element referenced by a child reference resides in the information model as a reified node.
  *
  */
final class ChildReference private[structure](val nameAsString: String) extends AnyVal with PathElement {
  override def toString(): String = nameAsString
}

object ChildReference {
  /**
   * @param candidate the string to verify
   * @return true if the String can be used as a [[ChildReference]]
   */
  def isValid(candidate: String): Boolean = ValidSegmentName.isValid(candidate)

  /**
    * Extractor that allows usage of ChildReferences in match statements.
    *
    * @param nameAsString the string to build a [[ChildReference]] from
    * @return [[Some]] [[ChildReference]] if possible or [[None]]
    */
  def unapply(nameAsString: String): Option[ChildReference] = nameAsString match {
    // Returns None for invalid input, while apply throws.
    case ValidSegmentName(name) => Some(new ChildReference(name))
    case _                      => None
  }

  /**
    * Creates a new [[ChildReference]] by applying basic validity checks to the parameter.
    *
    * @param nameAsString a string representation of the path element
    * @return a new [[ChildReference]] iff the String is a valid path element description
    */
  def apply(nameAsString: String): ChildReference = nameAsString match {
    case ValidSegmentName(name) => new ChildReference(name)
    case _                      => throw new IllegalArgumentException(s"Bad child reference element: '$nameAsString'")
  }

  /**
   * Compares names by character code, so "B" sorts before "a".
   */
  implicit val ordering: Ordering[ChildReference] = Ordering.by(cr => cr.nameAsString)
}


object PathElement {

  /**
    * Our formatter to turn strings into path elements and vice versa.
    */
  implicit case object Formatter extends Formatter[PathElement] {
    override def fromString(string: String): Option[PathElement] = string match {
      // Checked before the regex because the regex rejects "..", which would otherwise give None.
      case ".."                   => Some(ParentReference)
      case ValidSegmentName(name) => Some(new ChildReference(name))
      case _                      => None
    }

    override def toString(pathElement: PathElement): String = pathElement.toString
  }

  /** Converts a segment to a path.
    *
    * @param elem the implicit segment to convert
    * @return a path with the supplied element as single element of the path.
    */
  implicit def elementToPath(elem: PathElement): Path = elem.toPath

  /**
    * Creates a PathElement instance from a string.
    *
    * @param nameAsString the path element as string, e.g. ".."
    * @return the path element corresponding to the supplied string
    */
  def apply(nameAsString: String): PathElement = {
    // Throws IllegalArgumentException for strings that are neither ".." nor a valid segment name.
    Formatter.fromString(nameAsString).getOrElse(
      throw new IllegalArgumentException(s"Bad path element: '$nameAsString'"))
  }

  /**
    * Extractor that allows usage of PathElements in match statements.
    *
    * @param element the path element to extract the string from.
    * @return the string representation of the element wrapped in [[Some]].
    */
  def unapply(element: PathElement): Option[String] = Some(element.toString)
}

private[structure] object ValidSegmentName {
  /**
   * The whole string must match. At most one dot is allowed, and never first or last: "a.b"
   * passes, while "a.b.c", ".a" and "a." fail.
   */
  private[this] val ActorNameRegex: Regex = "([A-Za-z0-9_-]+(?:\\.?[A-Za-z0-9_-]+)?)".r

  // Bounded cache of names that already passed the regex check
  private[this] val validNameCache: collection.mutable.Set[String] = {
    // At most 1000 names are kept, and the least recently used are evicted. The synchronized
    // wrapper is needed because this shared object is called from many threads and LRUMap is not
    // synchronized.
    Collections.synchronizedSet[String](MapBackedSet.mapBackedSet(new LRUMap[String, AnyRef](1000))).asScala
  }

  /**
    * Extractor that checks whether a string is a valid path segment name.
    *
    * @param nameCandidate the string to check
    * @return [Some] valid name if possible or [None]
    */
  def unapply(nameCandidate: String): Option[String] = {
    // A cache hit skips the regex. The group captures the whole input, so a cached name always
    // equals the candidate.
    if (validNameCache.contains(nameCandidate)) {
      Some(nameCandidate)
    } else {
      nameCandidate match {
        case ActorNameRegex(validName) =>
          // Only names that pass are cached, so invalid input runs the regex every time.
          validNameCache += validName
          Some(validName)
        case _ => None
      }
    }
  }

  /**
   * @param nameCandidate the string to verify
   * @return true iff the string can be used a child reference
   */
  def isValid(nameCandidate: String): Boolean = unapply(nameCandidate).isDefined
}
