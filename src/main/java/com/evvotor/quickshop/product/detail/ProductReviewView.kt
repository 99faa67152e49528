package com.evvotor.quickshop.product.detail

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.product.detail.job.ReviewResponse.ReviewResult
import com.evvotor.quickshop.product.detail.job.ReviewResponse.ReviewResult.SecondaryRating
import com.evvotor.quickshop.product.detail.job.ReviewResponse.SecondaryRatingType
import org.jetbrains.anko.textResource

/**
 * Fills a review card: reviewer type, overall rating, four optional secondary ratings, a recommend
 * line, title, date, author, location and text. Each secondary rating is looked up by its type and
 * passed to fillReview with its label and bar, which shows both or hides both. On API levels below
 * Lollipop, each rating bar's third drawable layer is tinted from a colour resource. Below
 * Lollipop, fillView must run after inflation for the tint to apply.
 */
class ProductReviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {

        View.inflate(context, R.layout.product_detail_review_layout, this)
    }

    fun fillView(review: ReviewResult) {

        val reviewer = findViewById<TextView>(R.id.product_detail_review_reviewer)
        // Anko's textResource sets the text from the resource id that the reviewer type carries.
        reviewer.textResource = review.reviewerType.titleId

        val overallRating = findViewById<RatingBar>(R.id.product_detail_review_overall)
        overallRating.rating = review.rating

        // fillReview takes a nullable rating, so a review with no rating of this type hides this
        // label and bar.
        val valueRating = review.getSecondaryRatingFor(SecondaryRatingType.VALUE)
        val valueText = findViewById<TextView>(R.id.product_detail_review_label_value)
        val valueValue = findViewById<RatingBar>(R.id.product_detail_review_value)
        fillReview(valueRating, valueText, valueValue)

        val featuresRating = review.getSecondaryRatingFor(SecondaryRatingType.FEATURES)
        val featuresText = findViewById<TextView>(R.id.product_detail_review_label_features)
        val featuresValue = findViewById<RatingBar>(R.id.product_detail_review_features)
        fillReview(featuresRating, featuresText, featuresValue)

        val performanceRating = review.getSecondaryRatingFor(SecondaryRatingType.PERFORMANCE)
        val performanceText = findViewById<TextView>(R.id.product_detail_review_label_performance)
        val performanceValue = findViewById<RatingBar>(R.id.product_detail_review_performance)
        fillReview(performanceRating, performanceText, performanceValue)

        val reliabilityRating = review.getSecondaryRatingFor(SecondaryRatingType.RELIABILITY)
        val reliabilityText = findViewById<TextView>(R.id.product_detail_review_label_reliability)
        val reliabilityValue = findViewById<RatingBar>(R.id.product_detail_review_reliability)
        fillReview(reliabilityRating, reliabilityText, reliabilityValue)


        // The chosen yes or no string is put into the recommend format string, so true gives the
        // format filled with product_reviews_recommend_true.
        val recommendString = context.getString(
                if (review.isRecommended)
                    R.string.product_reviews_recommend_true
                else
                    R.string.product_reviews_recommend_false)

        val wouldRecommend = findViewById<TextView>(R.id.product_detail_review_would_recommend)
        wouldRecommend.text = context.getString(R.string.product_reviews_format_recommend, recommendString)

        val title = findViewById<TextView>(R.id.product_detail_review_title)
        title.text = review.title


        val date = findViewById<TextView>(R.id.product_detail_review_date)
        // The date uses the app-wide formatter, not the dd MMM yyyy pattern of the Q&A views.
        date.text = EvvotorApplication.getDateFormatted(review.submissionTime)

        val by = findViewById<TextView>(R.id.product_detail_review_by)
        by.text = context.getString(R.string.product_reviews_format_by, review.userNickname)

        val location = findViewById<TextView>(R.id.product_detail_review_location)
        // The location is set as is; a null location leaves the view empty.
        location.text = review.userLocation

        val text = findViewById<TextView>(R.id.product_detail_review_text)
        text.text = review.reviewText

        // Only below API 21 are the bars tinted in code; on newer levels the drawables are left as
        // inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setStarColours()
        }

    }

    private fun fillReview(secondary: SecondaryRating?, label: TextView, value: RatingBar) {

        // GONE removes the row's space, so missing ratings collapse. Setting visibility in both
        // branches keeps the card right if fillView is called again for another review.
        if (secondary != null) {
            value.rating = secondary.value
            value.visibility = View.VISIBLE
            label.visibility = View.VISIBLE
        } else {
            value.visibility = View.GONE
            label.visibility = View.GONE
        }
    }

    private fun setStarColours() {
        //change colour of ratings
        setStarColours(findViewById<RatingBar>(R.id.product_detail_review_overall))
        // All five bars are tinted, including any that fillReview has hidden.
        setStarColours(findViewById<RatingBar>(R.id.product_detail_review_value))
        setStarColours(findViewById<RatingBar>(R.id.product_detail_review_features))
        setStarColours(findViewById<RatingBar>(R.id.product_detail_review_performance))
        setStarColours(findViewById<RatingBar>(R.id.product_detail_review_reliability))
    }

    private fun setStarColours(ratingBar: RatingBar) {
        val drawable = ratingBar.progressDrawable
        if (drawable is LayerDrawable) {
            // Only the third layer is tinted; the other layers keep their colours. A progress
            // drawable that is not a LayerDrawable is left as it is, and getDrawable(2) needs at
            // least three layers.
            val stars = drawable.getDrawable(2)
            setStarColours(stars)
        }
    }

    private fun setStarColours(d: Drawable?) {
        // The colour is resolved on each call. SRC_IN paints the colour only where the layer's
        // pixels are opaque, keeping the star shapes, and a null layer is skipped.
        val colourFlame = ContextCompat.getColor(context, R.color.product_detail_star_rating)
        d?.setColorFilter(colourFlame, android.graphics.PorterDuff.Mode.SRC_IN)
    }

}
