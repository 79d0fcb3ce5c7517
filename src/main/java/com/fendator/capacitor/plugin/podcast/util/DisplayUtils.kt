/*
 * Converts dp to whole pixels with rounding: 10 dp at density 2 gives 20 px.
 */
package com.fendator.capacitor.plugin.podcast.util

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

object DisplayUtils {
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()
}
