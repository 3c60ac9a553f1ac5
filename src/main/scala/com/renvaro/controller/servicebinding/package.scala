/*
 * Declares an empty package object for servicebinding, which adds no shared members.
 */
package com.renvaro.controller

package object servicebinding {

}
