// Stand-in for the HighLight guide library's HighLightInterface (not served here): the callbacks a
// guide reports clicks and step changes through.
package zhy.com.highlight.interfaces

import android.view.View
import zhy.com.highlight.view.HightLightView

interface HighLightInterface {
    /** A click on the overlay; when set, it decides whether to go to the next step. */
    fun interface OnClickCallback {
        fun onClick()
    }

    /** A step has just been shown: [targetView] is cut out and [tipView] is its tip layout. */
    fun interface OnNextCallback {
        fun onNext(hightLightView: HightLightView, targetView: View, tipView: View)
    }
}
