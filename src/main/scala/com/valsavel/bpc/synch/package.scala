/*
 * Declares PathMappings as shorthand for a sequence of path mappings of any types.
 */
package com.valsavel.bpc

import com.valsavel.bpc.informationmodel.api.mappings.PathMapping

package object synch {
  type PathMappings = Seq[PathMapping[_, _]]
}
