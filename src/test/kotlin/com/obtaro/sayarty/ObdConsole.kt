/*
 * Reads the calls file line by line, turns each literal \r into a carriage return, and skips blank
 * and # lines. It echoes each step and routes it by its first word to phone setup, adapter input,
 * or a channel call. Then it prints and clears whatever replies and events that step produced.
 */
package com.obtaro.sayarty

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the Dart side, the phone and the OBD adapter for MainActivity, one step a line
 * from the calls file named by -Dcalls, and prints each reply and stream event (README).
 */
@RunWith(RobolectricTestRunner::class)
class ObdConsole {
    /**
     * Escapes carriage returns so that each printed value stays on one line.
     */
    private fun show(value: Any?) = value.toString().replace("\r", "\\r")

    @Test fun run() {
        val host = Host()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim().replace("\\r", "\r") }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> " + show(line))
            val words = line.split(" ")
            when (words[0]) {
                "phone" -> when (words[1]) {
                    "id" -> Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, words[2])
                    "bluetooth" -> host.adapter.setEnabled(words[2] == "on")
                    "bond" -> host.bond(words[2], words.getOrNull(3))
                    else -> host.answer(grant = words[1] == "grant", rationale = words[1] == "deny")
                }
                "adapter" -> if (words[1] == "drop") host.drop() else host.send(line.substringAfter("send "))
                else -> {
                    // Each name=value word becomes an argument, with true or false turned into
                    // Booleans. For example, address=00:1D:A5:68:98:8B stays a String.
                    val arguments = words.drop(2).associate {
                        it.substringBefore("=") to it.substringAfter("=").let { v -> v.toBooleanStrictOrNull() ?: v }
                    }
                    host.call(words[0], words[1], arguments)
                    // After a write, also prints what the adapter got.
                    if (words[1] == "write") println("  adapter received: " + show(host.received()))
                }
            }
            host.replies.forEach { println("  reply: " + show(it)) }
            host.events.forEach { println("  event: " + show(it)) }
            // Clearing here means the next step prints only its own replies and events.
            host.replies.clear()
            host.events.clear()
        }
    }
}
