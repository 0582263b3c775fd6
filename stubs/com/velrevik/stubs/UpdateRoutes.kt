/*
 * STAND-IN (part of Backend): the updates host, serving the manifest of the releases it holds
 * and their files.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.json

class UpdateRoutes(private val b: Backend) {
    private class Release(val versionCode: Int, val versionName: String, val file: ByteArray)

    private val releases = mutableMapOf<String, Release>()

    fun install() {
        b.route("GET", "apps/manifest.json", auth = false) {
            json("apps" to releases.mapValues { (key, r) ->
                json("versionCode" to r.versionCode, "versionName" to r.versionName, "url" to "${b.origin}/apps/files/$key-${r.versionCode}.apk")
            })
        }
        b.route("GET", "apps/files/([a-z]+)-(\\d+)\\.apk", auth = false) {
            val release = releases[groups[0]]?.takeIf { it.versionCode.toString() == groups[1] }
                ?: return@route Backend.error(404, "no such file")
            Reply(200, release.file, "application/vnd.android.package-archive")
        }
    }

    /** Publishes [file] as release [versionCode] of the app keyed [key] (hub, mail, drive, vault). */
    fun publish(key: String, versionCode: Int, versionName: String, file: ByteArray) {
        releases[key] = Release(versionCode, versionName, file)
    }
}
