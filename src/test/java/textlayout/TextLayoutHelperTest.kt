/*
 * Checks TextLayoutHelper's static helpers under Robolectric. Most tests first check the path
 * taken at the runner's own SDK level, then an older path through atSdk. atSdk overwrites
 * Build.VERSION.SDK_INT for one block and restores it afterwards. The coroutine tests share
 * suspendAndResume and the Interceptor class. Interceptor records every continuation it wraps, so
 * a test can tell whether a continuation passed through a context's interceptor, and how many
 * times.
 */
package textlayout

import actionmode.FloatingActionModeCallback

import viewcompat.UnhandledKeyTag

import androidx.core.R
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.provider.FontsContractCompat.FontInfo

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.TextDirectionHeuristics
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

import java.lang.ref.WeakReference

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
class TextLayoutHelperTest {
    /**
     * The Robolectric application. Every TextView and View in these tests is built on it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    // Runs body with Build.VERSION.SDK_INT at level, then puts it back.
    private fun <T> atSdk(level: Int, body: () -> T): T {
        // The level is saved before it is overwritten. The finally block then restores it even
        // when body throws, so a failed assertion cannot leave later tests running at the wrong
        // level.
        val saved = Build.VERSION.SDK_INT
        // SDK_INT is a static final field. ReflectionHelpers writes it anyway, so code reading
        // Build.VERSION.SDK_INT inside body sees level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try {
            return body()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
        }
    }

    // A caller's subclass: only the resource file path of the base class is used.
    private class Fonts : TextLayoutHelper() {
        /**
         * These overrides return null, -1, "" or this, so none of the abstract members does any
         * work. The test only calls createFromResourceFile on this class.
         */
        override fun buildResult(): Any? = null
        override fun createFromFontInfo(context: Context?, fontInfos: Array<FontInfo>, style: Int): Typeface? = null
        override fun createFromFontFamily(context: Context?, fontFamily: FontFamilyFilesResourceEntry, resources: Resources, style: Int): Typeface? = null
        override fun indexOfString(text: String, bytes: ByteArray, offset: Int, length: Int) = -1
        override fun readString(bytes: ByteArray, offset: Int, length: Int) = ""
        override fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {}
        override fun copyWithName(name: String, transform: Function1<*, *>): TextLayoutHelper = this
    }

    @Test
    fun logging() {
        // logTag puts "TRuntime." in front of the name. At the runner's level the 25-character
        // result is kept whole.
        assertEquals("TRuntime.AVeryLongTagName", TextLayoutHelper.logTag("AVeryLongTagName"))
        // At level 25 the tag is cut to 23 characters: the 9-character prefix plus the first 14
        // characters of the name.
        assertEquals("TRuntime.AVeryLongTagNa", atSdk(25) { TextLayoutHelper.logTag("AVeryLongTagName") })

        // Not loggable: the bad format is never applied.
        TextLayoutHelper.logDebug("Fmt", "%d", "text")
        // From here the tag is loggable at DEBUG, so logDebug formats "count %d" with 3 and writes
        // "count 3".
        ShadowLog.setLoggable("TRuntime.Fmt", Log.DEBUG)
        TextLayoutHelper.logDebug("Fmt", "count %d", 3)
        val error = IllegalStateException()
        TextLayoutHelper.logError("Fmt", "failed", error)
        // There are only two entries, because the logDebug call made before the tag was loggable
        // wrote nothing.
        val logs = ShadowLog.getLogsForTag("TRuntime.Fmt")
        assertEquals(listOf("count 3", "failed"), logs.map { it.msg })
        assertSame(error, logs[1].throwable)
    }

    @Test
    fun valueAndStringHelpers() {
        // asLong widens both Int and Long to Long. Any other type gives null, including a String
        // that holds a number.
        assertEquals(5L, TextLayoutHelper.asLong(5))
        assertEquals(6L, TextLayoutHelper.asLong(6L))
        assertNull(TextLayoutHelper.asLong("7"))
        assertEquals("size value: 3", TextLayoutHelper.describeValue(3, "size"))

        val list = ArrayList<Any?>()
        val items = arrayOf<Any?>("x", 1, list, null)
        // The second and third arguments are a start index and a count. Offset 1 with count 3
        // prints items 1, 2 and 3. The element that is the given collection itself prints as
        // "(this Collection)".
        assertEquals("[1, (this Collection), null]", TextLayoutHelper.collectionToString(items, 1, 3, list))

        // Characters are taken from the two strings in turn: a, b, c, d, e. The first string may
        // be one longer than the second. A longer second string throws, and so does a first string
        // two longer.
        assertEquals("abcde", TextLayoutHelper.interleave("ace", "bd"))
        assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.interleave("a", "bc") }
        assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.interleave("abc", "d") }

        // A finite value passes silently. NaN and each infinity throw IllegalArgumentException,
        // and the message names the argument.
        TextLayoutHelper.checkNotNaNOrInfinite(1.5f, "x")
        assertEquals("x must not be NaN", assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.checkNotNaNOrInfinite(Float.NaN, "x") }.message)
        assertEquals("x must not be infinite", assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.checkNotNaNOrInfinite(Float.NEGATIVE_INFINITY, "x") }.message)

        // String.length returns a primitive int, and returnsType matches it against Int::class.
        assertTrue(TextLayoutHelper.returnsType(String::class.java.getMethod("length"), Int::class))
    }

    /**
     * Because the element's key is ContinuationInterceptor, a context lookup for the interceptor
     * finds it. It returns a Wrapper and records the raw continuation it was given.
     */
    private class Interceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        val intercepted = ArrayList<Continuation<*>>()

        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            Wrapper(continuation).also { intercepted.add(continuation) }

        /**
         * Wrapper delegates every member to inner. Wrapping changes only the identity, so a test
         * can detect interception by type and recover the raw continuation from inner.
         */
        class Wrapper<T>(val inner: Continuation<T>) : Continuation<T> by inner
    }

    // Runs a block that suspends until resumed with "b" or with an exception, and gives what reached completion.
    private fun suspendAndResume(context: CoroutineContext, fail: Boolean): Result<Any?>? {
        // completed stays null until the block finishes, so it shows whether the block has
        // completed yet.
        var completed: Result<Any?>? = null
        val completion = object : Continuation<Any?> {
            override val context = context

            override fun resumeWith(result: Result<Any?>) {
                completed = result
            }
        }
        var resume: Continuation<String>? = null
        // The receiver is "a". suspendCoroutine stores its continuation in resume and suspends.
        // Resuming later with "b" completes the block with "ab".
        val block: suspend Any?.() -> Any? = { "$this" + suspendCoroutine<String> { resume = it } }
        // The block suspends, so callSuspendBlock returns the COROUTINE_SUSPENDED marker instead
        // of a value, and completion has not yet been called.
        assertSame(COROUTINE_SUSPENDED, TextLayoutHelper.callSuspendBlock(block, "a", completion))
        assertNull(completed)
        // Neither tested context dispatches the resume elsewhere. The result therefore reaches
        // completion before this function returns completed.
        if (fail) resume!!.resumeWithException(IllegalStateException("late")) else resume!!.resume("b")
        return completed
    }

    @Test
    fun suspendBlocks() {
        val block: suspend Any?.() -> Any? = { "$this!" }
        // A block that does not suspend makes callSuspendBlock return the block's own value, "x!",
        // directly.
        assertEquals("x!", TextLayoutHelper.callSuspendBlock(block, "x", Continuation(EmptyCoroutineContext) {}))

        // Each case runs twice: once with an empty context and once with a context holding an
        // interceptor.
        for (context in listOf(EmptyCoroutineContext, Interceptor())) {
            assertEquals(Result.success("ab"), suspendAndResume(context, false))
            assertEquals("late", suspendAndResume(context, true)!!.exceptionOrNull()!!.message)
        }
    }

    @Test
    fun interceptedContinuation() {
        var invocation: Continuation<Any?>? = null
        // With only a tail call, invoke gets the continuation that callSuspendBlock made.
        val capture = object : suspend (Any?) -> Any? {
            // suspendCoroutineUninterceptedOrReturn hands over the continuation without
            // intercepting it. Returning COROUTINE_SUSPENDED leaves it unresumed, so the test can
            // inspect it.
            override suspend fun invoke(p1: Any?): Any? =
                suspendCoroutineUninterceptedOrReturn { invocation = it; COROUTINE_SUSPENDED }
        }
        val interceptor = Interceptor()
        // The interceptor is in the completion's context, so the continuation that
        // callSuspendBlock makes carries it too.
        TextLayoutHelper.callSuspendBlock(capture, null, Continuation(interceptor) {})
        val intercepted = TextLayoutHelper.getInterceptedContinuation(invocation!!)
        // The first call returns the interceptor's Wrapper around the raw continuation.
        assertSame(invocation, (intercepted as Interceptor.Wrapper<*>).inner)
        // A second call returns the same Wrapper, and the interceptor's count below confirms it
        // was asked only once.
        assertSame(intercepted, TextLayoutHelper.getInterceptedContinuation(invocation))
        assertEquals(1, interceptor.intercepted.size)

        val plain = Continuation<Any?>(interceptor) {}
        // A plain Continuation, not one made by callSuspendBlock, comes back unchanged even though
        // its context holds the interceptor.
        assertSame(plain, TextLayoutHelper.getInterceptedContinuation(plain))
    }

    @Test
    fun exceptionAndReflectionGuards() {
        val main = Exception("main")
        val other = Exception("other")
        // Self-suppression is skipped rather than passed to Throwable.addSuppressed, which rejects
        // it. Only other ends up suppressed.
        TextLayoutHelper.addSuppressedCompat(main, other)
        TextLayoutHelper.addSuppressedCompat(main, main)
        assertEquals(listOf(other), main.suppressed.toList())

        // runReflectionGuarded returns the block's result. ClassNotFoundException and
        // NoSuchMethodException become false, even with a null label. Any other exception
        // propagates.
        assertTrue(TextLayoutHelper.runReflectionGuarded("ok") { true })
        assertFalse(TextLayoutHelper.runReflectionGuarded(null) { throw ClassNotFoundException() })
        assertFalse(TextLayoutHelper.runReflectionGuarded("m") { throw NoSuchMethodException() })
        assertThrows(IllegalStateException::class.java) { TextLayoutHelper.runReflectionGuarded("s") { throw IllegalStateException() } }
    }

    @Test
    fun textParams() {
        val view = TextView(context)
        // Two distinct non-zero values are used, so a swapped or dropped field would fail the
        // check below.
        view.breakStrategy = 1
        view.hyphenationFrequency = 2
        val fromP = TextLayoutHelper.createTextParams(view)
        // At the runner's level the params' direction matches the view's own textMetricsParams.
        assertEquals(view.textMetricsParams.textDirection, fromP.textDirection)
        assertEquals(listOf(1, 2), listOf(fromP.breakStrategy, fromP.hyphenationFrequency))

        // At level 27 createTextParams builds the params itself. It still copies break strategy
        // and hyphenation, and it derives the direction from the view's text direction and layout
        // direction.
        atSdk(27) {
            val params = TextLayoutHelper.createTextParams(view)
            assertEquals(listOf(1, 2), listOf(params.breakStrategy, params.hyphenationFrequency))
            // Without RTL support in the app, a view resolves every direction to its default, so
            // the view reports the ones under test itself.
            fun direction(text: Int, layout: Int) = TextLayoutHelper.createTextParams(
                object : TextView(context) {
                    override fun getTextDirection() = text

                    override fun getLayoutDirection() = layout
                },
            ).textDirection
            val ltr = View.LAYOUT_DIRECTION_LTR
            // RTL maps to RTL and ANY_RTL maps to ANYRTL_LTR. FIRST_STRONG follows the layout
            // direction: FIRSTSTRONG_LTR under an LTR layout, FIRSTSTRONG_RTL under an RTL one.
            assertEquals(TextDirectionHeuristics.RTL, direction(View.TEXT_DIRECTION_RTL, ltr))
            assertEquals(TextDirectionHeuristics.ANYRTL_LTR, direction(View.TEXT_DIRECTION_ANY_RTL, ltr))
            assertEquals(TextDirectionHeuristics.FIRSTSTRONG_LTR, direction(View.TEXT_DIRECTION_FIRST_STRONG, ltr))
            assertEquals(TextDirectionHeuristics.FIRSTSTRONG_RTL, direction(View.TEXT_DIRECTION_FIRST_STRONG, View.LAYOUT_DIRECTION_RTL))
            // A password transformation makes the direction LTR, whatever the view's own settings.
            view.transformationMethod = PasswordTransformationMethod.getInstance()
            assertEquals(TextDirectionHeuristics.LTR, TextLayoutHelper.createTextParams(view).textDirection)
        }
    }

    @Test
    fun baselines() {
        val view = TextView(context)
        // Negative heights are rejected by both setters before anything is applied.
        assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.setFirstBaselineToTopHeight(view, -1) }
        assertThrows(IllegalArgumentException::class.java) { TextLayoutHelper.setLastBaselineToBottomHeight(view, -1) }
        // The metrics are read once. The paint is not changed afterwards, so they stay valid for
        // every check below.
        val metrics = view.paint.fontMetricsInt

        // At the runner's level the platform property is set directly and reads back as 90.
        TextLayoutHelper.setFirstBaselineToTopHeight(view, 90)
        assertEquals(90, view.firstBaselineToTopHeight)
        atSdk(27) { TextLayoutHelper.setFirstBaselineToTopHeight(view, 80) }
        // At level 27 the height becomes top padding plus the font's top. top lies above the
        // baseline and is negative, so with a top of -20, a height of 80 gives a padding of 60.
        assertEquals(80 + metrics.top, view.paddingTop)

        TextLayoutHelper.setLastBaselineToBottomHeight(view, 70)
        // Bottom padding is the height minus the font's bottom, which lies below the baseline.
        // With a bottom of 5, a height of 70 gives 65. The test calls this at the runner's level
        // only.
        assertEquals(70 - metrics.bottom, view.paddingBottom)
        // A height within the font's own extent leaves the padding alone.
        TextLayoutHelper.setLastBaselineToBottomHeight(view, Math.abs(metrics.bottom))
        assertEquals(70 - metrics.bottom, view.paddingBottom)
    }

    @Test
    fun fonts() {
        @Suppress("DEPRECATION")
        fun font(weight: Int, italic: Boolean) = FontInfo(Uri.EMPTY, 0, weight, italic, 0)
        val upright700 = font(700, false)
        val italic600 = font(600, true)
        // BOLD_ITALIC asks for a bold italic font. The upright 700 is chosen over the italic 600.
        assertSame(upright700, TextLayoutHelper.findBestInfo(arrayOf(italic600, upright700), Typeface.BOLD_ITALIC))
        val regular = font(400, false)
        // Of two candidates with equal fields, the first in the array is returned. assertSame
        // checks that identity.
        assertSame(regular, TextLayoutHelper.findBestInfo(arrayOf(regular, font(400, false)), Typeface.NORMAL))
        // An empty array gives null.
        assertNull(TextLayoutHelper.findBestInfo(arrayOf(), Typeface.NORMAL))

        val fonts = Fonts()
        // Robolectric's legacy Typeface takes any file, so a framework image stands in for a font.
        assertNotNull(fonts.createFromResourceFile(context, context.resources, android.R.drawable.ic_delete, null, 0))
        // A resource that cannot be loaded gives null rather than throwing.
        assertNull(fonts.createFromResourceFile(context, context.resources, 0x7f7f0000, null, 0))
        // Neither the successful call nor the failed one leaves a file in the cache dir.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.toList())
    }

    @Test
    fun layoutSuppression() {
        val group = FrameLayout(context)
        // Both paths set the same flag, which is read back through isLayoutSuppressed: the
        // runner's level here, and level 28 below.
        TextLayoutHelper.setLayoutSuppressed(group, true)
        assertTrue(group.isLayoutSuppressed)
        atSdk(28) { TextLayoutHelper.setLayoutSuppressed(group, false) }
        assertFalse(group.isLayoutSuppressed)
    }

    @Test
    fun unhandledKeyEvents() {
        val view = View(context)
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        // At the runner's level the event is not handled here, and no tag is put on the view.
        assertFalse(TextLayoutHelper.handleUnhandledKeyEvent(view, down))
        assertNull(view.getTag(R.id.tag_unhandled_key_event_manager))

        atSdk(27) {
            // At level 27 the first call still returns false, but it leaves an UnhandledKeyTag
            // under tag_unhandled_key_event_manager.
            assertFalse(TextLayoutHelper.handleUnhandledKeyEvent(view, down))
            val tag = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyTag
            // A view is recorded for KEYCODE_A directly, so later A events find an entry.
            tag.keyViews.put(KeyEvent.KEYCODE_A, WeakReference(View(context)))
            // The same event again is not processed.
            assertFalse(TextLayoutHelper.handleUnhandledKeyEvent(view, down))
            // A new down event for the same key is a different instance, so it is processed, and
            // the recorded view makes it handled.
            assertTrue(TextLayoutHelper.handleUnhandledKeyEvent(view, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
            // The up event for A is handled too, and it removes A's entry, which leaves keyViews
            // empty.
            assertTrue(TextLayoutHelper.handleUnhandledKeyEvent(view, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
            assertEquals(0, tag.keyViews.size())
            // With the entry gone, another up event for A is not handled.
            assertFalse(TextLayoutHelper.handleUnhandledKeyEvent(view, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
        }
    }

    @Test
    fun actionModeCallbacks() {
        val calls = ArrayList<String>()
        // Each callback method records its name. The methods that return Boolean return add's
        // result, which is true.
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = calls.add("create")
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = calls.add("prepare")
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = calls.add("click")
            override fun onDestroyActionMode(mode: ActionMode?) {
                calls.add("destroy")
            }
        }
        // From level 28 the callback is returned unchanged.
        assertSame(callback, atSdk(28) { TextLayoutHelper.wrapActionModeCallback(callback, null) })
        atSdk(27) {
            // A null callback stays null.
            assertNull(TextLayoutHelper.wrapActionModeCallback(null, null))
            val wrapped = TextLayoutHelper.wrapActionModeCallback(callback, null) as FloatingActionModeCallback
            // A callback that is already wrapped is returned as it is, not wrapped again.
            assertSame(wrapped, TextLayoutHelper.wrapActionModeCallback(wrapped, null))
            assertTrue(wrapped.onCreateActionMode(null, null))
            wrapped.onPrepareActionMode(null, null)
            wrapped.onActionItemClicked(null, null)
            wrapped.onDestroyActionMode(null)
            // Every call on the wrapper reaches the inner callback, in order, and onCreate returns
            // the inner result.
            assertEquals(listOf("create", "prepare", "click", "destroy"), calls)
        }
    }
}
