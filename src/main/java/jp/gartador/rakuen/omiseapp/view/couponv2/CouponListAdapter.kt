/*
 * Shows a list of coupons in a RecyclerView. Each row can show an image or a coloured category
 * block, expiration and title text, a favorite toggle, a use button, a countdown and a used date.
 * onCreateViewHolder builds each CouponViewHolder with one shared image loader and one shared
 * FragmentViewListener. onBindViewHolder calls bind, which reads the coupon for the holder's
 * bindingAdapterPosition from the adapter's coupons list and runs each bind step. The shared
 * listener ignores clicks until some row first reports its image ready, and that first report also
 * starts the fragment's postponed enter transition.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.storage.setOnClickDebounced
import app.storage.setOnDebouncedClick
import app.storage.DensityUtil
import com.google.android.material.progressindicator.CircularProgressIndicator
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.service.ImageLoader
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * coupons may be null and may hold null entries. instanceId goes into every transition name, so
 * two adapters showing the same positions still produce different names.
 */
class CouponListAdapter(
    rootFragment: Fragment,
    private val viewModel: CouponViewModel,
    private var instanceId: Int,
    private var coupons: List<CouponData?>?,
    private val onClickListener: (View, Int, CouponData) -> Unit
) : RecyclerView.Adapter<CouponListAdapter.CouponViewHolder>() {
    /**
     * Holders report clicks and finished images through this interface, so they never touch the
     * fragment themselves.
     */
    interface CouponViewListener {
        fun onItemClick(view: View, adapterPosition: Int)
        fun onImageLoaded(view: ImageView, adapterPosition: Int)
    }
    
    inner class FragmentViewListener(private val fragment: Fragment): CouponViewListener {
        // Set once the first image is ready; clicks are ignored until then
        private val once = AtomicBoolean()

        /**
         * Does nothing until onImageLoaded has run once. For an unread coupon it calls
         * removeCoupon with the id, which must be non-null, marks the coupon read and rewrites the
         * expiration text. A null entry only updates the page index.
         */
        override fun onItemClick(view: View, adapterPosition: Int) {
            if(!once.get()) return

            viewModel.setPageIndex(adapterPosition)

            // Throws if the list is null or adapterPosition is out of range.
            coupons!![adapterPosition]?.let {
                if (!it.read) {
                    viewModel.removeCoupon(it.id!!)
                    it.read = true
                    val couponTypeName = viewModel.getCouponPeriodText(it)
                    // The view passed in is the row's card, so it must contain expiration_text or
                    // the !! throws.
                    val expirationTextView: TextView = view.findViewById(R.id.expiration_text)!!
                    viewModel.setCouponTitle(expirationTextView, couponTypeName, it)
                }

                onClickListener(view, adapterPosition, it)
            }
        }

        override fun onImageLoaded(view: ImageView, adapterPosition: Int) {
            // getAndSet lets only the very first call through. Later calls from other rows, or
            // from rebinding the same row, return here, so the transition starts once per
            // listener.
            if(once.getAndSet(true)) {
                return
            }

            fragment.startPostponedEnterTransition()
        }

    }

    inner class CouponViewHolder(
        itemView: View,
        private val imageLoaderService: ImageLoader,
        private val viewHolderListener: CouponViewListener
    ): RecyclerView.ViewHolder(itemView) {
        /**
         * Every lookup uses !!, so a layout missing any of these ids fails when the holder is
         * created.
         */
        private val cardView = itemView.findViewById<CardView>(R.id.card_view)!!
        private val imageContainer = itemView.findViewById<LinearLayout>(R.id.coupon_image_container)!!
        private val progressIndicator = itemView.findViewById<CircularProgressIndicator>(R.id.circular_progress_indicator)!!
        private val categoryText = itemView.findViewById<TextView>(R.id.coupon_category_text)!!
        private val imageView = itemView.findViewById<ImageView>(R.id.coupon_image)!!
        private val expirationText = itemView.findViewById<TextView>(R.id.expiration_text)!!
        private val titleText = itemView.findViewById<TextView>(R.id.title_text)!!
        private val favoriteButton = itemView.findViewById<ImageButton>(R.id.favorite_button)!!
        private val favoriteProgress = itemView.findViewById<ProgressBar>(R.id.favorite_progressBar)!!
        private val timerLayout = itemView.findViewById<ConstraintLayout>(R.id.used_timer_constraint_view)!!
        private val timerText = timerLayout.findViewById<TextView>(R.id.timer_text)!!
        /**
         * Posted on the adapter's shared mainHandler. When it finishes, it clears pending runs,
         * shows "00:00" and opens the detail for the coupon at the holder's position at that
         * moment.
         */
        private val _timer = CountdownTicker(mainHandler, timerText, 10000L) {
            cancelTimer()
            timerText.text = "00:00"
            Timber.tag(logTag!!).d("!!! CountDown Finished !!!")
            // bindingAdapterPosition is -1 when the holder is no longer bound, and this check
            // keeps that -1 from being used as an index.
            if (-1 < bindingAdapterPosition && coupons!!.isNotEmpty()) {
                val pos = bindingAdapterPosition
                coupons!![pos]?.let { coupon ->
                    Timber.tag(logTag).d("!!! adapterPosition = %d", pos)
                    viewModel.showCouponDetail(coupon)
                }
            }
        }

        private val usedDateText = itemView.findViewById<TextView>(R.id.used_date_text)!!

        private val useButton = itemView.findViewById<Button>(R.id.use_button)!!

        fun bind() {
            // A null or empty list leaves the holder showing whatever it last displayed.
            if (coupons == null) return
            if (coupons!!.isEmpty()) return

            // Uses bindingAdapterPosition instead of the position given to onBindViewHolder. Every
            // bind step and click handler below receives this value.
            val pos = bindingAdapterPosition
            val coupon = coupons!![pos]

            bindImage(coupon, pos)
            bindExpiration(coupon)
            bindTitle(coupon)
            bindFavorite(coupon, pos)
            bindTimer(coupon)
            bindUsedDate(coupon)
            bindUseButton(coupon, pos)

            setTransitionNames(pos)
        }

        /**
         * The remaining time comes from viewModel.getRemainingMillis, based on the coupon's
         * usedAt.
         */
        private fun showTimer(coupon: CouponData) {
            timerLayout.visibility = VISIBLE
            startTimer(viewModel.getRemainingMillis(coupon.usedAt))
        }

        private fun cancelTimer() {
            mainHandler.removeCallbacks(_timer)
        }

        /**
         * Picks one of four displays. If isDefaultImage is 1 it shows an icon. If there is no
         * image id but there is a category and a colour, it shows a text block. If there is an
         * image id, it loads the image. Otherwise it shows an icon. Each branch calls
         * onImageLoaded, which opens the click gate; in the loading branch that happens only when
         * the loader's callback runs.
         */
        private fun bindImage(coupon: CouponData?, pos: Int) {
            if (coupon == null) return
            // The spinner stays visible only in the image-id branch, until the load callback hides
            // it.
            progressIndicator.visibility = VISIBLE

            if (coupon.isDefaultImage == 1) {
                imageView.visibility = VISIBLE
                categoryText.visibility = GONE
                progressIndicator.visibility = GONE
                imageContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                imageView.setImageResource(viewModel.getCouponIconRes(coupon))
                viewHolderListener.onImageLoaded(imageView, pos)
                return
            }

            if (coupon.couponImageId == null && coupon.category != null && coupon.couponBackgroundColor != null) {
                imageView.visibility = GONE
                categoryText.visibility = VISIBLE
                progressIndicator.visibility = GONE

                // The category block gets a fixed height of 100 dp, converted to pixels. The other
                // branches use WRAP_CONTENT.
                imageContainer.layoutParams.height = DensityUtil.dpToPx(viewModel.rootActivity, 100F)
                categoryText.text = viewModel.getCouponTypeName(coupon)
                viewModel.setCouponTextColor(coupon, categoryText)
                viewModel.setCouponBackgroundColor(coupon, imageContainer)
                viewHolderListener.onImageLoaded(imageView, pos)
            }
            else if (coupon.couponImageId != null) {
                imageView.visibility = VISIBLE
                categoryText.visibility = GONE

                imageLoaderService.loadImage(
                    viewModel.rootActivity,
                    coupon.couponImageId.toString(),
                    imageView,
                    null
                ) {
                    // The view changes and onImageLoaded are wrapped in
                    // DensityUtil.postOnMainThread inside the loader's completion block.
                    DensityUtil.postOnMainThread {
                        progressIndicator.visibility = GONE
                        imageContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        viewHolderListener.onImageLoaded(imageView, pos)
                    }
                }
            }
            else {
                imageView.visibility = VISIBLE
                categoryText.visibility = GONE
                progressIndicator.visibility = GONE

                imageContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                imageView.setImageResource(viewModel.getCouponIconRes(coupon))
                viewHolderListener.onImageLoaded(imageView, pos)
            }
        }

        /**
         * The view model sets the colour, style and enabled state. The favorite button then copies
         * the use button's enabled state, so this must run after setUseButtonState.
         */
        private fun bindUseButton(coupon: CouponData?, pos: Int) {
            if(coupon == null) return

            viewModel.setUseButtonTextColor(coupon, useButton)
            viewModel.setUseButtonStyle(coupon, useButton)
            viewModel.setUseButtonState(coupon, useButton)
            favoriteButton.isEnabled = useButton.isEnabled

            useButton.setOnClickDebounced {
                // Passes the card, not the button, so onItemClick can find expiration_text inside
                // it.
                viewHolderListener.onItemClick(cardView, pos)
            }
        }

        private fun bindExpiration(coupon: CouponData?) {
            if (coupon == null) return
            val couponTypeName = viewModel.getCouponPeriodText(coupon)
            viewModel.setCouponTitle(expirationText, couponTypeName, coupon)
        }

        /**
         * Clears any spinner left from an earlier click on this recycled row. After a click the
         * button stays hidden until the row is bound again. The request asks for the opposite of
         * the current isFavorite and passes the row position.
         */
        private fun bindFavorite(coupon: CouponData?, pos: Int) {
            if(coupon == null) return

            viewModel.setCouponIcon(coupon, favoriteButton)
            favoriteProgress.visibility = GONE
            favoriteButton.visibility = VISIBLE

            favoriteButton.setOnDebouncedClick(viewModel.rootActivity) {
                favoriteProgress.visibility = VISIBLE
                favoriteButton.visibility = GONE
                viewModel.toggleFavorite(coupon.id!!, !coupon.isFavorite, pos)
            }
        }

        private fun bindTitle(coupon: CouponData?) {
            if(coupon == null) return

            titleText.text = coupon.title
        }

        /**
         * Each name joins a prefix, the instanceId and the position. For example, instanceId 3 and
         * position 5 give "titleTextView_3_5".
         */
        private fun setTransitionNames(pos: Int) {
            ViewCompat.setTransitionName(imageContainer, "couponImageContainerView_${instanceId}_${pos}")
            ViewCompat.setTransitionName(expirationText, "expirationTextView_${instanceId}_$pos")
            ViewCompat.setTransitionName(titleText, "titleTextView_${instanceId}_$pos")
            ViewCompat.setTransitionName(favoriteButton, "favoriteButton_${instanceId}_$pos")
            ViewCompat.setTransitionName(useButton, "detailButton_${instanceId}_$pos")
        }

        private fun bindUsedDate(coupon: CouponData?) {
            if(coupon == null) return

            // Hidden first, so a recycled row does not keep a date from an earlier coupon.
            usedDateText.visibility = GONE

            // The date is shown only when usedAt is non-empty, is not the literal text "null", and
            // the coupon is not available.
            if(coupon.usedAt.isNullOrEmpty()
                || coupon.usedAt == "null"
                || viewModel.isCouponAvailable(coupon)) return

            usedDateText.visibility = VISIBLE
            viewModel.setCouponDate(coupon, usedDateText)
        }

        /**
         * The countdown shows only when the coupon is not usable but isCouponAvailable is true. In
         * every other case any pending run is removed, so a recycled row stops a timer that
         * belonged to its previous coupon.
         */
        private fun bindTimer(coupon: CouponData?) {
            if (coupon == null) return
            if (!coupon.isUsable) {
                if (viewModel.isCouponAvailable(coupon)) {
                    showTimer(coupon)
                }
                else {
                    cancelTimer()
                    timerLayout.visibility = GONE
                }
            }
            else {
                cancelTimer()
                timerLayout.visibility = GONE
            }
        }

        private fun startTimer(remainingMillis: Long) {
            // Removing first keeps at most one pending run per holder. The first run comes 100 ms
            // later.
            mainHandler.removeCallbacks(_timer)
            _timer.setTextView(timerText)
            _timer.setRemainingTimeMs(remainingMillis)
            mainHandler.postDelayed(_timer, 100L)
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * simpleName is nullable, and the timer callback uses it with !!.
     */
    private val logTag = CouponListAdapter::class.simpleName
    private val fragment: Fragment = rootFragment
    private val imageLoader = ImageLoader.getOrCreate(viewModel.rootActivity)
    /**
     * One instance serves all holders, so its click gate is shared by the whole adapter.
     */
    private var viewHolderListener: CouponViewListener = FragmentViewListener(rootFragment)
    /**
     * Handler on the main looper that runs every holder's countdown.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only replaces the reference and does not notify the RecyclerView; that is left to the
     * caller.
     */
    fun setCoupons(list: List<CouponData?>?) {
        coupons = list
    }

    /**
     * A null list counts as zero rows. Null entries are counted and bound as rows, but every bind
     * step skips them.
     */
    override fun getItemCount(): Int {
        return if (coupons == null) 0 else coupons!!.size
    }

    fun bindItem(holder: CouponViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CouponViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.coupon_list_item, viewGroup, false)
        return CouponViewHolder(view, imageLoader, viewHolderListener)
    }

    override fun onBindViewHolder(viewHolder: CouponViewHolder, position: Int) {
        bindItem(viewHolder, position)
    }
}
