package widget

import android.widget.TextView

/** The view that createTextParams reads its text settings from. */
typealias TextViewLike = TextView
