/*
 * Fixed build identification constants: a version string, a boolean flag and a commit hash.
 */
package com.valsavel.bpc

object BpcVersion {
  val version = "1.0.0.357-user"
  val isDirty = false
  val commitHash = "53bc0dc5de556dc8ec72ce6f0f53b33e4647eceb"
}
