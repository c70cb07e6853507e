/*
 * Tests GarsavanSdk.analytics from logging to delivery. Each test logs events, then either reads
 * the SDK's event queue through queued() or flushes and reads what the backend received. The cases
 * cover payload and environment fields, custom event name checks, state updates, the batch post at
 * forty events, the thousand-event queue bound, the flush on app pause, the retry after a refused
 * send, and session counters kept across a restart. restartSdk resets DependencyContainer by
 * reflection, so initialize runs again over the same SharedPreferences.
 */
package com.garsavan

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.di.DependencyContainer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : SdkTest() {
    /**
     * A getter rather than a stored value, so after restartSdk the new analytics instance is used.
     */
    private val analytics get() = GarsavanSdk.analytics

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Fails the test when the key is missing, through !!, or when its value is not a JSON object.
     */
    private fun JsonObject.obj(key: String) = this[key]!!.jsonObject

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    /** The event types waiting in the SDK's queue. */
    private fun queued(): List<String> = DependencyContainer.eventsApiClient.run {
        // Reads eventQueue while holding queueMutex, so the snapshot is not taken mid-change;
        // runBlocking bridges to the suspending withLock.
        runBlocking { queueMutex.withLock { eventQueue.values.map { it.eventType } } }
    }

    /** Flushes until the backend replacement holds each of [types]; returns the events by type. */
    private fun delivered(vararg types: String): Map<String, JsonObject> {
        pumpUntil("${types.toList()} at the backend") {
            flushEvents()
            eventTypes().containsAll(types.toList())
        }
        // associateBy keeps the last event of each type, so duplicates collapse to one entry.
        return backend.events.associateBy { it.text("eventType")!! }
    }

    /** A new start of the SDK in the same app (its SharedPreferences stay), analytics-only. */
    private fun restartSdk() {
        val container = DependencyContainer::class.java
        // Clears the static analytics field and the isInitialized flag so initialize builds anew;
        // SharedPreferences stay, and they hold the session data.
        container.getDeclaredField("analytics").set(null, null)
        (container.getDeclaredField("isInitialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        initialize(null)
    }

    @Test
    fun coreEventsCarryTheirPayloadsAndTheEnvironment() {
        // Taken before initialize, so it is a lower bound for every eventTime below.
        val before = System.currentTimeMillis()
        initialize()
        // The arguments map to productId, currency, amount, status, errorCode and referenceId as
        // asserted below; the JSON string becomes customPayload.
        analytics.logPurchaseEvent("gems100", "USD", 4.99, "success", null, "order-7", """{"bundle": "starter"}""")
        analytics.logSessionStartEvent("""{"source": "push"}""")
        analytics.logInstallEvent(null)
        analytics.logImpressionEvent(0.002, "banner", "max", "Net", "home", """{"slot": 2}""")
        val events = delivered("purchase", "sessionStart", "install", "impression")

        val purchase = events.getValue("purchase")
        // Amount 4.99 comes back as "4.99", and the null errorCode stays null.
        assertEquals(listOf("gems100", "USD", "4.99", "success", null, "order-7"),
            listOf("productId", "currency", "amount", "status", "errorCode", "referenceId").map { purchase.text(it) })
        assertEquals(json("""{"bundle": "starter"}"""), purchase.obj("customPayload"))
        assertEquals(json("""{"source": "push"}"""), events.getValue("sessionStart").obj("customPayload"))
        val impression = events.getValue("impression")
        assertEquals(listOf("0.002", "banner", "max", "Net", "home"),
            listOf("value", "type", "mediator", "source", "placement").map { impression.text(it) })
        assertEquals(json("""{"slot": 2}"""), impression.obj("customPayload"))

        val gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).id!!
        // The id must contain uppercase letters; otherwise the check below could not show that the
        // SDK lowercases it.
        assertNotEquals(gaid, gaid.lowercase())
        val core = listOf("purchase", "sessionStart", "install", "impression").map { events.getValue(it) }
        // Four distinct eventIds show that each event got its own id.
        assertEquals(4, core.map { it.text("eventId") }.toSet().size)
        for (event in core) {
            assertEquals(listOf("test-app", "user-1"), listOf(event.text("appId"), event.text("userId")))
            assertTrue(event.text("eventTime")!!.toLong() in before..System.currentTimeMillis())
            val environment = event.obj("environmentAttributes")
            // Compares against device values: gaid lowercased, platform "android", and country as
            // the default locale's country in lowercase.
            assertEquals(listOf(gaid.lowercase(), "android", Build.VERSION.RELEASE, Build.MODEL,
                Locale.getDefault().toLanguageTag(), TimeZone.getDefault().id, Locale.getDefault().country.lowercase()),
                listOf("gaid", "platform", "osVersion", "deviceModel", "locale", "localTimezone", "country")
                    .map { environment.text(it) })
        }
        val install = events.getValue("install")
        // The install event's top-level appVersion matches the one in its environment.
        assertEquals(install.obj("environmentAttributes").text("appVersion"), install.text("appVersion"))
        val session = events.getValue("sessionStart").obj("environmentAttributes")
        // Fits a first session in empty storage: SessionManager counts from 0 to 1, and the last
        // length keeps its default 0 when no earlier start is stored.
        assertEquals(listOf("1", "0"), listOf(session.text("sessionCount"), session.text("lastSessionLength")))
    }

    @Test
    fun customEventWithABadNameIsDroppedWithTheError() {
        initialize(null)
        // "level_up" contains an underscore and fails the camelCase rule, while "levelUp" passes.
        analytics.logCustomEvent("level_up", """{"level": 2}""")
        analytics.logCustomEvent("levelUp", """{"level": 2}""")
        val error = "Event dropped: Custom eventType 'level_up' is invalid. Must contain only letters in camelCase"
        // Waits on the error logged under "Garsavan/GarsavanAnalytics", the prefix GarsavanLogger
        // adds to the tag.
        pumpUntil("the error") { ShadowLog.getLogsForTag("Garsavan/GarsavanAnalytics").any { it.msg == error } }

        val levelUp = delivered("levelUp").getValue("levelUp")
        assertEquals(json("""{"level": 2}"""), levelUp.obj("customPayload"))
        // Only levelUp reached the backend, so the badly named event was dropped and never sent.
        assertEquals(listOf("levelUp"), eventTypes())
    }

    @Test
    fun fullAndPartialStateUpdatesCarryTheirAttributes() {
        initialize(null)
        analytics.logFullStateUpdateEvent("""{"level": 3, "coins": 120, "vip": false}""")
        analytics.logPartialStateUpdateEvent("""{"coins": 80}""")
        val events = delivered("fullStateUpdate", "partialStateUpdate")

        // Full and partial updates put their JSON under userStateAttributes, and the partial one
        // carries only the changed key.
        assertEquals(json("""{"level": 3, "coins": 120, "vip": false}"""),
            events.getValue("fullStateUpdate").obj("userStateAttributes"))
        assertEquals(json("""{"coins": 80}"""), events.getValue("partialStateUpdate").obj("userStateAttributes"))
        assertTrue(events.values.all { "environmentAttributes" in it && it.text("userId") == "user-1" })
    }

    @Test
    fun fortyQueuedEventsGoOutInOnePostWithoutAFlush() {
        initialize(null)
        // Thirty-nine events stay queued: below forty nothing is posted, as the empty eventTypes
        // shows.
        repeat(39) { analytics.logCustomEvent("tick", """{"n": $it}""") }
        pumpUntil("39 queued") { queued().size == 39 }
        assertEquals(emptyList<String>(), eventTypes())

        // The fortieth event sends the batch with no flushEvents call, and the queue empties.
        analytics.logCustomEvent("tick", """{"n": 39}""")
        pumpUntil("the batch sent") { queued().isEmpty() }
        // Every n from 0 to 39 arrives; they are compared as a set, so order is not checked.
        assertEquals((0..39).map { "$it" }.toSet(), backend.events.map { it.obj("customPayload").text("n") }.toSet())
    }

    @Test
    fun queueKeepsAThousandEventsAndDropsTheOldestBeyond() {
        initialize(null)
        // Builds 1001 custom events, with ids "id-0" through "id-1000".
        val events = (0..1000).map { CustomEvent("tick", "id-$it", "test-app", 0L, "user-1") }
        DependencyContainer.eventsApiClient.run {
            runBlocking {
                queueMutex.withLock {
                    // Writes into eventQueue directly while holding its lock, so the size bound is
                    // checked on the map itself.
                    events.take(1000).forEach { eventQueue[it.eventId] = it }
                    assertEquals(1000 to "id-0", eventQueue.size to eventQueue.keys.first())
                    eventQueue[events.last().eventId] = events.last()
                    // Adding the 1001st entry evicts the eldest, so "id-0" goes, "id-1" comes
                    // first, and the size stays 1000.
                    assertEquals(1000 to "id-1", eventQueue.size to eventQueue.keys.first())
                }
            }
        }
    }

    @Test
    fun pauseOfTheAppFlushesTheQueue() {
        // Runs ProcessLifecycleOwner's init method by reflection with the app context, so the
        // process lifecycle follows the activity built next.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        initialize(null)
        analytics.logCustomEvent("levelUp", null)
        pumpUntil("levelUp queued") { "levelUp" in queued() }

        controller.pause()
        // ProcessLifecycleOwner sends its pause only after a delay, so the main looper clock is
        // moved on 700 ms before the flush can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        pumpUntil("the flush on pause") { queued().isEmpty() }
        // Exactly the one queued event was delivered by the pause flush.
        assertEquals(listOf("levelUp"), eventTypes())
    }

    @Test
    fun refusedSendStaysQueuedForTheNextFlush() {
        initialize(null)
        // With ingestion refused, the flush below fails and the event must stay queued.
        backend.refuseIngest = true
        analytics.logInstallEvent(null)
        pumpUntil("install queued") { "install" in queued() }

        flushEvents()
        assertTrue(backend.events.isEmpty())
        assertEquals(listOf("install"), queued())

        // Once the backend accepts again, the same flush delivers the event and empties the queue.
        backend.refuseIngest = false
        flushEvents()
        assertEquals(listOf("install"), eventTypes())
        assertTrue(queued().isEmpty())
    }

    @Test
    fun sessionCountAndLastLengthSurviveARestart() {
        initialize(null)
        analytics.logSessionStartEvent(null)
        pumpUntil("sessionStart queued") { "sessionStart" in queued() }
        Thread.sleep(50) // the session's length
        analytics.logCustomEvent("levelUp", null)
        pumpUntil("levelUp queued") { "levelUp" in queued() }
        // Delivers the first session's events before the restart.
        flushEvents()

        restartSdk()
        analytics.logSessionStartEvent(null)
        // Flushes on every round until both sessionStart events arrive; the second comes from the
        // restarted SDK.
        pumpUntil("the second sessionStart") {
            flushEvents()
            eventTypes().count { it == "sessionStart" } == 2
        }
        // levelUp was logged in the first session, so it still reports count 1 and length 0.
        val levelUp = delivered("levelUp").getValue("levelUp").obj("environmentAttributes")
        assertEquals(listOf("1", "0"), listOf(levelUp.text("sessionCount"), levelUp.text("lastSessionLength")))
        // The latest sessionStart by eventTime is the one after the restart.
        val second = backend.events.filter { it.text("eventType") == "sessionStart" }
            .maxBy { it.text("eventTime")!!.toLong() }.obj("environmentAttributes")
        assertEquals("2", second.text("sessionCount"))
        // The count 2 is read back from SharedPreferences. The length is the last activity minus
        // the start, so it is at least the 50 ms sleep before levelUp; 5000 allows for slow runs.
        assertTrue(second.text("lastSessionLength")!!.toLong() in 50..5_000)
    }
}
