// Stands in for the kotlin-android-extensions synthetic accessors of layout activity_accelerate.
package kotlinx.android.synthetic.main.activity_accelerate

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.weight.NewSpeedView
import com.whaleonsky.kitevpnm.R

/**
 * Each access calls findViewById again, while the extensions' accessors cache each view per
 * activity after the first lookup.
 */
val Activity.llRoot: LinearLayout get() = findViewById(R.id.llRoot)
val Activity.ivMenu: ImageView get() = findViewById(R.id.ivMenu)
val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val Activity.ivNotice: ImageView get() = findViewById(R.id.ivNotice)
val Activity.ivShare: ImageView get() = findViewById(R.id.ivShare)
val Activity.svStart: NewSpeedView get() = findViewById(R.id.svStart)
val Activity.llChooseLine: LinearLayout get() = findViewById(R.id.llChooseLine)
val Activity.tvLineTitle: TextView get() = findViewById(R.id.tvLineTitle)
val Activity.vLineBreak: View get() = findViewById(R.id.vLineBreak)
val Activity.tvCurLine: TextView get() = findViewById(R.id.tvCurLine)
val Activity.tvExpireTime: TextView get() = findViewById(R.id.tvExpireTime)
val Activity.tvTraffic: TextView get() = findViewById(R.id.tvTraffic)
val Activity.tvBuy: TextView get() = findViewById(R.id.tvBuy)
val Activity.tvUsername: TextView get() = findViewById(R.id.tvUsername)
val Activity.tvExpireTimeLeft: TextView get() = findViewById(R.id.tvExpireTimeLeft)
val Activity.tvTrafficLeft: TextView get() = findViewById(R.id.tvTrafficLeft)
val Activity.tvProxyMode: TextView get() = findViewById(R.id.tvProxyMode)
val Activity.tvVersion: TextView get() = findViewById(R.id.tvVersion)
