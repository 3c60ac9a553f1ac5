/*
 * Declares the api package object, which holds no members.
 */
package com.valsavel.bpc.persistence

package object api {

}
