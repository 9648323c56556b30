/*
 * Gathers static Android helpers for text layout, fonts, logging, key events and action modes,
 * each choosing by SDK level between a platform call and a fallback built from paint metrics,
 * padding, view tags or stored reflection handles. The companion functions keep no state between
 * calls except the JvmField flags, and suppressLayoutSupported is the only one written here,
 * turned off after one failed suppressLayout call. The abstract instance side covers creating a
 * Typeface from font info, a font family or a resource file, plus reading, writing and searching
 * strings in byte ranges. Only createFromResourceFile has a working body: it copies a resource to
 * a temp file, loads it and deletes the file.
 */
package textlayout

import precomputed.TextParams

import viewcompat.TextApi28
import viewcompat.UnhandledKeyTag

import actionmode.FloatingActionModeCallback

import androidx.core.R
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.FontStyle
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Method

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.reflect.KClass

abstract class TextLayoutHelper {

    constructor()

    constructor(kind: Int)

    companion object {
        @JvmField
        var setterAvailable = false

        @JvmField
        var setterMethod: Method? = null

        @JvmField
        var suppressLayoutSupported = true

        // Prefixes the tag with "TRuntime." and, below O, cuts the result to 23 characters,
        // because Log.isLoggable rejects longer tags on those versions. Example: a 20-character
        // tag becomes 29 characters and is cut to the prefix plus the tag's first 14 characters.
        @JvmStatic
        fun logTag(tag: String): String {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val prefixed = "TRuntime.$tag"
                if (prefixed.length > 23) prefixed.substring(0, 23) else prefixed
            } else {
                "TRuntime.$tag"
            }
        }

        // The message is formatted with arg only after isLoggable passes, so the String.format
        // work is skipped whenever DEBUG logging is off for the tag.
        @JvmStatic
        fun logDebug(tag: String, message: String, arg: Any?) {
            val t = logTag(tag)
            if (Log.isLoggable(t, Log.DEBUG)) {
                Log.d(t, message.format(arg))
            }
        }

        @JvmStatic
        fun logError(tag: String, message: String, error: Exception?) {
            val t = logTag(tag)
            if (Log.isLoggable(t, Log.ERROR)) {
                Log.e(t, message, error)
            }
        }

        // Widens Int and passes Long through. Every other type, Short and Byte included, gives
        // null.
        @JvmStatic
        fun asLong(value: Any?): Long? = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

        // Chooses a continuation wrapper by whether the completion's context is
        // EmptyCoroutineContext, then runs the block directly with the receiver and that wrapper.
        // The block's own return value comes back unchanged.
        @JvmStatic
        fun callSuspendBlock(block: suspend Any?.() -> Any?, receiver: Any?, completion: Continuation<Any?>): Any? {
            val context = completion.context
            val invocation: Continuation<Any?>
            if (context === EmptyCoroutineContext) {
                invocation = h1.b_2(completion)
                if (completion.context !== EmptyCoroutineContext) {
                    throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
                }
            } else {
                invocation = h1.c_2(completion, context)
            }
            // This cast relies on compiled suspend lambdas with a receiver taking the receiver and
            // a continuation as their two arguments.
            @Suppress("UNCHECKED_CAST")
            return (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, invocation)
        }

        // Here end is a count of items read from array[start], not an exclusive index. Example:
        // array [x, a, b] with start 1 and end 2 gives "[a, b]". An element that is the collection
        // itself prints as "(this Collection)", so a self-containing collection does not recurse
        // through its own toString. The builder's capacity of end * 3 + 2 is only a starting size.
        @JvmStatic
        fun collectionToString(array: Array<Any?>, start: Int, end: Int, collection: Collection<*>): String {
            return buildString(end * 3 + 2) {
                append("[")
                for (i in 0 until end) {
                    if (i > 0) {
                        append(", ")
                    }
                    val item = array[start + i]
                    if (item === collection) {
                        append("(this Collection)")
                    } else {
                        append(item)
                    }
                }
                append("]")
            }
        }

        // From P the platform params come from TextApi28. Earlier versions build them from a copy
        // of the paint, the view's break strategy and hyphenation frequency, and a direction
        // heuristic worked out below.
        @JvmStatic
        fun createTextParams(textView: TextView): TextParams {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return TextParams(TextApi28.createParams(textView))
            }

            val textPaint = TextPaint(textView.paint)
            var textDirection: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency = textView.hyphenationFrequency

            // Password-masked text is always laid out LTR, whatever the view's direction settings.
            if (textView.transformationMethod is PasswordTransformationMethod) {
                textDirection = TextDirectionHeuristics.LTR
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
            ) {
                val digits = TextApi28.digitStrings(DecimalFormatSymbols.getInstance(textView.textLocale))
                val directionality = Character.getDirectionality(digits[0].codePointAt(0))
                textDirection = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                    directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                ) {
                    TextDirectionHeuristics.LTR
                } else {
                    TextDirectionHeuristics.RTL
                }
            } else {
                val isRtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // Maps the view's text direction constant to a heuristic. FIRST_STRONG_LTR keeps
                // the FIRSTSTRONG_LTR default. Any other value, such as inherit, gives
                // FIRSTSTRONG_RTL only when the layout direction is RTL.
                textDirection = when (textView.textDirection) {
                    View.TEXT_DIRECTION_ANY_RTL -> TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> textDirection
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) {
                        TextDirectionHeuristics.FIRSTSTRONG_RTL
                    } else {
                        textDirection
                    }
                }
            }

            return TextParams(textPaint, textDirection, breakStrategy, hyphenationFrequency)
        }

        // Compares exact Class objects, so a method whose return type is a subclass of type does
        // not match.
        @JvmStatic
        fun returnsType(method: Method, type: KClass<*>): Boolean =
            method.returnType == type.java

        // Does nothing when both arguments are the same object, since a throwable cannot suppress
        // itself. When l1.a_2.a holds a value below KITKAT, the call goes through k1.a_2.a if that
        // is set and is otherwise dropped. In every other case, a null value included,
        // Throwable.addSuppressed is called directly.
        @JvmStatic
        fun addSuppressedCompat(exception: Throwable, suppressed: Throwable) {
            if (exception !== suppressed) {
                val sdkVersion = l1.a_2.a
                if (sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT) {
                    val addSuppressed = k1.a_2.a
                    if (addSuppressed != null) {
                        addSuppressed.invoke(exception, suppressed)
                        return
                    }
                } else {
                    exception.addSuppressed(suppressed)
                }
            }
        }

        // Negative heights throw. Below P the top padding is set to height + top, and top is
        // negative because it sits above the baseline. Example: top -20 with height 30 gives a
        // padding of 10. A height of 15 is not more than 20, so the padding stays as it is.
        @JvmStatic
        fun setFirstBaselineToTopHeight(textView: TextView, height: Int) {
            if (height < 0) {
                throw IllegalArgumentException()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TextApi28.setFirstBaseline(textView, height)
                return
            }

            val fontMetricsInt = textView.paint.fontMetricsInt
            // With font padding included, the distance is measured to the font's top; without it,
            // to the ascent.
            val top = if (textView.includeFontPadding) fontMetricsInt.top else fontMetricsInt.ascent
            if (height > abs(top)) {
                textView.setPadding(textView.paddingLeft, height + top, textView.paddingRight, textView.paddingBottom)
            }
        }

        // Works the same way as the first-baseline helper but below the baseline, where bottom and
        // descent are positive, and it has no P branch. Example: bottom 6 with height 10 gives a
        // bottom padding of 4.
        @JvmStatic
        fun setLastBaselineToBottomHeight(textView: TextView, height: Int) {
            if (height < 0) {
                throw IllegalArgumentException()
            }
            val fontMetricsInt = textView.paint.fontMetricsInt
            val bottom = if (textView.includeFontPadding) fontMetricsInt.bottom else fontMetricsInt.descent
            if (height > abs(bottom)) {
                textView.setPadding(textView.paddingLeft, textView.paddingTop, textView.paddingRight, height - bottom)
            }
        }

        // Each font is scored as twice its weight distance from the target plus 1 for an italic
        // mismatch, and the lowest score wins. Example: for bold non-italic, a 700 italic font
        // scores 1 and a 600 upright font scores 200. Ties keep the earlier entry, and an empty
        // array returns null.
        @JvmStatic
        fun findBestInfo(fontInfos: Array<FontInfo>, style: Int): FontInfo? {
            val targetWeight = if ((style and Typeface.BOLD) == 0) FontStyle.FONT_WEIGHT_NORMAL else FontStyle.FONT_WEIGHT_BOLD
            val targetItalic = (style and Typeface.ITALIC) != 0

            var bestFontInfo: FontInfo? = null
            var bestScore = Int.MAX_VALUE
            for (fontInfo in fontInfos) {
                val score = abs(fontInfo.weight - targetWeight) * 2 + if (fontInfo.isItalic == targetItalic) 0 else 1
                if (bestFontInfo == null || bestScore > score) {
                    bestFontInfo = fontInfo
                    bestScore = score
                }
            }
            return bestFontInfo
        }

        // From Q the call is direct. Below Q it is attempted while the shared flag is true, and
        // the first NoSuchMethodError clears the flag for all later calls in the process.
        @JvmStatic
        fun setLayoutSuppressed(viewGroup: ViewGroup, suppressed: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                viewGroup.suppressLayout(suppressed)
            } else if (suppressLayoutSupported) {
                try {
                    viewGroup.suppressLayout(suppressed)
                } catch (e: NoSuchMethodError) {
                    suppressLayoutSupported = false
                }
            }
        }

        // a must be the same length as b or exactly one character longer, or the call throws.
        // Example: "ace" and "bd" give "abcde".
        @JvmStatic
        fun interleave(a: String, b: String): String {
            val lengthDiff = a.length - b.length
            if (lengthDiff < 0 || lengthDiff > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val result = StringBuilder(a.length + b.length)
            for (i in a.indices) {
                result.append(a[i])
                if (b.length > i) {
                    result.append(b[i])
                }
            }
            return result.toString()
        }

        @JvmStatic
        fun checkNotNaNOrInfinite(value: Float, name: String) {
            require(!value.isNaN()) { "$name must not be NaN" }
            require(!value.isInfinite()) { "$name must not be infinite" }
        }

        // Turns a false result, a ClassNotFoundException or a NoSuchMethodException into false and
        // logs it. A false result is logged only when a description is given. Any other exception
        // propagates to the caller.
        @JvmStatic
        fun runReflectionGuarded(description: String?, method: () -> Boolean): Boolean {
            return try {
                val result = method()
                if (!result && description != null) {
                    Log.e("ReflectionGuard", description)
                }
                result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${description ?: ""}")
                false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${description ?: ""}")
                false
            }
        }

        // Returns intercepted() for an i1.c_2 instance, and the continuation itself otherwise or
        // when that call gives null.
        @JvmStatic
        fun getInterceptedContinuation(continuation: Continuation<Any?>): Continuation<Any?> =
            (continuation as? i1.c_2)?.intercepted() ?: continuation

        @JvmStatic
        fun describeValue(value: Any, name: String): String = "$name value: $value"

        // Acts only below P; from P it always returns false. A tag on the view holds the last
        // event weakly and a map from key code to view references. The same KeyEvent object
        // arriving twice returns false the second time, and true is returned whenever a reference
        // is found for the key code.
        @JvmStatic
        fun handleUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                var tag = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyTag?
                var reference: WeakReference<View>? = null
                if (tag == null) {
                    tag = UnhandledKeyTag()
                    view.setTag(R.id.tag_unhandled_key_event_manager, tag)
                }

                val lastEvent = tag.lastEvent
                // Compared by identity, so only a repeat dispatch of the very same event object is
                // skipped.
                if (lastEvent == null || lastEvent.get() !== event) {
                    tag.lastEvent = WeakReference(event)
                    if (tag.keyViews == null) {
                        tag.keyViews = SparseArray()
                    }
                    val keyViews = tag.keyViews

                    // An up event removes the key's entry, so later events for that key code find
                    // no target until one is stored again.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val index = keyViews.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            reference = keyViews.valueAt(index)
                            keyViews.removeAt(index)
                        }
                    }
                    if (reference == null) {
                        reference = keyViews.get(event.keyCode)
                    }
                    if (reference != null) {
                        val target = reference.get()
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    // No listener type is kept, so a registered entry can never be cast.
                                    listeners[last]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        // Wraps only on O and O_MR1. An existing FloatingActionModeCallback is not wrapped again,
        // and null passes through unchanged.
        @JvmStatic
        fun wrapActionModeCallback(callback: ActionMode.Callback?, target: TextView?): ActionMode.Callback? {
            return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.O_MR1 &&
                callback !is FloatingActionModeCallback &&
                callback != null
            ) {
                FloatingActionModeCallback(callback, target)
            } else {
                callback
            }
        }
    }

    abstract fun buildResult(): Any?

    abstract fun createFromFontInfo(context: Context?, fontInfos: Array<FontInfo>, style: Int): Typeface?

    open fun createFromFontInfoWithFallback(context: Context?, fontInfos: List<*>?, style: Int): Typeface? {
        // Only this throwing default is present here, so callers need a subclass that overrides
        // it.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    abstract fun createFromFontFamily(context: Context?, fontFamily: FontFamilyFilesResourceEntry, resources: Resources, style: Int): Typeface?

    open fun createFromResourceFile(context: Context?, resources: Resources?, resId: Int, path: String?, style: Int): Typeface? {
        val tmpFile = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            return if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, resId)) {
                null
            } else {
                Typeface.createFromFile(tmpFile.path)
            }
        } catch (e: RuntimeException) {
            return null
        } finally {
            tmpFile.delete()
        }
    }

    abstract fun indexOfString(text: String, bytes: ByteArray, offset: Int, length: Int): Int

    /**
     * Declared to throw InvalidProtocolBufferException when the byte range cannot be read as a
     * string.
     */
    @Throws(InvalidProtocolBufferException::class)
    abstract fun readString(bytes: ByteArray, offset: Int, length: Int): String

    @Throws(IOException::class)
    abstract fun writeBytes(bytes: ByteArray, offset: Int, length: Int)

    abstract fun copyWithName(name: String, transform: Function1<*, *>): TextLayoutHelper
}
