/*
 * Parses "major.minor.patch" strings into Version values and compares them as integers: major
 * first, then minor, then patch. compare delegates to the companion's implicit ordering, so
 * Ordered operators and sorted collections agree.
 */
package com.renvaro.controller.persistence

object Version {
  val versionRegex = """([0-9]*)\.([0-9]*)\.([0-9]*)""".r

  def apply (versionStr: String): Version = {
    // The whole string must match, so "1.2" or "v1.2.3" fails here with IllegalArgumentException
    // before the pattern match runs.
    require ((versionStr matches versionRegex.toString)
      , "version string '" + versionStr + "' should match regex '" + versionRegex + "'")

    versionStr match {
      case versionRegex (majorStr, minorStr, patchStr) => {
        Version (majorStr.toInt, minorStr.toInt, patchStr.toInt)
      }
    }
  }

  implicit val ordering: Ordering[Version] = Ordering.by (v => (v.major, v.minor, v.patch))

  val zero = Version (0, 0, 0)
}

case class Version (major: Int, minor: Int, patch: Int) extends Ordered[Version] {
  def compare (that: Version) = Version.ordering.compare (this, that)

  override def toString = major + "." + minor + "." + patch
}
