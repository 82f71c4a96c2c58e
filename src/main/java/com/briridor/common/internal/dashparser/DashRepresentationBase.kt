package com.briridor.common.internal.dashparser

import com.briridor.common.manifeststream.ManifestType

/** A DASH Representation: its internal id, kind and attributes (`id`, `bandwidth`, ...). */
open class DashRepresentationBase(
    var uuid: String,
    var manifestType: ManifestType,
    var attributes: Map<String, String>
)
