/*
 * Feeds TagShortener's main arguments and standard input and reads what it prints. A dotted class
 * name keeps only the initials of its package segments, and a name typed at the prompt yields a
 * tag within the Android limit and without '$'.
 */
package com.renvaro.controller.utils.logging

import java.io.{ByteArrayOutputStream, StringReader}

import org.junit.Assert._
import org.junit.Test

class TagShortenerTest {

  /**
   * Standard input and output are swapped only while main runs, so the tag is read from the given
   * string and the printed text is returned.
   */
  private def run(args: String*)(input: String = ""): String = {
    val out = new ByteArrayOutputStream()
    Console.withIn(new StringReader(input)) {
      Console.withOut(out)(TagShortener.main(args.toArray))
    }
    out.toString("UTF-8")
  }

  @Test def shortensTheUsageExampleToTheAndroidLength(): Unit = {
    assertEquals("c.r.c.u.l.TagShortener", run("com.renvaro.controller.utils.logging.TagShortener")().trim)
  }

  @Test def promptsForATagWhenNoneIsGiven(): Unit = {
    val printed = run()("com.renvaro.controller.utils.logging.TagShortener$Inner\n")
    assertTrue(printed.contains("utils/shorten-tag"))
    // The tag is whatever follows the last colon on the last printed line.
    val tag = printed.trim.split("\n").last.split(":").last
    assertTrue(tag.length <= TagShortener.AndroidDefaultTagLength)
    assertFalse(tag.contains("$"))
  }
}
