package viewcompat

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.widget.TextView

/** Calls that exist from P (API 28). */
object TextApi28 {
    @JvmStatic
    fun createParams(view: TextView): PrecomputedText.Params = view.textMetricsParams

    // The ten digit strings, index 0 the zero.
    @JvmStatic
    fun digitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings

    @JvmStatic
    fun setFirstBaseline(view: TextView, height: Int) {
        view.firstBaselineToTopHeight = height
    }
}
