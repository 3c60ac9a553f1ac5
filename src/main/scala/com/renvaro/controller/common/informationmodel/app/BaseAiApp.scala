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

}
