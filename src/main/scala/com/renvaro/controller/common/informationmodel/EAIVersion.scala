package com.renvaro.controller.common.informationmodel

/**
  * A parsed EAI version.
  *
  * @param major the major version
  * @param minor the minor version
  * @param patch the patch
  */
case class EAIVersion(major: Int, minor: Int, patch: Int) extends Ordered[EAIVersion] {
  require(EAIVersion.isValidValue(major), "'major' must be >= 0")
  require(EAIVersion.isValidValue(minor), "'minor' must be >= 0")
  require(EAIVersion.isValidValue(patch), "'patch' must be >= 0")

  /** A String representation of this version. */
  lazy val asString: String = s"$major.$minor.$patch"

  /**
   * Compares numerically, field by field with major first, so 1.10.0 sorts after 1.9.5 even though
   * it is smaller as text.
   */
  def compare(that: EAIVersion): Int = EAIVersion.ordering.compare(this, that)
}

object EAIVersion {

  /** The ordering of EAI versions. */
  private val ordering: Ordering[EAIVersion] = Ordering.by(v => (v.major, v.minor, v.patch))

  /**
   * The match must cover the whole string, with no sign, prefix, whitespace or fourth part; "1.2"
   * and "v1.2.3" are rejected.
   */
  private[this] val VersionRegex = """([0-9]+)\.([0-9]+)\.([0-9]+)""".r

  /**
    * Parses a version from a string.
    *
    * @param versionStr a string containing a version in the form "0.0.0"
    * @throws IllegalArgumentException if an invalid version string is provided
    */
  def parse(versionStr: String): EAIVersion = {
    def throwInvalidArg(): Nothing =
      throw new IllegalArgumentException(s"Not a valid EAI version string: '$versionStr'")

    try {
      versionStr match {
        case VersionRegex(major, minor, patch) =>
          val majorInt = major.toInt
          val minorInt = minor.toInt
          val patchInt = patch.toInt

          if (!isValidValue(majorInt) || !isValidValue(minorInt) || !isValidValue(patchInt)) throwInvalidArg()

          EAIVersion(major.toInt, minor.toInt, patch.toInt)

        case _ => throwInvalidArg()
      }
    } catch {
        // Digit runs beyond Int range, such as "3000000000.0.0", make toInt throw; they are
        // reported as an invalid version string.
        case _: NumberFormatException => throwInvalidArg()
    }
  }

  /**
    * Determines whether the given value is valid.
    *
    * @param i an integer
    * @return true if the integer is suitable to be used within EAI version
    */
  private def isValidValue(i: Int): Boolean = 0 <= i && i <= Int.MaxValue
}
