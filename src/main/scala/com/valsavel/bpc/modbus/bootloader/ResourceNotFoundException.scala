/*
 * A read failure for a bootloadable resource that cannot be found at the given URI, with a fixed
 * message.
 */
package com.valsavel.bpc.modbus.bootloader

class ResourceNotFoundException(uri: String) extends BootloadableReadException(uri, "Resource could not be found.")
