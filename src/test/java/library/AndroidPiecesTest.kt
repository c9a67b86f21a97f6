/*
 * Tests small library helpers one at a time: a translation matrix, drawable loading, the event
 * bus, and the main coroutine dispatcher on the paused Robolectric looper. It also covers
 * close-with-suppression, the random source, the coroutine start helpers and a Job-backed future.
 * The file-level suppression lets the test call members that are internal to other modules. The
 * coroutine checks record every completion in one results list, so its indices follow call order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package library

import android.os.Looper
import app.coroutine.invokeUndispatched
import app.coroutine.startCoroutineCancellable
import app.coroutine.startUndispatched
import app.dispatch.MainDispatcherLoader
import app.jobfuture.JobBackedFuture
import app.random.ThreadLocalRandomSource
import com.zenvetor.janus.R
import event.EventPoster
import event.IntEvent
import event.default
import graphics.matrix.MatrixFactory
import io.closeFinally
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import suppression.api24.SuppressionApi24
import testing.startHost
import ui.drawables.DrawableLoader

@RunWith(RobolectricTestRunner::class)
class AndroidPiecesTest {
    /**
     * Event bus target that keeps the code of each IntEvent it receives.
     */
    class Subscriber {
        val codes = mutableListOf<Int>()
        @Subscribe fun on(e: IntEvent) { codes += e.code }
    }

    @Test
    fun matrixDrawableEventAndMainDispatcher() {
        startHost()
        val point = floatArrayOf(0f, 0f)
        MatrixFactory.createTranslation(10f, 5f).mapPoints(point)
        assertArrayEquals(floatArrayOf(10f, 5f), point, 0f)
        assertNotNull(DrawableLoader.loadDrawable(RuntimeEnvironment.getApplication(), R.mipmap.ic_launcher))

        val subscriber = Subscriber()
        default.register(subscriber)
        // Posting delivers on the calling thread before it returns: the code is already recorded
        // before unregistering, with no looper run in between.
        EventPoster.post(IntEvent(2))
        default.unregister(subscriber)
        assertEquals(listOf(2), subscriber.codes)

        val main = MainDispatcherLoader.mainDispatcher!!
        val log = mutableListOf<String>()
        CoroutineScope(main).launch { log += "start"; delay(1000); log += "after" }
        // The immediate dispatcher runs the block at once on the main thread, while the plain one
        // queues its launch on the looper, so only "now" is logged.
        CoroutineScope(main.immediate).launch { log += "now" }
        assertEquals(listOf("now"), log)
        val looper = shadowOf(Looper.getMainLooper())
        // Idling runs the first launch up to its delay. Advancing 999 ms stops one short of the
        // 1000 ms wait, and the last millisecond resumes it.
        looper.idle()
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(listOf("now", "start"), log)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("now", "start", "after"), log)
    }

    @Test
    fun closeFinallySuppressionAndRandom() {
        startHost()
        val primary = Exception("p")
        val failing = AutoCloseable { throw IllegalStateException("c") }
        // With a primary exception, the close failure is attached to it as suppressed instead of
        // thrown. With null, the close failure is thrown.
        failing.closeFinally(primary)
        assertEquals("c", primary.suppressed.single().message)
        assertThrows(IllegalStateException::class.java) { failing.closeFinally(null) }

        val cause = Exception()
        SuppressionApi24().addSuppressed(cause, Exception("s"))
        assertEquals("s", cause.suppressed.single().message)
        val random = SuppressionApi24().createStrategy()
        assertTrue(random is ThreadLocalRandomSource)
        // The upper bound is exclusive: 200 draws from 4 until 8 cover exactly 4, 5, 6 and 7.
        assertEquals(setOf(4, 5, 6, 7), (1..200).map { random.nextInt(4, 8) }.toSet())
    }

    @OptIn(InternalCoroutinesApi::class)
    @Test
    fun coroutineStartsAndJobFuture() {
        startHost()
        val results = mutableListOf<Result<Any?>>()
        fun completion(ctx: CoroutineContext = EmptyCoroutineContext) = Continuation<Any?>(ctx) { results += it }
        // Runs the block at once on the caller's thread, so "abc".length gives 3. A thrown error
        // reaches the completion as a failure instead of escaping.
        startUndispatched<String, Any?>({ length }, "abc", completion())
        startUndispatched<String, Any?>({ error("boom") }, "", completion())
        assertEquals(3, results[0].getOrNull())
        assertEquals("boom", results[1].exceptionOrNull()!!.message)

        val queued = mutableListOf<Runnable>()
        val dispatcher = object : CoroutineDispatcher() {
            // Holds dispatched blocks instead of running them, so nothing completes until the
            // queue is drained by hand.
            override fun dispatch(context: CoroutineContext, block: Runnable) { queued += block }
        }
        results.clear()
        val block: suspend String.() -> Any? = { uppercase() }
        block.startCoroutineCancellable("ab", completion(dispatcher))
        assertTrue(results.isEmpty())
        var cancelled: Throwable? = null
        // A context whose Job is already cancelled resumes with CancellationException when run. It
        // also passes the same kind of exception to the onCancellation callback.
        block.startCoroutineCancellable("cd", completion(dispatcher + Job().apply { cancel() })) { cancelled = it }
        queued.forEach { it.run() }
        assertEquals("AB", results[0].getOrNull())
        assertTrue(results[1].exceptionOrNull() is CancellationException && cancelled is CancellationException)
        val broken = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw IllegalStateException("no")
        }
        // When dispatch itself throws, the exception both escapes to the caller and reaches the
        // completion as the third result.
        assertThrows(IllegalStateException::class.java) { block.startCoroutineCancellable("", completion(broken)) }
        assertEquals("no", results[2].exceptionOrNull()!!.message)

        fun scope() = ScopeCoroutine(EmptyCoroutineContext, completion())
        // Returns the block's value when it finishes, returns COROUTINE_SUSPENDED when the block
        // suspends and is never resumed, and rethrows the block's failure.
        assertEquals(3, scope().invokeUndispatched("abc") { length })
        assertSame(COROUTINE_SUSPENDED, scope().invokeUndispatched(Unit) { suspendCoroutine<Int> { } })
        assertThrows(IllegalStateException::class.java) { scope().invokeUndispatched(Unit) { error("x") } }

        val done = Job()
        val future = JobBackedFuture<String>(done)
        // The value given to complete is what get returns once the job has completed.
        future.complete("r")
        done.complete()
        assertEquals("r", future.get())
        val cancelledJob = Job()
        val cancelledFuture = JobBackedFuture<String>(cancelledJob)
        cancelledJob.cancel()
        assertTrue(cancelledFuture.isCancelled)
        val failed = Job()
        val failedFuture = JobBackedFuture<String>(failed)
        failed.completeExceptionally(IllegalStateException("f"))
        // A job that fails makes get throw ExecutionException wrapping the job's cause.
        val e = assertThrows(ExecutionException::class.java) { failedFuture.get() }
        assertEquals("f", e.cause!!.message)
    }
}
