package com.renvaro.controller.utils.xml.eventparser

/**
  * This class is used, because is cannot pipe (>>) the result of a function, you can only
  * do it the other way around
  *
  * @param result The resutls
  * @tparam A The type of the results
  */
case class NeedsClosing[A](result: A) {

  /**
   * Returns the wrapped result unchanged; nothing is closed or released here.
   */
  def >> : A = result

}
