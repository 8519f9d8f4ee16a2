/*
 * File-backed key-value store for serializable beans. Each key names a file under netcore_store,
 * written through AtomicFile so a reader sees either the old or the new complete JSON. The
 * synchronized methods take turns on the one DataStore, and the async forms post the same calls to
 * App's second background loop.
 */
package core.net.service.client

import android.util.AtomicFile
import ashy.earl.common.app.App
import ashy.earl.common.task2.LoopTask
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Keeps beans as JSON, one file per key in the app's own files folder, so they outlive the
 * process. The async forms run in order on App's background loop.
 */
class DataStore(private val dir: File) {
    companion object {
        /**
         * Created on the first get(), so App's context must be available by then.
         */
        private val INSTANCE by lazy { DataStore(File(App.getAppContext().filesDir, "netcore_store")) }

        @JvmStatic
        fun get(): DataStore = INSTANCE
    }

    /** How beans of one class are written and read. */
    class Type<T>(internal val serializer: KSerializer<T>)

    fun <T> typeOf(serializer: KSerializer<T>): Type<T> = Type(serializer)

    @Synchronized
    fun <T> getBean(key: String, type: Type<T>): T? {
        val data = try {
            AtomicFile(File(dir, key)).readFully()
        } catch (e: FileNotFoundException) {
            return null
        }
        /**
         * A missing file gives null, while content that fails to parse throws from parse.
         */
        return Json.nonstrict.parse(type.serializer, String(data, Charsets.UTF_8))
    }

    @Synchronized
    fun <T> putBean(key: String, type: Type<T>, value: T) {
        // The folder may not exist before the first write.
        dir.mkdirs()
        val file = AtomicFile(File(dir, key))
        val out = file.startWrite()
        try {
            out.write(Json.nonstrict.stringify(type.serializer, value).toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: IOException) {
            // failWrite discards the partial write, so the previous content stays in place before
            // the error is rethrown.
            file.failWrite(out)
            throw e
        }
    }

    fun <T> putBeanAsync(key: String, type: Type<T>, value: T, callback: (() -> Unit)?) {
        App.getBgLoop2().postTask(object : LoopTask() {
            override fun execute() {
                putBean(key, type, value)
                // The callback runs on the background loop thread, and only when putBean returned
                // normally.
                callback?.invoke()
            }
        })
    }

    @Synchronized
    fun remove(vararg keys: String) {
        for (key in keys) {
            AtomicFile(File(dir, key)).delete()
        }
    }

    fun removeAsync(keys: Array<String>) {
        App.getBgLoop2().postTask(object : LoopTask() {
            override fun execute() {
                remove(*keys)
            }
        })
    }
}
