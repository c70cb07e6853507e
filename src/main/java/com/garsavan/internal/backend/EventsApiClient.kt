package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    engine: HttpClientEngine = OkHttp.create(),
) : BaseApiClient(engine) {

    companion object {
        private const val TAG = "EventsApiClient"
    }

    private val url = "${baseEndpoint}/ingest/v1/events"

    /**
     * Time of the last dispatch attempt, whether it succeeded, failed or found the queue empty.
     */
    @Volatile
    private var lastDispatchAttemptTime: Long = timeProvider.currentTimeMillis()

    /**
     * Time in millis since last dispatch attempt after which we dispatch.
     */
    private val dispatchTimeThreshold: Long = 60000L

    // Queue size at which we dispatch
    internal val eventQueueSizeThreshold: Int = 40

    // Maximum number of events that can be queued - when reached, the oldest events are dropped
    private val eventQueueMaxSize: Int = 1000

    @Volatile
    private var failCount: Int = 0

    init {
        applicationLifecycleObserver.onPauseEvent = {
            scope.launch {
                GarsavanLogger.info(TAG, "App paused, flushing events")
                flushEvents()
            }
        }
    }

    /**
     * Access order is on, so re-queueing an existing eventId replaces that event and moves it to
     * the newest end rather than adding a duplicate. Once an insert brings the size to
     * more than eventQueueMaxSize, the eldest entry is dropped.
     */
    internal val eventQueue = object : LinkedHashMap<String, BaseEvent>(eventQueueMaxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, BaseEvent>): Boolean {
            val shouldRemove = size > eventQueueMaxSize
            if (shouldRemove) {
                GarsavanLogger.warn(
                    TAG,
                    "Event queue size reached: $size/$eventQueueMaxSize - oldest event will be removed"
                )
            }
            return shouldRemove
        }
    }
    internal val queueMutex = Mutex()
    private val sendMutex = Mutex()

    internal suspend fun flushEvents() {
        sendEvents(fullFlush = true)
    }

    /**
     * Calculates the time offset to add to the dispatch time threshold during failures.
     */
    private fun getFailTimeOffset(): Long {
        val baseOffset = 1000L // 1 second base
        val minOffset = 100L
        val maxOffset = 60000L // 1 minute max offset
        // Cubic backoff clamped to [minOffset, maxOffset]: baseOffset * (failCount^3)
        return (baseOffset * (failCount.toDouble().pow(3)).toLong()).coerceIn(minOffset, maxOffset)
    }

    /**
     * Adds an event to the queue for batch processing.
     *
     * A send is triggered when the queue has reached the size threshold and there are no
     * pending failures, or when the dispatch time threshold plus the failure backoff has
     * elapsed since the last dispatch attempt.
     *
     * Access to the queue is guarded by a mutex, so events can be queued from several
     * coroutines in parallel.
     */
    suspend fun queueEvent(event: BaseEvent): Result<Boolean> =
        withContext(scope.coroutineContext) {
            GarsavanLogger.debug(TAG, "Queuing event: $event")
            val queueSize = queueMutex.withLock {
                eventQueue[event.eventId] = event
                eventQueue.size
            }
            val timeSinceLastDispatchAttempt = timeProvider.currentTimeMillis() - lastDispatchAttemptTime
            // The size trigger needs failCount to be 0, so after a failure sends only resume once
            // the time threshold plus backoff has passed.
            if ((queueSize >= eventQueueSizeThreshold && failCount == 0) ||
                timeSinceLastDispatchAttempt > dispatchTimeThreshold + getFailTimeOffset()
            ) {
                sendEvents(fullFlush = false)
            }
            Result.success(true)
        }

    private suspend fun sendEvents(fullFlush: Boolean = false): Result<Boolean> {
        // A full flush waits for any send in progress. A normal send uses tryLock and skips if one
        // is already running.
        val acquired = if (fullFlush) {
            sendMutex.lock()
            true
        } else {
            sendMutex.tryLock()
        }
        if (!acquired) {
            GarsavanLogger.debug(TAG, "Send already in progress, skipping this send operation.")
            return Result.success(true)
        }

        try {
            val toSend: List<BaseEvent> = queueMutex.withLock {
                // Take a snapshot of events to send
                eventQueue.values.take(if (fullFlush) eventQueue.values.size else eventQueueSizeThreshold)
            }

            if (toSend.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                // An empty queue counts as a successful attempt, so the time threshold restarts
                // and the backoff resets.
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                failCount = 0
                return Result.success(true)
            }
            val requestBody = EventsRequest(toSend)
            val response = client.post(url) {
                contentType(this@EventsApiClient.contentType)
                header(ConfigApiClient.API_KEY_HEADER, apiKey)
                setBody(requestBody)
            }

            if (response.status.isSuccess()) {
                val queueSizeBefore = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info(
                    TAG,
                    "Events sent successfully. Queue size before removal: $queueSizeBefore. Removing ${toSend.size} events."
                )
                failCount = 0
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                // Remove all sent events from the queue
                queueMutex.withLock {
                    // Events are removed by eventId and only after success, so events queued
                    // during the send stay queued. A failed batch stays in the queue and is
                    // retried.
                    toSend.forEach { event -> eventQueue.remove(event.eventId) }
                }
                val queueSizeAfter = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info(
                    TAG,
                    "Events removed. New queue size: $queueSizeAfter"
                )
                return Result.success(true)
            } else {
                // A failed attempt restarts the wait too, so the next time-based retry is spaced by
                // the dispatch threshold plus the growing backoff.
                failCount++
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                return Result.failure(Exception("Failed to send events: ${response.status}"))
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of counting as a send failure.
            throw e
        } catch (e: Exception) {
            failCount++
            lastDispatchAttemptTime = timeProvider.currentTimeMillis()
            handleApiException(e, TAG)
            return Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
        } finally {
            // Both branches above hold the lock when they reach here, so it is released exactly
            // once.
            sendMutex.unlock()
        }

    }
}
