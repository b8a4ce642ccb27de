package jp.gartador.rakuen.fragment.stamp_rally

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.fragment.BaseBindingFragment
import app.fragment.BindingViewHolder
import app.binding.ItemListStampRallyBinding
import app.binding.StampRallyListBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.Event
import jp.gartador.rakuen.data.model.EventListResponse
import jp.gartador.rakuen.network.accessor.PalletImageLoader
import kotlinx.coroutines.launch
import repository.EventRepository
import app.storage.DateFormatHelper
import app.storage.setOnDebouncedClick

/**
 * StampRallyListFragment
 *
 * イベント一覧表示フラグメント。
 */
class StampRallyListFragment :
    BaseBindingFragment<StampRallyListBinding>() {
    /**
     * Bundle keys shared by the click handler in bindItem, which writes them, and readArguments,
     * which reads them, so the next screen and this one agree on names.
     */
    companion object {
        private const val KEY_POSITION = "POSITION"
        private const val KEY_EVENT_ID = "EVENT_ID"
    }

    // ========================================
    // LiveData 定義
    // ========================================

    /**
     * eventsLiveData
     * イベント一覧取得完了監視 LiveData
     *
     * 流れ:
     * 1. EventRepository.fetchEvents()呼び出し
     * 2. 成功時に eventsLiveData.value = data
     * 3. observeEventList で監視→UI更新
     */
    private val eventsLiveData = MutableLiveData<EventListResponse?>()

    // ========================================
    // StampRallyListFragment イベントリスト
    // ========================================

    private var eventListResponse: EventListResponse? = null

    /**
     * Filled by readArguments from the POSITION argument; stays 0 when the arguments or the key
     * are missing.
     */
    private var position = 0

    /**
     * Filled by readArguments from the EVENT_ID argument; stays 0 when absent.
     */
    private var eventId = 0

    /**
     * DiffUtil callback for efficient RecyclerView updates
     */
    class EventDiffCallback : DiffUtil.ItemCallback<Event>() {
        /**
         * Both checks always return false, so DiffUtil treats every item of a newly submitted list
         * as different from the old one and every visible row is bound again.
         */
        override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean = false

        override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean = false
    }

    // Inner Adapter class
    inner class StampRallyListAdapter(
        diffCallback: EventDiffCallback,
        private val inflater: (LayoutInflater, ViewGroup?, Boolean) -> ItemListStampRallyBinding,
    ) : ListAdapter<Event, BindingViewHolder<ItemListStampRallyBinding>>(diffCallback) {
        /**
         * Each holder inflates one row through the inflater lambda passed in, here
         * ItemListStampRallyBinding::inflate.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): BindingViewHolder<ItemListStampRallyBinding> = BindingViewHolder(parent, inflater)

        override fun onBindViewHolder(
            holder: BindingViewHolder<ItemListStampRallyBinding>,
            position: Int,
        ) {
            bindItem(holder, position)
        }

        private fun bindItem(
            holder: BindingViewHolder<ItemListStampRallyBinding>,
            position: Int,
        ) {
            // The event comes from the list last given to submitList, which observeEventList sorts
            // newest start date first.
            val event = currentList[position]
            // 現在時刻を取得
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Used only for display in the image callback, so shown dates lose their time part.
            val sdf2 = SimpleDateFormat("yyyy/MM/dd")
            // Formatting the current time and parsing it back gives a Date cut to whole seconds in
            // the same pattern as event_end_date, so both sides compare at the same precision.
            val currentTime = sdf.format(Calendar.getInstance().time)
            val currentdate = sdf.parse(currentTime)
            val eventEdDate = sdf.parse(event.event_end_date)
            // An event whose end time is already past shows the period overlay and gets a disabled
            // card; an end time equal to or after now keeps the card enabled and the overlay gone.
            if (eventEdDate.compareTo(currentdate) < 0) {
                // 終了日＜現在日の場合はgray
                holder.binding.periodLayout.visibility = View.VISIBLE
                holder.binding.periodText.visibility = View.VISIBLE
                holder.binding.stampRallyCard.setEnabled(false)
            } else {
                // Both branches set visibility and enabled state explicitly, because holders are
                // recycled and would otherwise keep the previous event's look.
                holder.binding.periodLayout.visibility = View.GONE
                holder.binding.periodText.visibility = View.GONE
                holder.binding.stampRallyCard.setEnabled(true)
            }

            // The bundle carries the adapter position of this row and the event id under the same
            // keys that readArguments reads.
            holder.binding.stampRallyCard.setOnDebouncedClick(
                activity,
            ) {
                val bundle =
                    Bundle().apply {
                        putInt(KEY_POSITION, position)
                        putInt(KEY_EVENT_ID, event.id)
                    }
                navigateTo(fragmentName, "move_stamp_rally", bundle)
            }

            // パレットを使って画像を取得する
            holder.binding.root.tag = event
            // A new loader is created for every bind, and its callback fills the row text as well
            // as the image.
            val loader = PalletImageLoader(requireActivity())
            loader.setCallback(
                object : PalletImageLoader.ImageCallback {
                    override fun onImageLoaded(
                        bitmap: Bitmap?,
                        tag: String?,
                    ) {
                        // Identity comparison: if the row was recycled for a different event
                        // before the image arrived, this late callback leaves the row alone.
                        if (holder.binding.root.tag !== event) return
                        // Title, description and dates are set whether or not a bitmap arrives;
                        // the image is set only when one does.
                        holder.binding.titleText.text = event.title
                        // Null or empty descriptions are set unchanged; only non-empty text passes
                        // through DateFormatHelper.formatText.
                        if (event.description.isNullOrEmpty()) {
                            holder.binding.descriptionText.text =
                                event.description
                        } else {
                            val formattedText =
                                DateFormatHelper.formatText(
                                    event.description,
                                )
                            holder.binding.descriptionText.text = formattedText
                        }
                        // Without a bitmap the image view keeps whatever visibility and image it
                        // already had.
                        if (bitmap != null) {
                            holder.binding.stampImage.setVisibility(View.VISIBLE)
                            holder.binding.stampImage.setImageBitmap(bitmap)
                        }
                        // Start and end strings are parsed with the full date-time pattern and
                        // shown in the shorter sdf2 pattern as "start - end".
                        val start_date = sdf.parse(event.event_start_date)
                        val end_date = sdf.parse(event.event_end_date)
                        holder.binding.dateTimeText.text =
                            "有効期限：${sdf2.format(start_date)} - ${sdf2.format(end_date)}"
                    }
                },
            )
            // 画像を取得して表示
            loader.loadImage(
                activity,
                "" + event.image_id,
                "" + event.image_id,
            )
        }
    }

    /**
     * Built once when the fragment is constructed, so the same adapter and its current list are
     * reused each time loadContent attaches it to the RecyclerView.
     */
    private val adapter =
        StampRallyListAdapter(
            diffCallback = EventDiffCallback(),
            inflater = ItemListStampRallyBinding::inflate,
        )

    // ========================================
    // createBinding override
    // ========================================
    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) -> StampRallyListBinding =
        StampRallyListBinding::inflate

    // ========================================
    // Lifecycle Methods
    // ========================================

    /**
     * loadContent override
     * Fragment初期化処理
     */
    override fun loadContent() {
        // 引数を読み込み
        readArguments()

        // イベント取得完了監視
        observeEventList()

        // イベント一覧を取得
        fetchEvents()

        // RecyclerView 初期化
        binding.rvStampList.layoutManager =
            LinearLayoutManager(context)
        // observeEventList is registered before this line, but the fetch result arrives later
        // through postValue, so rows normally appear from the observer.
        binding.rvStampList.adapter = adapter

        // On a first load eventListResponse is still null, and submitting null shows an empty list
        // until the observer submits the sorted events.
        adapter.submitList(eventListResponse?.events)
    }

    /**
     * onResume
     * Fragment が visible になるたびに呼出
     *
     * 副作用:
     * - ヘッダー/フッタータブを更新
     */
    override fun onResume() {
        // Tabs are refreshed on every resume, not only in loadContent, so returning from another
        // screen restores this screen's header and footer state.
        super.onResume()

        // ヘッダー/フッタータブ更新
        updateTabsForStampRally()
    }

    /**
     * updateTabsForStampRally
     * ヘッダー/フッタータブ状態を現在のFragment状態に同期
     */
    private fun updateTabsForStampRally() {
        // Pending flag is cleared first, then the left and right tab icons and click handlers of
        // the home fragment are set, if it exists.
        rootActivity.let { root ->
            root.clearPendingFlag()

            // 左タブを更新
            root.homeFragment?.let { home ->
                home.setLeftIconState(1)
                home.setLeftClickListener(1)

                // 右タブを更新
                home.setRightIconState(4)
                home.setRightClickListener(4)
            }

            // ContentFragment の非表示化
            root.contentFragment?.let {
                // Content fragment is hidden only when the root activity currently holds one.
                root.setContentFragmentVisible(false)
            }
        }
    }

    /**
     * readArguments
     * FragmentArguments からポジション値・イベントIDを読み込み
     *
     * 読み込み項目:
     * - "POSITION" (Int): ポジション番号（デフォルト=0）
     * - "EVENT_ID" (Int): 選択されたイベントID
     */
    private fun readArguments() {
        // Missing arguments or missing keys leave position and eventId at their previous values.
        arguments?.let { bundle ->
            if (bundle.containsKey(KEY_POSITION)) {
                position = bundle.getInt(KEY_POSITION)
            }
            if (bundle.containsKey(KEY_EVENT_ID)) {
                eventId = bundle.getInt(KEY_EVENT_ID)
            }
        }
    }

    /**
     * fetchEvents
     * EventRepository 経由でイベント一覧をcoroutineで非同期取得
     *
     * 処理フロー:
     * 1. EventRepository.fetchEvents() 呼び出し（suspend関数）
     * 2. 成功時: eventsLiveData.value = data
     * 3. エラー時: 1秒後にエラーダイアログ表示
     */
    private fun fetchEvents() {
        // Result handling runs in the scope's coroutine, so the observer and dialogs below are
        // reached through postValue or the main-looper Handler.
        val scope = AppDispatchers.scope()
        scope.launch {
            // Suspends until the repository returns one of the ApiResult cases below.
            val result = EventRepository.fetchEvents()

            when (result) {
                is ApiResult.FetchResultSuccess<*> -> {
                    // The success payload is cast to the expected response wrapper; only its inner
                    // data reaches the LiveData, and a null wrapper posts null, which the observer
                    // ignores.
                    val responseData = (result as ApiResult.FetchResultSuccess<ApiResponse<EventListResponse, Any>?>).data
                    // Using postValue delivers the value on the main thread, where the observer
                    // updates the adapter.
                    eventsLiveData.postValue(responseData?.data)
                }

                is FetchResultFailure -> {
                    // Dialog is shown after 1000 ms; the isAdded check skips it if the fragment
                    // has been removed during that delay.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isAdded) return@postDelayed
                        CommonMethod.showCenteredAlert(
                            rootActivity,
                            getString(R.string.dialog_error_title),
                            getString(R.string.dialog_error_mes),
                            getString(R.string.dialog_button_ok),
                        )
                    }, 1000)
                }

                is FetchResultEmpty -> {
                    // Empty result gets the same error dialog and delay as a failure.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isAdded) return@postDelayed
                        CommonMethod.showCenteredAlert(
                            rootActivity,
                            getString(R.string.dialog_error_title),
                            getString(R.string.dialog_error_mes),
                            getString(R.string.dialog_button_ok),
                        )
                    }, 1000)
                }

                else -> {
                    // その他の結果は何もしない
                }
            }
        }
    }

    /**
     * observeEventList
     * eventsLiveData の変更を監視して Adapter を更新
     *
     * 処理:
     * 1. eventsLiveData への新しい値が来たら自動実行
     * 2. 開始日時の降順に並べ替えた EventListResponse を adapter.submitList()に渡す
     */
    private fun observeEventList() {
        // Observation is tied to the fragment's own lifecycle, so the observer runs only while the
        // fragment is at least started and is removed when it is destroyed.
        eventsLiveData.observe(
            this,
            { response ->
                response?.let {
                    // 開始日時に基づいてイベントを並び替え（降順）
                    eventListResponse =
                        response.copy(
                            events =
                                response.events.sortedWith { a, b ->
                                    compareValues(
                                        b.event_start_date,
                                        a.event_start_date,
                                    )
                                },
                        )
                    // Events are sorted by comparing start-date strings in reverse; with the fixed
                    // yyyy-MM-dd HH:mm:ss layout, text order matches time order, so "10:00:00"
                    // sorts before "09:00:00" on the same day.
                    adapter.submitList(eventListResponse?.events)
                }
            },
        )
    }
}
