/*
 * Defines Nanos as a Long alias, visible only inside the fbs package.
 */
package com.valsavel.bpc.fbs

package object api {
  private[fbs] type Nanos = Long
}
