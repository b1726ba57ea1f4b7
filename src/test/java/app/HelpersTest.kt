/*
 * Tests small helpers through their entry points: a UTF-8 decoder that returns the number of chars
 * written or -1, a TeeInputStream that copies each byte read into a second stream, two coroutine
 * starters driven with hand-built Continuations, and SilentExceptionHandler inside a
 * CoroutineScope. The tests share no state. The last test changes the JVM-wide default
 * uncaught-exception handler and restores it in finally.
 */
package app

import app.coroutine.helpers.CoroutineHelpers
import app.coroutine.helpers.CoroutineStarter
import app.exceptions.SilentExceptionHandler
import app.io.TeeInputStream
import app.text.Utf8Decoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class HelpersTest {

    @Test
    fun utf8DecoderWritesSurrogatePairsAndRefusesInvalidSequences() {
        // The four characters take 1, 2, 3 and 4 UTF-8 bytes, and the last one decodes to a
        // surrogate pair, so n is 5 and fits in the 8-char buffer.
        val text = "a\u00e9\u20ac\uD83D\uDE00"
        val dest = CharArray(8)
        val n = Utf8Decoder.decodeUtf8All(text.toByteArray(Charsets.UTF_8), dest)
        assertEquals(text, String(dest, 0, n))
        // A lead byte followed by a non-continuation byte, and a lone continuation byte.
        assertEquals(-1, Utf8Decoder.decodeUtf8All(byteArrayOf(0xC3.toByte(), 0x41), CharArray(4)))
        assertEquals(-1, Utf8Decoder.decodeUtf8All(byteArrayOf(0x80.toByte()), CharArray(4)))
        // A window that ends inside a character.
        assertEquals(-1, Utf8Decoder.decodeUtf8("\u00e9!".toByteArray(Charsets.UTF_8), 0, 1, CharArray(4)))
        // No room for the second half of a pair.
        assertEquals(-1, Utf8Decoder.decodeUtf8All("\uD83D\uDE00".toByteArray(Charsets.UTF_8), CharArray(1)))
    }

    @Test
    fun teeCopiesWhatIsRead() {
        val copy = ByteArrayOutputStream()
        val tee = TeeInputStream(ByteArrayInputStream("hello, tee".toByteArray()), copy)
        val first = tee.read()
        val rest = ByteArray(4)
        val n = tee.read(rest)
        assertEquals('h'.code, first)
        assertEquals(4, n)
        // The copy holds exactly the five bytes consumed, one from read() and four from
        // read(rest), and none of the unread remainder.
        assertArrayEquals("hello".toByteArray(), copy.toByteArray())
    }

    @Test
    fun coroutineStartedAndResumedThroughTheHelpers() {
        var resumeLater: Continuation<Int>? = null
        var result: Result<String>? = null
        val completion = Continuation<String>(EmptyCoroutineContext) { result = it }
        // The lambda gets 1 and suspends in suspendCoroutine. Once resumed with 41, it returns
        // "got " + (1 + 41).
        CoroutineHelpers.startCoroutine<Int, String>({ r -> "got " + (r + suspendCoroutine<Int> { resumeLater = it }) }, 1, completion)
        assertEquals(null, result)
        resumeLater!!.resume(41)
        assertEquals("got 42", result!!.getOrThrow())

        // The second coroutine finishes on a Dispatchers.Default thread, so the latch holds the
        // test until the completion has run, for at most 5 s.
        val done = CountDownLatch(1)
        var started: Result<Any?>? = null
        val block: suspend (String) -> String = { it.uppercase() }
        // The suspend lambda is cast to Function2, its underlying form taking the argument and a
        // continuation, to fit the parameter type of startCoroutineCancellable.
        CoroutineStarter.startCoroutineCancellable(block as Function2<Any?, Any?, Any?>, "x",
            Continuation<Any?>(Dispatchers.Default) { started = it; done.countDown() }, null)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("X", started!!.getOrThrow())
    }

    @Test
    fun failuresAreHandedOnToTheCompletion() {
        val boom = IllegalStateException("boom")
        var result: Result<String>? = null
        // The exception is thrown before any suspension, yet it must reach the completion as the
        // very same object rather than escape from startCoroutine.
        CoroutineHelpers.startCoroutine<Unit, String>({ throw boom }, Unit, Continuation(EmptyCoroutineContext) { result = it })
        assertSame(boom, result!!.exceptionOrNull())
    }

    @Test
    fun silentHandlerDropsUncaughtExceptions() = runBlocking {
        val reported = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reported.add(e) }
        try {
            // Without SilentExceptionHandler in the context, the launch's failure would go to the
            // uncaught-exception handler and land in reported.
            val scope = CoroutineScope(Dispatchers.Default + SilentExceptionHandler())
            val job = scope.launch { throw IllegalStateException("dropped") }
            joinAll(job)
            // The throwing job ends cancelled, and joinAll returns normally because joining does
            // not rethrow the job's failure.
            assertTrue(job.isCancelled)
            assertTrue(reported.isEmpty())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
