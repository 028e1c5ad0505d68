/*
 * Drives the main connect button: a tap stops the service when Broadcasts.vpnRunning is true, and
 * otherwise runs a chain of checks before starting it. The first tap ever shows a prompt leading
 * to line selection. An empty node name shows a warning, and a user without remaining traffic is
 * offered the shop. Only when every check passes is the service started, with any returned intent
 * launched for a result.
 */
package com.github.kr328.clash

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.utils.startClashService
import com.github.kr328.clash.utils.stopClashService
import com.whaleonsky.kitevpnm.R

class SpeedButtonListener(val activity: NewAccelerateActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (Broadcasts.vpnRunning) {
            activity.stopClashService()
        } else {
            // Defaults to true, so a fresh install hits this prompt once before FirstClickListener
            // clears the flag.
            if (SPUtils.getInstance().getBoolean("isFirstClickSpeed", true)) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.getString(R.string.tips))
                builder.setMessage(activity.getString(R.string.please_choose_line))
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.ok, FirstClickListener(this))
                builder.show()
                return
            }
            if (activity.curNodeName.length == 0) {
                val builder = AlertDialog.Builder(activity.getMActivity())
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.dialog_no_node_selected)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.ok, DialogChoiceListener.NO_OP)
                builder.show()
                return
            }

            // A null userInfo, such as before UserInfoCallback has stored one, counts as no
            // traffic and leads to the buy dialog.
            val checkTraffic = activity.userInfo?.run {
                isResidualTraffic()
            }?:false
            if(checkTraffic){
                activity.isClickSpeed = true
                // A non-null intent must be launched by the activity for result code 1.
                // resolveActivity first checks that some component can handle it, and a snackbar
                // reports when none can.
                val intent = activity.startClashService(true)
                if (intent != null) {
                    val packageManager = activity.getPackageManager()
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        activity.startActivityForResult(intent, 1)
                    } else {
                        activity.showSnackbarException(
                            activity.getString(R.string.missing_vpn_component), null
                        )
                    }
                }
            }else{
                val builder = AlertDialog.Builder(activity.getMActivity())
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.dialog_no_traffic)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.go_buy, BuyTrafficListener(this))
                builder.setNegativeButton(R.string.cancel, DialogChoiceListener.DISMISS)
                builder.show()

            }

        }
    }
}
