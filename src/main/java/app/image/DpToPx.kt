/*
 * Converts dp to pixels with the system display metrics rather than an activity's.
 */
package app.image

import android.content.res.Resources
import android.util.TypedValue

fun Float.dpToPx(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
