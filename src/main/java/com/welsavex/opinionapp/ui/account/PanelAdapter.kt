/*
 * Supplies the pages of a ViewPager, one per Panel. setPanelList replaces the list and the screen
 * height, and because getItemPosition always returns POSITION_NONE, every page is rebuilt. Each
 * page shows either a logo loaded by Picasso or, as a fallback, the panel name, along with a
 * colour bar, the balance and the profile completion. Its three links forward the panelist id to
 * the Listener and disable themselves when tapped.
 */
package com.welsavex.opinionapp.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Panel
import com.welsavex.opinionapp.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PanelAdapter(
        private val context: Context,
        private val listener: Listener
) : PagerAdapter() {

    interface Listener {
        fun onOpenWebPageClicked(panelistId: String, panelName: String)

        fun onEditProfileClicked(panelistId: String)

        fun onOpenRewardsClicked(panelistId: String)
    }

    private var panelList: List<Panel> = emptyList()
    /**
     * Zero until setPanelList is called. While it is zero, loaded logos are never shown and the
     * name is used instead.
     */
    private var screenHeight: Int = 0

    fun setPanelList(list: List<Panel>, screenHeight: Int) {
        this.panelList = list
        this.screenHeight = screenHeight
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The position must be below panelList.size; getCount keeps the pager within that range.
        val panel = panelList[position]
        return initPanelView(container, panel)
                .also { container.addView(it) }

    }

    private fun initPanelView(container: ViewGroup, panel: Panel): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.view_item_panel, container, false)

        setPanelLogoOrName(view, panel)
        view.findViewById<View>(R.id.panel_color_bar).setBackgroundColor(Utils.getPanelColor(view.context, panel.panelBackgroundColor))
        view.findViewById<TextView>(R.id.panel_balance).text = panel.balance
        view.findViewById<TextView>(R.id.panel_profile_completion).text = view.context.getString(R.string.account_panel_profile_completion, Utils.formatToPercentage(panel.profileCompleted))
        setPanelClickListeners(view, panel.panelistId.toString(), panel.panelName)
        return view
    }

    private fun setPanelLogoOrName(view: View, panel: Panel) {
        // A null or empty URI skips the network load entirely.
        if (panel.logoUri.isNullOrEmpty()) {
            setPanelName(view, panel)
        } else {
            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // The screen height is needed to resize the logo, so a missing height, a null
                    // bitmap or an image that Utils rejects as too small all fall back to the text
                    // name.
                    if (bitmap == null || Utils.isImageTooSmall(bitmap) || screenHeight == 0) {
                        setPanelName(view, panel)
                    } else {
                        setPanelLogo(view, bitmap)
                    }
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    /* do nothing */
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    setPanelName(view, panel)
                }
            }
            // Picasso keeps only a weak reference to a Target. Storing the target in the view's
            // tag keeps it alive until the bitmap arrives, so the callbacks still fire.
            view.findViewById<ImageView>(R.id.panel_logo).tag = target
            Picasso.with(view.context).load(panel.logoUri).into(target)
        }
    }

    private fun setPanelName(view: View, panel: Panel) {
        view.findViewById<TextView>(R.id.panel_name).text = panel.panelName
        view.findViewById<TextView>(R.id.panel_name).visibility = View.VISIBLE
    }

    private fun setPanelLogo(view: View, bitmap: Bitmap) {
        view.findViewById<ImageView>(R.id.panel_logo).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.panel_logo).setImageBitmap(Utils.resizeBitmapForPanel(bitmap, screenHeight))
        view.findViewById<ImageView>(R.id.panel_logo).invalidate()
    }

    private fun setPanelClickListeners(view: View, panelistId: String, panelName: String) {
        view.findViewById<TextView>(R.id.panel_link).setOnClickListener {
            // Disabling the link on the first tap blocks repeat taps on this page view. A fresh,
            // enabled view only appears when the page is instantiated again.
            view.findViewById<TextView>(R.id.panel_link).isEnabled = false
            listener.onOpenWebPageClicked(panelistId, panelName)
        }

        view.findViewById<TextView>(R.id.panel_edit_profile).setOnClickListener {
            view.findViewById<TextView>(R.id.panel_edit_profile).isEnabled = false
            listener.onEditProfileClicked(panelistId)
        }

        view.findViewById<TextView>(R.id.panel_redeem_rewards).setOnClickListener {
            view.findViewById<TextView>(R.id.panel_redeem_rewards).isEnabled = false
            listener.onOpenRewardsClicked(panelistId)
        }
    }

    /**
     * The object being removed is the page view itself, because instantiateItem returns the view
     * it adds.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return panelList.size
    }

    /**
     * The key returned by instantiateItem is the view itself, so identity equality is enough to
     * match them.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    /**
     * Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate all
     * pages, which applies the new list and screen height and re-enables the links.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
