/*
 * Supplies a ViewPager with one card per survey, built from the list and screen height passed to
 * setSurveyList. Each card is inflated fresh, tinted with the panel colour, and shows the reward
 * split into amount and currency. It shows either a panel logo loaded asynchronously through
 * Picasso or the panel name as a fallback. Take and decline taps go to the SurveyListener, and
 * each page's own view serves as the pager's key object.
 */
package com.welsavex.opinionapp.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.viewpager.widget.PagerAdapter

import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class SurveyAdapter(private val context: Context, private val listener: SurveyListener) : PagerAdapter() {
    private var surveyList: List<Survey> = listOf()
    /**
     * Stays 0 until setSurveyList is called, and a 0 value makes logo loading fall back to the
     * panel name.
     */
    private var screenHeight: Int = 0

    private fun setDebugText(view: View, survey: Survey) {}

    /**
     * POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so a
     * new list or screen height reaches cards already on screen.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * Matches on the string form of surveyId and turns indexOfFirst's -1 into null when no survey
     * matches.
     */
    fun getSurveyPosition(surveyId: String): Int? =
            surveyList.indexOfFirst { it.surveyId.toString() == surveyId }.takeIf { it >= 0 }

    fun setSurveyList(list: List<Survey>, screenHeight: Int) {
        this.surveyList = list
        this.screenHeight = screenHeight
        // Must come after both fields are assigned, because the rebuilt pages read them.
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = initSurveyView(container, surveyList[position])
        container.addView(view)
        // Returns the view itself as the page key, which isViewFromObject and destroyItem rely on.
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun initSurveyView(container: ViewGroup, survey: Survey): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_item_survey, container, false)
        setPanelColor(view, survey)
        setPanelLogoOrName(view, survey)
        setPanelReward(view, survey)

        view.findViewById<TextView>(R.id.survey_length_time).text = survey.estimatedLoi.toString()
        view.findViewById<Button>(R.id.button_take).setOnClickListener {
            listener.onTakeSurvey(survey)
            // Disables only this card's take button after the first tap, so repeated taps cannot
            // report the same survey twice until the page is rebuilt.
            view.findViewById<Button>(R.id.button_take).isEnabled = false
        }
        view.findViewById<Button>(R.id.button_decline).setOnClickListener {
            listener.onDeclineSurvey(survey)
        }

        setDebugText(view, survey)
        return view
    }

    private fun setPanelColor(view: View, survey: Survey) {
        val panelColor = Utils.getPanelColor(view.context, survey.panelColor)
        view.findViewById<View>(R.id.panel_color_bar).setBackgroundColor(panelColor)
        view.findViewById<Button>(R.id.button_take).setBackgroundColor(panelColor)
    }

    private fun setPanelLogoOrName(view: View, survey: Survey) {
        // A null or empty logo URL skips the network load and shows the name at once.
        if (survey.panelLogoUrl.isNullOrEmpty()) {
            setPanelName(view, survey)
        } else {
            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                    // A missing or too-small bitmap, or a screen height still at 0, shows the name
                    // instead of a logo.
                    if (bitmap == null || Utils.isImageTooSmall(bitmap) || screenHeight == 0) {
                        setPanelName(view, survey)
                    } else {
                        setPanelLogo(view, bitmap)
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    setPanelName(view, survey)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }
            // Picasso keeps only a weak reference to a Target, so storing it in the view's tag
            // keeps it alive until the load calls back.
            view.findViewById<ImageView>(R.id.survey_logo).tag = target
            Picasso.with(view.context)
                    .load(survey.panelLogoUrl)
                    .into(target)
        }
    }

    private fun setPanelName(view: View, survey: Survey) {
        view.findViewById<TextView>(R.id.survey_provider_name).text = survey.panelName
        view.findViewById<TextView>(R.id.survey_provider_name).visibility = View.VISIBLE
    }

    private fun setPanelLogo(view: View, bitmap: Bitmap) {
        view.findViewById<ImageView>(R.id.survey_logo).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.survey_logo).setImageBitmap(Utils.resizeBitmapForPanel(bitmap, screenHeight))
        view.findViewById<ImageView>(R.id.survey_logo).invalidate()
    }

    private fun setPanelReward(view: View, survey: Survey) {
        // For example, "1.50 USD" splits into ["1.50", "USD"] and takes the currency-last branch,
        // "$ 2" takes the currency-first branch, and "5" has one part and is shown unchanged.
        val rewardAmount = survey.amount.split(" ")
        if (rewardAmount.size == 2 && rewardAmount.first().toFloatOrNull() != null) {
            setPanelRewardCurrencyLast(view, rewardAmount)
        } else if (rewardAmount.size == 2) {
            setPanelRewardCurrencyFirst(view, rewardAmount)
        } else {
            view.findViewById<TextView>(R.id.survey_reward_first).text = survey.amount
        }
    }

    private fun setPanelRewardCurrencyLast(view: View, rewardAmount: List<String>) {
        // Always shows two decimals, so "1.5" becomes "1.50".
        val amount = String.format("%.2f", rewardAmount[0].toFloat())
        view.findViewById<TextView>(R.id.survey_reward_first).text = amount
        view.findViewById<TextView>(R.id.survey_reward_second).text = rewardAmount[1]
        // Styles the number large and the currency small; the currency-first method applies the
        // same styles with the two views swapped.
        TextViewCompat.setTextAppearance(
                view.findViewById<TextView>(R.id.survey_reward_first),
                R.style.TextStyleBigNumbers
        )
        TextViewCompat.setTextAppearance(
                view.findViewById<TextView>(R.id.survey_reward_second),
                R.style.TextStyleSmallest_CardNumberUnits
        )
    }

    private fun setPanelRewardCurrencyFirst(view: View, rewardAmount: List<String>) {
        // Here the number is the second token, so "$ 2" displays "$" and "2.00".
        val amount = String.format("%.2f", rewardAmount[1].toFloat())
        view.findViewById<TextView>(R.id.survey_reward_first).text = rewardAmount[0]
        view.findViewById<TextView>(R.id.survey_reward_second).text = amount
        TextViewCompat.setTextAppearance(
                view.findViewById<TextView>(R.id.survey_reward_second),
                R.style.TextStyleBigNumbers
        )
        TextViewCompat.setTextAppearance(
                view.findViewById<TextView>(R.id.survey_reward_first),
                R.style.TextStyleSmallest_CardNumberUnits
        )
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The cast holds because instantiateItem returns the page view as the key.
        container.removeView(view as View)
    }

    override fun getCount(): Int = surveyList.size

    /**
     * True only for the view that instantiateItem returned for that page.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    interface SurveyListener {
        /**
         * Called when user taps the take button of a survey card.
         *
         * @param survey clicked Survey
         */
        fun onTakeSurvey(survey: Survey)

        /**
         * Called when user taps the decline button of a survey card.
         *
         * @param survey declined Survey
         */
        fun onDeclineSurvey(survey: Survey)
    }
}
