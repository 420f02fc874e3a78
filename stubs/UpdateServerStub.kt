// Stand-in for the update server, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves at /update.json the document its caller gives it. Compiled with the tests.
package com.sollelio.sollelio

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UpdateServerStub(document: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/update.json") { exchange ->
            val body = document.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/update.json"

    override fun close() = server.stop(0)
}
