package precomputed

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

/** The values that lay out a text: paint, direction, break strategy and hyphenation frequency. */
class TextParams(
    val textPaint: TextPaint,
    val textDirection: TextDirectionHeuristic,
    val breakStrategy: Int,
    val hyphenationFrequency: Int,
) {
    // From P, the platform's params hold the same four values.
    constructor(params: PrecomputedText.Params) :
        this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
}
