package actionmode

import android.view.ActionMode
import android.widget.TextView

/** The ActionMode.Callback that wrapActionModeCallback gives on O and O_MR1: each call goes on to callback. */
class FloatingActionModeCallback(
    val callback: ActionMode.Callback,
    val target: TextView?,
) : ActionMode.Callback by callback
