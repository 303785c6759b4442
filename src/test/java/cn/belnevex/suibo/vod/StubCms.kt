/*
 * JUnit rule that starts count CmsStub instances serving from the stubs directory, writes them as
 * MediaStore's source list and then runs the setUp hook on that store. It must run before any
 * activity rule so the app reads these sources at launch; after() stops every stub.
 */
package cn.belnevex.suibo.vod

import androidx.test.core.app.ApplicationProvider
import cn.belnevex.suibo.stubs.CmsStub
import java.nio.file.Path
import org.junit.rules.ExternalResource

/** Starts [count] CMS stand-ins and makes them the app's only sources, before the activity starts. */
class StubCms(private val count: Int = 2, private val setUp: (MediaStore) -> Unit = {}) : ExternalResource() {
    lateinit var servers: List<CmsStub>
    // Recomputed from servers on each read, so it is valid only after before(); ids run custom_0,
    // custom_1 and names 片源1, 片源2.
    val sources get() = servers.mapIndexed { index, stub -> MediaSource("custom_$index", "片源${index + 1}", stub.base() + "/api.php/provide/vod") }

    override fun before() {
        servers = List(count) { CmsStub(0, Path.of("stubs")) }
        val store = MediaStore(ApplicationProvider.getApplicationContext())
        store.setSources(sources)
        setUp(store)
    }

    override fun after() = servers.forEach { it.stop() }
}
