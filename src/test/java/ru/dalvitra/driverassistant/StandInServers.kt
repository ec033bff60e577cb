package ru.dalvitra.driverassistant

import org.junit.rules.ExternalResource
import ru.dalvitra.driverassistant.stubs.StandIns

/**
 * Runs the stand-in servers of stubs/ on 127.0.0.1:443 around each test:
 * `@get:Rule val servers = StandInServers()`. The app reaches them by its own fixed https names.
 */
class StandInServers : ExternalResource() {
    override fun before() = StandIns.start()
    override fun after() = StandIns.stop()
}
