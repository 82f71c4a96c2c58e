package com.briridor.playassure.proxy

/**
 * Answers the requests of a [PlayAssureProxyWebServer]. This plain dispatcher, which the server
 * holds until the manager installs its [ProxyRequestHandler], answers every request with 404.
 */
open class PlayAssureQueueDispatcher {

    /**
     * Called on the connection's own thread for each request. A throw is answered with 500.
     *
     * @param request the request read from the connection
     * @return the response to send
     */
    open fun dispatch(request: RecordedRequest): PlayAssureServerResponse {
        return PlayAssureServerResponse().status("HTTP/1.1 404 NOT FOUND")
    }
}
