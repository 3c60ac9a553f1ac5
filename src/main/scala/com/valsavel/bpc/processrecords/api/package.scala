/*
 * An empty package object for the records API that adds no members.
 */
package com.valsavel.bpc.processrecords

package object api {
}
