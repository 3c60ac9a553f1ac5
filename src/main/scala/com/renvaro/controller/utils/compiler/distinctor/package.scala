package com.renvaro.controller.utils.compiler

/**
  * If a method is overloaded so much that Scala compiler can't do type erasure on it,
  * you can use this package to help you out.
  *
  * Example:
  * {{{
  * object Test {
  * import com.renvaro.controller.utils.compiler.distinctor._
  *
  *   def m(p: Int)(implicit d: MethodDistinctor.type) {}
  *
  *   def m(p: String)(implicit d: MethodDistinctor.type) {}
  *
  *   def m(p: java.util.Date)(implicit d: MethodDistinctor.type) {}
  *
  *   def m(p: java.sql.Date)(implicit d: MethodDistinctor.type) {}
  * }}}
  *
  */
package object distinctor {
  /**
   * Because this is an implicit object, importing the package supplies the extra argument to every
   * overload, so callers never pass it.
   */
  implicit object MethodDistinctor
}
