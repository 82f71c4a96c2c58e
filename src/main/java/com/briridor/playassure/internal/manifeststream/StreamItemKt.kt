package com.briridor.playassure.internal.manifeststream
