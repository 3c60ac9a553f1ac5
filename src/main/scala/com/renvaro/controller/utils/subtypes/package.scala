package com.renvaro.controller.utils

/**
 * The traits in this package provide support for implicit widendings when used with nothing but Subtypes. When using
 * other types, the support is lost. The subtypes will however be {{{<:<}}} the value types. There are special versions
 * for numeric types. Usage with AnyVals is not possible, excluding the mentioned numeric types.
 *
 * The only case for using subtypes is that checks and/or validations can be done during construction.
 */

package object subtypes {

}
