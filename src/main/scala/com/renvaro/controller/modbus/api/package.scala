/*
 * Declares an empty package object, so the api package gains no shared members.
 */
package com.renvaro.controller.modbus

package object api {
}
