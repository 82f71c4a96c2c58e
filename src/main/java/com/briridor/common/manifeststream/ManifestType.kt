package com.briridor.common.manifeststream

/** Kind of manifest a stream item describes. */
enum class ManifestType {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeApplication,
    ManifestTypeAudio,
    ManifestTypeCC,
    HlsManifestTypeIframe
}
