/*
 * Exception type for I/O failures caused by a bad object id.
 */
package com.renvaro.controller.remote.serializer

import java.io.IOException

class BadObjectIdException(message: String) extends IOException(message)
