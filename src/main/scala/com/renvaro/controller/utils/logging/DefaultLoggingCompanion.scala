package com.renvaro.controller.utils.logging

/**
 * Companion objects extending this trait include a logger named with the corresponding class
 */
trait DefaultLoggingCompanion extends LoggingCompanion with LoggingComponent {

  /**
   * Named from the companion's class with its trailing dollar removed, so it matches the logger of
   * the companion's class.
   */
  final protected[logging] lazy val logger: Logger = loggerFactory(DefaultLoggingCompanion.loggerNameForCompanion(this.getClass))

}

private[logging] object DefaultLoggingCompanion {
  /**
   * Full-string match with a lazy group drops one trailing dollar: "a.b.Foo$" gives "a.b.Foo",
   * while "a.b.Foo" stays as is.
   */
  private[this] val NameWithOptionalDollar = """(.*?)\$?""".r

  /**
   * The pattern accepts any class name, so this match cannot fail.
   */
  def loggerNameForCompanion(companionObjectClass:Class[_]):String = companionObjectClass.getName match {
    case NameWithOptionalDollar(nameWithoutDollar) => nameWithoutDollar
  }

}
