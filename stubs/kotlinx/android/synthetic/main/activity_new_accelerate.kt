// Stands in for the kotlin-android-extensions synthetic accessors of layout activity_new_accelerate.
package kotlinx.android.synthetic.main.activity_new_accelerate

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.whaleonsky.kitevpnm.R

/**
 * Each access calls findViewById again, while the extensions' accessors cache each view per
 * activity after the first lookup.
 */
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.ivMenu: ImageView get() = findViewById(R.id.ivMenu)
val Activity.ivShare: ImageView get() = findViewById(R.id.ivShare)
val Activity.svStart: ImageView get() = findViewById(R.id.svStart)
val Activity.tvVpnStatus: TextView get() = findViewById(R.id.tvVpnStatus)
val Activity.tvCurLine: TextView get() = findViewById(R.id.tvCurLine)
val Activity.tvSign: TextView get() = findViewById(R.id.tvSign)
val Activity.tvPackage: TextView get() = findViewById(R.id.tvPackage)
val Activity.tvExpireTime: TextView get() = findViewById(R.id.tvExpireTime)
val Activity.tvTraffic: TextView get() = findViewById(R.id.tvTraffic)
val Activity.tvUsername: TextView get() = findViewById(R.id.tvUsername)
val Activity.tvClass: TextView get() = findViewById(R.id.tvClass)
val Activity.tvExpireTimeLeft: TextView get() = findViewById(R.id.tvExpireTimeLeft)
val Activity.tvTrafficLeft: TextView get() = findViewById(R.id.tvTrafficLeft)
val Activity.tvProxyMode: TextView get() = findViewById(R.id.tvProxyMode)
val Activity.tvUserHelp: TextView get() = findViewById(R.id.tvUserHelp)
val Activity.llFlexible: LinearLayout get() = findViewById(R.id.llFlexible)
val Activity.tvVersion: TextView get() = findViewById(R.id.tvVersion)
