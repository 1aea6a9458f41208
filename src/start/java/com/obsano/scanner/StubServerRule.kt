/*
 * Starts a StockServer before each test and closes it afterwards. The server field is set only
 * once before() has run.
 */
package com.obsano.scanner

import com.obsano.scanner.stub.StockServer
import org.junit.rules.ExternalResource

/** Runs the stub server of stubs/, begun afresh from its seed data, around each run of the app. */
class StubServerRule : ExternalResource() {
    lateinit var server: StockServer

    override fun before() {
        server = StockServer.start()
    }

    override fun after() = server.close()
}
