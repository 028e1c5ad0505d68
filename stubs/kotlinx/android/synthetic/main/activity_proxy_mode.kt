// Stands in for the kotlin-android-extensions synthetic accessors of layout activity_proxy_mode.
package kotlinx.android.synthetic.main.activity_proxy_mode

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.whaleonsky.kitevpnm.R

/**
 * Looked up anew on each access, unlike the extensions' cache.
 */
val Activity.rvProxyMode: RecyclerView get() = findViewById(R.id.rvProxyMode)
