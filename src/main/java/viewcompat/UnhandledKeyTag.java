package viewcompat;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * What handleUnhandledKeyEvent keeps on a view: the view recorded for each key code, and the last
 * event seen, so that the same event is not processed twice.
 */
public class UnhandledKeyTag {
    public SparseArray<WeakReference<View>> keyViews;
    public WeakReference<KeyEvent> lastEvent;
}
