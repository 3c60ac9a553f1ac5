package com.renvaro.controller
package utils.text

import util.matching.Regex
import java.util.regex.Pattern.quote

object GenerateFreshName {
  private val spaceAndNrInParensPattern: String = """ \((\d+)\)$"""
  /**
   * The greedy prefix leaves only the last " (n)" to the number group, so "a (1) (2)" gives prefix
   * "a (1)".
   */
  private val EndsWithNumberInParens: Regex = ("""(.*)""" + spaceAndNrInParensPattern).r

  @annotation.tailrec
  private[this] def fixPoint[A](f:A=>A)(initial:A): A = {
    val successor = f(initial)
    if (successor == initial) initial
    else fixPoint(f)(successor)
  }

  /**
  For a given name, return the same name but with one numeric suffix removed (if there were any).
  {{{
  removeTrailingSpaceAndNrInParensOnce("a (123)") == "a"
  removeTrailingSpaceAndNrInParensOnce("a (123) (456)") == "a (123)"
  }}}
  */
  def removeTrailingSpaceAndNrInParensOnce(name:String): String =
    name match {
      case EndsWithNumberInParens(prefix, number) => prefix
      case _ => name
    }

  /**
  For a given name, return the same name but with all numeric suffix removed.
  For practical use (applying this function to filenames) remember to handle the file suffix.
  {{{
  removeAllTrailingSpaceAndNrInParens("a (23) (345)") == "a"
  }}}
  */
  val removeAllTrailingSpaceAndNrInParens: String => String =
      fixPoint(removeTrailingSpaceAndNrInParensOnce)

  /**
  Generate a name that is similar to a proposed name but not in a given set of names.
  The new name is based on the root of the proposed name. All suffixes " (123)" are
  first removed. Then the next free number is appended.

  @param proposedName the name that we would like to use
  @param allNames the set of names that are already in use
  */
  def apply(proposedName:String, allNames:Seq[String]) : String = {
      val purgedName = removeAllTrailingSpaceAndNrInParens(proposedName)
      // Quoting makes regex characters in the root match literally.
      val PrefixWithNumberInParens = (quote(purgedName) + spaceAndNrInParensPattern).r
      val usedNumbers = allNames.collect{
          // The bare root counts as number 1, so with "a" and "a (3)" in use the result is "a
          // (4)".
          case name if name == purgedName => 1
          case PrefixWithNumberInParens(nr) => nr.toInt
      }
      // With no clash the proposed name is returned with its suffixes kept.
      if (usedNumbers.isEmpty) proposedName 
      else purgedName + " (" + (usedNumbers.max + 1) + ")"
  }

}
