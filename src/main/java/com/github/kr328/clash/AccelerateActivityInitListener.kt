/*
 * Decides what a tap on the start control does. If Broadcasts.vpnRunning is set, the tap stops
 * TunService. Otherwise it refuses with a dialog when no line is chosen or no traffic is left, and
 * only then asks for a start. startClashService then either starts the service at once, after
 * which changeDuringSpeed follows, or returns the system's VPN consent prompt. That prompt is
 * launched with request code 1, so the activity's result handling can carry on. isClickSpeed is
 * set true before either path.
 */
package com.github.kr328.clash

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.utils.startClashService
import com.github.kr328.clash.utils.stopClashService
import com.github.kr328.clash.remote.Broadcasts
import com.whaleonsky.kitevpnm.R

/**
 * Toggles the VPN: a running one is stopped, otherwise node choice and traffic are checked before
 * starting.
 */
class AccelerateActivityInitListener(val activity: AccelerateActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The flag is set by Broadcasts.clashStarted and cleared by clashStopped, both called from
        // TunService, so it reflects the service's actual state rather than this screen's.
        if (Broadcasts.vpnRunning) {
            activity.stopClashService()
        } else {
            // An empty name means no line has been chosen. The dialog is not cancelable, so back
            // and outside touches leave it up until its button is pressed.
            if (activity.curNodeName.isEmpty()) {
                val alert = AlertDialog.Builder(activity.mActivity)
                alert.setTitle(R.string.tips)
                alert.setMessage(R.string.dialog_no_node_selected)
                alert.setCancelable(false)
                alert.setPositiveButton(R.string.ok, DialogDismissClickListener.NOOP)
                alert.show()
                return
            }
            // Only an explicit false blocks here; a null userInfo lets the start go ahead.
            if (activity.userInfo?.isResidualTraffic() == false) {
                val alert = AlertDialog.Builder(activity.mActivity)
                alert.setTitle(R.string.tips)
                alert.setMessage(R.string.dialog_no_traffic)
                alert.setCancelable(false)
                alert.setPositiveButton(R.string.go_buy, BrowserShopClickListener(this))
                alert.setNegativeButton(R.string.cancel, DialogDismissClickListener.DISMISS)
                alert.show()
                return
            }
            activity.isClickSpeed = true
            // A non-null intent must be launched with request code 1 before the service starts;
            // null continues straight to changeDuringSpeed.
            val intent: Intent? = activity.startClashService(true)
            if (intent != null) {
                // Without a resolving activity, startActivityForResult would throw
                // ActivityNotFoundException.
                val resolved = activity.packageManager.resolveActivity(intent, 0)
                if (resolved != null) {
                    activity.startActivityForResult(intent, 1)
                } else {
                    activity.showSnackbarException(activity.getString(R.string.missing_vpn_component), null)
                }
            } else {
                activity.changeDuringSpeed()
            }
        }
    }
}
