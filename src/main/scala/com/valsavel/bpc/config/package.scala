package com.valsavel.bpc

/**
 * Empty package object; members added here become visible throughout com.valsavel.bpc.config.
 */
package object config
