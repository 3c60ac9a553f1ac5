package com.renvaro.controller.common.informationmodel.app

object BaseAiApp {
  val LogLevel       = "--log-level"

  val LogLevelAbbrev = "-l"
  val VerboseAbbrev  = "-v"

  val Help       = "--help"
  val HelpAbbrev = "-?"

  /**
   * Each alias maps to its long form, so lookups normalise abbreviations; VerboseAbbrev maps to
   * itself.
   */
  private val CommonValuelessParams = Map(
    Help -> Help
  , HelpAbbrev -> Help
  , VerboseAbbrev -> VerboseAbbrev)

  private val CommonParams = Map(
    LogLevel -> LogLevel
  , LogLevelAbbrev -> LogLevel
  )

  /**
   * Reads "--name value" pairs and valueless flags into a map keyed by the long names. A valueless
   * flag maps to "true".
   */
  def parse(args: Seq[String], params: Map[String, String], valuelessParams: Map[String, String], usage: => String): Map[String, String] =
    args.toList match {
      case Nil => Map.empty
      case flag :: rest if valuelessParams.contains(flag) => parse(rest, params, valuelessParams, usage) + (valuelessParams(flag) -> "true")
      case name :: value :: rest if params.contains(name) => parse(rest, params, valuelessParams, usage) + (params(name) -> value)
      case other :: _ => throw new IllegalArgumentException(s"Unknown or incomplete argument $other\n$usage")
    }
}

/**
 * Command line handling of the applications: the parameters an application takes, their usage
 * text and the options given.
 */
trait BaseAiApp {
  app: App =>

  /** The parameters with a value that the application takes, each alias mapped to its long name. */
  protected[this] def params: Map[String, String]

  protected[this] def usage: String =
    s"""Usage:
     ${BaseAiApp.HelpAbbrev}, ${BaseAiApp.Help}
        Shows this help.
     ${BaseAiApp.VerboseAbbrev}
        Verbose output.
     ${BaseAiApp.LogLevelAbbrev} [level], ${BaseAiApp.LogLevel} [level]
        Optional log level.
"""

  /** The options given on the command line, keyed by long name. */
  protected[this] lazy val options: Map[String, String] =
    BaseAiApp.parse(args, BaseAiApp.CommonParams ++ params, BaseAiApp.CommonValuelessParams, usage)
}
