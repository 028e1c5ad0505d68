// Stands in for the kotlin-android-extensions synthetic accessors of layout activity_login.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.whaleonsky.kitevpnm.R

/**
 * Looked up anew on every access, while the extensions cache views per activity.
 */
val Activity.etPhone: EditText get() = findViewById(R.id.etPhone)
val Activity.etPassword: EditText get() = findViewById(R.id.etPassword)
val Activity.ivPassVisiable: ImageView get() = findViewById(R.id.ivPassVisiable)
val Activity.llPassword: LinearLayout get() = findViewById(R.id.llPassword)
val Activity.tvLogin: TextView get() = findViewById(R.id.tvLogin)
val Activity.tvPasswordLine: TextView get() = findViewById(R.id.tvPasswordLine)
val Activity.tvPhoneLine: TextView get() = findViewById(R.id.tvPhoneLine)
