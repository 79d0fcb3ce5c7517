package start

import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import kotlin.math.roundToInt

/**
 * A phone's status bar, 24 dp high, at the top of every window (Robolectric's windows have none):
 * the window's visible frame starts below it.
 */
@Implements(className = "com.android.internal.policy.DecorView")
class StatusBar : ShadowViewGroup() {
    @Implementation
    override fun getWindowVisibleDisplayFrame(outRect: Rect) {
        super.getWindowVisibleDisplayFrame(outRect)
        outRect.top = (24 * realView.resources.displayMetrics.density).roundToInt()
    }
}
