package com.github.kr328.clash.weight

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.BrowserActivity
import com.whaleonsky.kitevpnm.R

class CustomView : FrameLayout {

    lateinit var tvTitle: TextView;
		// declare the  property without initialization(lateinit)

    val title: String?
    val link: String

    constructor(context: Context, title: String?, link: String) : super(context) {
        this.title = title;
        this.link = link;
        // Must stay after the two assignments above, because initView reads both title and link.
        initView();
    }

    private fun initView() {
        tvTitle = View.inflate(context, R.layout.layout_custom_view, this)
                .findViewById(R.id.tvTitle)
				// use the property after it was initialized

        tvTitle.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_personal_left, null), null, null, null)
        // A null title leaves the label empty.
        tvTitle.text = title;

        tvTitle.setOnClickListener {
            Intent(context, BrowserActivity::class.java).apply {
                putExtra("url", link)
            }.also {
                // Starts from the top activity when there is one, otherwise from the application.
                ActivityUtils.startActivity(it)
            }
        }
    }
}
