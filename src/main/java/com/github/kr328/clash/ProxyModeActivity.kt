/*
 * Lets the user pick one of two proxy modes, rule or global, and saves the choice as an index
 * under the preference key "proxyMode". initView creates the adapter and wires its click handlers.
 * initData reads the stored index and gives the adapter one ProxyMode per choice, marking the
 * stored one active. Tapping a different row moves the active flag, saves that row's position and
 * closes with RESULT_OK. The help icon shows that mode's help text.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.whaleonsky.kitevpnm.R
import kotlinx.android.synthetic.main.activity_proxy_mode.*

class ProxyModeActivity : BaseActivity() {
    // Index of the saved mode: 0 is rule and 1 is global, matching the list order built in
    // initData.
    var proxyModeIndex = 0
    lateinit var proxyMode: List<ProxyMode>
    lateinit var proxyModeAdapter: ProxyModeAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_proxy_mode
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Defaults to 0, so rule mode shows as active when nothing is saved. A stored value other
        // than 0 or 1 leaves both rows unchecked.
        proxyModeIndex = SPUtils.getInstance().getInt("proxyMode", 0)
        proxyMode = listOf(
                ProxyMode(
                        StringUtils.getString(R.string.rule_mode),
                        StringUtils.getString(R.string.rule_mode_help),
                        0 == proxyModeIndex
                ),
                ProxyMode(
                        StringUtils.getString(R.string.global_mode),
                        StringUtils.getString(R.string.global_mode_help),
                        1 == proxyModeIndex
                )
        )
        // Uses the adapter assigned in initView, so initView must have run first or the lateinit
        // access throws.
        proxyModeAdapter.setNewData(proxyMode)
    }

    override fun initView(savedInstanceState: Bundle?) {

        setSupportActionBar(findViewById(R.id.toolbar))
        proxyModeAdapter = ProxyModeAdapter()
        // Tapping the current mode does nothing. Otherwise, for example tapping position 1 while
        // the index is 0 makes only item 1 active, saves 1 and returns RESULT_OK.
        proxyModeAdapter.onItemClickListener =
                BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                    if (position != proxyModeIndex) {
                        (adapter as ProxyModeAdapter).run {
                            data.forEachIndexed { index, any ->
                                (any as ProxyMode).active = index == position
                            }
                            // Persist the choice synchronously before the activity closes
                            SPUtils.getInstance().put("proxyMode", position, true)
                            proxyModeAdapter.notifyDataSetChanged()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }


        // Only receives ivHelp taps, because convert registers that view on each row.
        proxyModeAdapter.onItemChildClickListener =
                BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
                    if (view.id == R.id.ivHelp) {
                        (proxyModeAdapter.getItem(position) as ProxyMode?)?.run {
                            showSnackbarException(
                                    "$name : $help",
                                    help
                            )
                        }
                    }
                }
        rvProxyMode.layoutManager = LinearLayoutManager(mActivity)
        rvProxyMode.adapter = proxyModeAdapter
    }

    class ProxyModeAdapter :
            BaseQuickAdapter<Any, BaseViewHolder>(R.layout.layout_proxy_mode_item) {
        /**
         * Registering ivHelp here is what routes help taps to onItemChildClickListener.
         */
        override fun convert(helper: BaseViewHolder, item: Any?) {
            (item as ProxyMode?)?.run {
                helper.setText(R.id.tvName, name)
                (helper.getView<RadioButton>(R.id.radio)).isChecked=active
                helper.addOnClickListener(R.id.ivHelp)

            }
        }

    }

    // active is a var so the click handler can change the selection in place before
    // notifyDataSetChanged redraws the rows.
    class ProxyMode(val name: String, val help: String, var active: Boolean)
}
