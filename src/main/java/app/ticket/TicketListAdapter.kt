/*
 * Builds and fills the rows of a RecyclerView ticket list, drawing every view in code rather than
 * from layout XML. onCreateViewHolder assembles a horizontal row: a square thumbnail, a content
 * frame that stacks a text column under a stamp overlay, and a trailing arrow. The views are kept
 * in a TicketViewHolder, and onBindViewHolder refills them from the current ticket list through
 * the bind helpers. Sizes come from rootActivity.scale, density and zoomScale. Bitmaps for stamps,
 * arrows and fallback thumbnails are read from the app's image directory. Row clicks are resolved
 * to a ticket when they happen and passed to the listener.
 */
package app.ticket

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.TicketList
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.network.accessor.ImageLoader
import app.storage.AppSettings
import app.storage.BitmapLoader
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class TicketListAdapter(private val rootActivity: RootActivityImpl,
                        private var ticketDataList: ArrayList<TicketList.Ticket>,
                        private val listener: OnTicketClickListener) : RecyclerView.Adapter<TicketListAdapter.TicketViewHolder>() {
    /**
     * Receives the ticket whose row was tapped; TicketViewHolder calls it with the entry found at
     * the row's current adapter position.
     */
    interface OnTicketClickListener {
        fun onTicketClick(ticket: TicketList.Ticket)
    }

    /**
     * One loader per adapter, shared by every row for remote thumbnails in bindThumbnail.
     */
    private val imageLoader = ImageLoader(rootActivity)

    /**
     * Rows are recycled, so the background is cleared first; bindStamp then sets the used or
     * normal background for this ticket.
     */
    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        holder.itemView.setBackgroundResource(0)
        val ticketData: TicketList.Ticket = ticketDataList[position] ?: return

        bindThumbnail(holder, ticketData)
        bindTitle(holder, ticketData)
        bindTicketCount(holder, ticketData)
        bindExpiredText(holder, ticketData)
        bindStamp(holder, ticketData)
    }

    override fun getItemCount(): Int {
        return ticketDataList.size
    }

    /**
     * Swaps in the new list reference and redraws every row, since no per-item change is reported.
     */
    fun setTicketList(newTicketDataList: ArrayList<TicketList.Ticket>) {
        ticketDataList = newTicketDataList
        notifyDataSetChanged()
    }

    /**
     * Each title view gets its own instance, and it removes itself before acting, so the
     * ellipsizing runs once, at the first layout pass, when the view has a measured width.
     */
    class EllipsizeOnLayoutListener(private val view: TextView) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            CommonMethod.ellipsizeToLines(view, 3, TextUtils.TruncateAt.END)
        }
    }

    /**
     * With scale 1000: margin is 20, the thumbnail is 281×281 with margins 20/20/10/20, and the
     * content frame is 540 wide with margins 10/10/20/10. Inside the content frame, stampLayout is
     * added after textLayout, so it draws over the text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val context: Context = parent.context
        val itemLayout = LinearLayout(context)
        val listParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        itemLayout.layoutParams = listParams
        itemLayout.orientation = LinearLayout.HORIZONTAL

        val contentLayout = FrameLayout(context)
        val thumbnailView = createThumbnailView()
        // Fractions of rootActivity.scale keep every row proportion relative to one base length.
        val margin: Int = (rootActivity.scale * 0.02).toInt()
        val thumbnailSize: Int = (rootActivity.scale * 0.281).toInt()
        val layoutParams = LinearLayout.LayoutParams(thumbnailSize, thumbnailSize)
        layoutParams.setMargins(margin, margin, margin / 2, margin)
        itemLayout.addView(thumbnailView, layoutParams)

        val textLayout = LinearLayout(context)
        textLayout.orientation = LinearLayout.VERTICAL
        val titleView = createTitleView()
        val ticketCountView = createTicketCountView()
        textLayout.addView(titleView)
        textLayout.addView(ticketCountView)



        // The expiry text lives in its own frame so createExpiredTextView's bottom gravity can pin
        // it to the bottom of the column.
        val expiredLayout = FrameLayout(rootActivity)
        val expiredLayoutParams = FrameLayout.LayoutParams(
            (rootActivity.scale * 0.67).toInt(),
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        expiredLayout.layoutParams = expiredLayoutParams

        val expiredView = createExpiredTextView()
        expiredLayout.addView(expiredView)
        textLayout.addView(expiredLayout)



        contentLayout.addView(textLayout)

        val stampLayout = createStampLayout()
        contentLayout.addView(stampLayout)

        val listParams2 = LinearLayout.LayoutParams(
            (rootActivity.scale * 0.54).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        listParams2.setMargins(margin / 2, margin / 2, margin, margin / 2)
        itemLayout.addView(contentLayout, listParams2)

        val arrowView = createArrowView()
        addArrowView(arrowView, itemLayout)

        // The holder keeps references to each child so binding never searches the view tree.
        return TicketViewHolder(
            itemLayout,
            contentLayout,
            thumbnailView,
            titleView,
            ticketCountView,
            expiredView,
            stampLayout,
            arrowView
        )
    }

    private fun createArrowView(): ImageView {
        return ImageView(rootActivity)
    }

    private fun createThumbnailView(): ImageView {
        val thumbnailView = ImageView(rootActivity)
        // CENTER_INSIDE fits the image within the square without cropping and never enlarges it.
        thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        return thumbnailView
    }

    private fun createTitleView(): TextView {
        // contactClient is density times zoom, turning a dp-style value into pixels; density 2 and
        // zoom 1 give a 20 px top margin.
        val contactClient: Float = rootActivity.density * rootActivity.zoomScale
        val titleView = TextView(rootActivity)
        // textSize is in sp, so the zoom factor multiplies it: zoom 1.5 gives 24.
        titleView.textSize = 16 * rootActivity.zoomScale
        titleView.setTypeface(null, Typeface.BOLD)
        // maxLines and end-ellipsize cap the title at two lines. The layout listener then calls
        // CommonMethod.ellipsizeToLines with 3 lines once the view has a width.
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.setTextColor(Color.rgb(68, 68, 68))
        val onLayoutListener = EllipsizeOnLayoutListener(titleView)
        titleView.viewTreeObserver.addOnGlobalLayoutListener(onLayoutListener)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = (10 * contactClient).toInt()
        titleView.layoutParams = layoutParams
        return titleView
    }

    private fun createTicketCountView(): TextView {
        val contactClient: Float = rootActivity.density * rootActivity.zoomScale
        val ticketCountView = TextView(rootActivity)
        ticketCountView.textSize = 12 * rootActivity.zoomScale
        // The count is kept to a single line.
        ticketCountView.isSingleLine = true
        ticketCountView.setTextColor(Color.rgb(93, 93, 93))
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = (10 * contactClient).toInt()
        ticketCountView.layoutParams = layoutParams
        return ticketCountView
    }

    private fun createExpiredTextView(): TextView {
        val contactClient: Float = rootActivity.density * rootActivity.zoomScale
        val expiredTextView = TextView(rootActivity)
        expiredTextView.textSize = 11 * rootActivity.zoomScale
        expiredTextView.setTextColor(Color.rgb(156, 156, 156))
        expiredTextView.gravity = Gravity.BOTTOM or Gravity.START
        val expiredLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // These margins match the ones bindExpiredText sets again on every bind.
        expiredLayoutParams.gravity = Gravity.BOTTOM or Gravity.END
        expiredLayoutParams.bottomMargin = (rootActivity.scale * 0.011).toInt()
        // With density 2, zoom 1 and scale 1000, the right margin is 40 + 10 = 50 px.
        expiredLayoutParams.rightMargin = (20 * contactClient + rootActivity.scale * 0.010).toInt()
        expiredTextView.layoutParams = expiredLayoutParams
        return expiredTextView
    }

    private fun createStampLayout(): FrameLayout {
        return FrameLayout(rootActivity)
    }

    /**
     * Index 0 draws the finished stamp plus a date. Any other index draws the expired stamp, and
     * dateTime is then not used.
     */
    private fun addStampView(holder: FrameLayout, index: Int, dateTime: Date) {
        var imagePath = "ticket/ticket_hanko_finished.png"
        if (index != 0) {
            imagePath = "ticket/ticket_hanko_expired.png"
        }
        val image: Bitmap = BitmapLoader.loadBitmap(
            File(AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + imagePath).absolutePath
        )
        val stamp = ImageView(rootActivity)
        stamp.setImageBitmap(image)
        // The same zoomed 20-unit margin surrounds the stamp and the date, so both centre in the
        // same box.
        val params = (20 * rootActivity.zoomScale).toInt()
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(params, params, params, params)
        lp.gravity = Gravity.CENTER
        stamp.layoutParams = lp
        holder.addView(stamp)

        if (index == 0) {
            val calendar = GregorianCalendar()
            calendar.time = dateTime
            val dateTextView = TextView(rootActivity)
            dateTextView.setTextColor(Color.rgb(216, 41, 6))
            dateTextView.textSize = 14 * rootActivity.zoomScale
            // The whole locale string is compared, so only a bare "en" default gets month-first
            // order. A locale with a country such as en_US produces "en_US" and takes the
            // year-first branch.
            if (Locale.getDefault().toString() == "en") {
                val mon = String.format("%02d", calendar[Calendar.MONTH] + 1)
                val day = String.format("%02d", calendar[Calendar.DATE])
                // YEAR % 100 keeps two digits: a year value of 2105 gives 5, printed as "05".
                val year = String.format("%02d", calendar[Calendar.YEAR] % 100)
                dateTextView.text = "$mon. $day. $year"
            } else {
                val year = String.format("%02d", calendar[Calendar.YEAR] % 100)
                val mon = String.format("%02d", calendar[Calendar.MONTH] + 1)
                val day = String.format("%02d", calendar[Calendar.DATE])
                dateTextView.text = "$year. $mon. $day"
            }
            // The date's left margin is a quarter of the stamp bitmap's width. A 200 px wide stamp
            // gives 50, shifting the centred date right within the frame.
            val dateParams = (0.25 * image.width).toInt()
            val dateLp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            dateLp.setMargins(dateParams, params, params, params)
            dateLp.gravity = Gravity.CENTER
            dateTextView.layoutParams = dateLp
            holder.addView(dateTextView)
        }
    }

    /**
     * Chooses one of three resource formats. A null expiry uses the no-deadline format; an expiry
     * without a start uses pattern2; both dates use pattern3. The tokens yyyy, MM, dd, HH and mm
     * are then substituted.
     */
    private fun formatExpiredText(
        availableDateTime: Date?, expiredDateTIme: Date?
    ): String {
        val sb: String = if(expiredDateTIme == null){
            rootActivity.resources.getString(R.string.expired_format_no_dealine_list)
        }else if(availableDateTime == null){
            rootActivity.resources.getString(R.string.expired_format_pattern2)
        }else{
            rootActivity.resources.getString(R.string.expired_format_pattern3)
        }

        // The first slot uses the start date when present, otherwise the expiry. If both are null,
        // the calendar keeps the current time.
        var startCalendar = GregorianCalendar()
        (if(availableDateTime != null) availableDateTime else expiredDateTIme)?.let { startCalendar.time = it }
        var endCalendar: GregorianCalendar

        // The first pass fills only the first match of each token with the start date, so in a
        // range format the end-date replacements below fill the second slot.
        var text = sb.replaceFirst("yyyy".toRegex(), startCalendar[Calendar.YEAR].toString())
        // Tokens are case-sensitive regexes, so MM (month) and mm (minute) do not collide.
        // Single-digit values are zero-padded: month index 2 plus 1 gives "03".
        text = text.replaceFirst("MM".toRegex(), String.format("%02d", startCalendar[Calendar.MONTH] + 1))
        text = text.replaceFirst("dd".toRegex(), String.format("%02d", startCalendar[Calendar.DATE]))
        // The hour gets a leading space, so hour 9 becomes " 09".
        text = text.replaceFirst("HH".toRegex(), " " + String.format("%02d", startCalendar[Calendar.HOUR_OF_DAY]))
        text = text.replaceFirst("mm".toRegex(), String.format("%02d", startCalendar[Calendar.MINUTE]))

        // Only the two-date format reaches this point. replace fills every slot still holding a
        // token, which is the second, end-date slot left untouched by the first pass.
        if (availableDateTime != null && expiredDateTIme != null) {
            endCalendar = GregorianCalendar()
            endCalendar.time = expiredDateTIme
            text = text.replace("yyyy".toRegex(), endCalendar[Calendar.YEAR].toString())
            text = text.replace("MM".toRegex(), String.format("%02d", endCalendar[Calendar.MONTH] + 1))
            text = text.replace("dd".toRegex(), String.format("%02d", endCalendar[Calendar.DATE]))
            text = text.replace("HH".toRegex(), " " + String.format("%02d", endCalendar[Calendar.HOUR_OF_DAY]))
            text = text.replace("mm".toRegex(), String.format("%02d", endCalendar[Calendar.MINUTE]))
        }

        return text
    }

    /**
     * The arrow's layout size equals the bitmap's pixel size, so scaling the bitmap for zoom also
     * scales its slot in the row.
     */
    private fun addArrowView(arrowView: ImageView, holder: LinearLayout) {
        var arrowBitmap: Bitmap = BitmapLoader.loadBitmap(
            File(AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + "/menu/menu_controll_next.png").absolutePath
        )
        // Scaling is skipped at zoom 1. Otherwise a 40×40 bitmap at zoom 1.5 becomes 60×60.
        if (rootActivity.zoomScale != 1.0f) {
            arrowBitmap = CommonMethod.scaleBitmap(
                arrowBitmap, (arrowBitmap.width * rootActivity.zoomScale).toDouble(),
                (arrowBitmap.height * rootActivity.zoomScale).toDouble()
            )
        }
        arrowView.setImageBitmap(arrowBitmap)
        val arrowViewParams = LinearLayout.LayoutParams(
            arrowBitmap.width,
            arrowBitmap.height
        )
        arrowViewParams.rightMargin = (rootActivity.scale * 0.03).toInt()
        arrowViewParams.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        holder.addView(arrowView, arrowViewParams)
    }

    /**
     * Holds the child views built in onCreateViewHolder so the bind helpers can refill them for
     * each recycled row.
     */
    inner class TicketViewHolder(
        itemView: View,
        private val contentLayout: FrameLayout,
        val thumbnailView: ImageView,
        val titleView: TextView,
        val ticketCountView: TextView,
        val expiredView: TextView,
        val stampLayout: FrameLayout,
        private val arrowView: ImageView,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The click listener is attached once per holder, and the ticket is looked up only when
         * the click happens. A recycled holder therefore always reports the ticket it currently
         * shows.
         */
        init {
            itemView.setOnClickListener { view ->
                onItemClick(this@TicketViewHolder, this@TicketListAdapter, view)
            }
        }
        private fun onItemClick(holder: TicketViewHolder, adapter: TicketListAdapter, view: View) {
            // bindingAdapterPosition is NO_POSITION while the row is being removed or the data is
            // pending an update. Clicks in that state are ignored instead of indexing the list.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val ticket = adapter.ticketDataList[position] ?: return
                adapter.listener.onTicketClick(ticket)
            }
        }
    }

    private fun bindExpiredText(holder: TicketViewHolder, ticketData: TicketList.Ticket?) {
        if (ticketData == null) {
            return
        }
        // The layout params are rebuilt on every bind with the same values as at creation.
        val text = formatExpiredText(ticketData.availableAt, ticketData.expiredAt)
        holder.expiredView.text = text
        val contactClient: Float = rootActivity.density * rootActivity.zoomScale
        val expiredLayoutParams = FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        expiredLayoutParams.gravity = Gravity.BOTTOM or Gravity.END
        expiredLayoutParams.bottomMargin = (rootActivity.scale * 0.011).toInt()
        expiredLayoutParams.rightMargin = (20 * contactClient + rootActivity.scale * 0.010).toInt()
        holder.expiredView.layoutParams = expiredLayoutParams
    }

    private fun bindStamp(holder: TicketViewHolder, ticketData: TicketList.Ticket?) {
        if (ticketData == null) {
            return
        }
        // Clearing and hiding first is required for recycled rows. Otherwise stamps or sample tags
        // from a previous ticket would stay visible or pile up.
        holder.stampLayout.removeAllViews()
        holder.stampLayout.visibility = View.GONE
        // A ticket counts as used up if it is expired or has no stock left, including negative
        // stock.
        if(ticketData.isExpired || ticketData.inventoryQuantity <= 0){
            holder.itemView.setBackgroundResource(R.drawable.ticket_used_bg)
            holder.stampLayout.visibility = View.VISIBLE
            // A finished stamp is shown only when stock is exactly 0 and a history exists; it
            // carries the date of the last history entry. Expired tickets, negative stock and
            // empty histories all fall to the expired stamp.
            if(ticketData.inventoryQuantity == 0 && ticketData.histories.size > 0) {//在庫が０の場合
                addStampView(holder.stampLayout, 0, (ticketData.histories[ticketData.histories.size -1] as TicketList.TicketHistory).created)
            }else{//期限切れ
                addStampView(holder.stampLayout, 1, Date())
            }
        }else{
            holder.itemView.setBackgroundResource(R.drawable.ticket_list_bg)
            // Tickets with id -2 get a centred text tag from ticket_sample_tag in the stamp
            // overlay.
            if (ticketData.id == -2) {//サンプルの場合
                val qTextView = TextView(rootActivity)
                qTextView.textSize = 23 * rootActivity.zoomScale
                qTextView.setTextColor(Color.rgb(233, 33, 20))
                val text = rootActivity.resources.getString(R.string.ticket_sample_tag)
                qTextView.text = text

                val qTextLayoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                qTextLayoutParams.gravity = Gravity.CENTER
                qTextView.layoutParams = qTextLayoutParams
                holder.stampLayout.visibility = View.VISIBLE
                holder.stampLayout.addView(qTextView)
            }
        }
    }

    private fun bindTitle(holder: TicketViewHolder, ticketData: TicketList.Ticket?) {
        if (ticketData == null) {
            return
        }
        var titleText: String
        // For the counted format, NUM shows the total issued, stock plus used: 3 left and 2 used
        // gives 5.
        val quantity = ticketData.inventoryQuantity + ticketData.usedQuantity
        // onetime other than 0 uses the per-ticket format, which substitutes only the name.
        if (ticketData.onetime == 0) {
            val sb: String = rootActivity.resources.getString(R.string.ticket_title_format)
            titleText = sb.replace("TICKETTITLE", ticketData.name, ignoreCase = false)
            titleText = titleText.replace("NUM", quantity.toString(), ignoreCase = false)
        } else {
            val sb: String = rootActivity.resources.getString(R.string.ticket_per_title_format)
            titleText = sb.replace("TICKETTITLE", ticketData.name, ignoreCase = false)
        }
        holder.titleView.text = titleText
    }

    /**
     * Shows only the remaining stock, and hides the line entirely for tickets whose onetime is not
     * 0. Because rows are recycled, the count view's visibility is set in both branches.
     */
    private fun bindTicketCount(holder: TicketViewHolder, ticketData: TicketList.Ticket?) {
        if (ticketData == null) {
            return
        }
        if (ticketData.onetime == 0) {
            val ticketNumTextFormat: String = rootActivity.resources.getString(R.string.ticketnum_format_pattern1)
            var numText = ticketNumTextFormat
            numText = numText.replace("NUM", ticketData.inventoryQuantity.toString(), ignoreCase = false)
            holder.ticketCountView.text = numText
            holder.ticketCountView.visibility = View.VISIBLE
        } else {
            holder.ticketCountView.visibility = View.GONE
        }
    }

    private fun bindThumbnail(holder: TicketViewHolder, ticketData: TicketList.Ticket?) {
        if (ticketData == null) {
            return
        }
        // This is the same square size used for the thumbnail's layout params, so zoomed fallback
        // images are scaled to fill it.
        val thumbnailSize: Int = (rootActivity.scale * 0.281).toInt()
        // サムネイルが存在する場合
        if (ticketData.thumbnailImageId > 0) {
            imageLoader.loadImage(
                ticketData.thumbnailImageId.toString(), holder.thumbnailView)
        } else { // サムネイルが存在しない場合
            val sb: String = if (ticketData.thumbnailImageId == -2) {
                "ticket/sample_thumbnail.png"
            } else {
                "ticket/ticket_list-noimg.png"
            }
            var imageBitmap: Bitmap? = BitmapLoader.loadBitmap(
                File(AppSettings.getInstance(rootActivity.applicationContext).getImageDirectory() + sb).absolutePath
            )
            // At zoom 1 the fallback bitmap is used at its file size, relying on CENTER_INSIDE to
            // fit it.
            if (rootActivity.zoomScale != 1.0f) {
                imageBitmap = CommonMethod.scaleBitmap(
                    imageBitmap,
                    thumbnailSize.toDouble(),
                    thumbnailSize.toDouble()
                )
            }
            // The previous bitmap is cleared before the new one is set on the recycled view.
            holder.thumbnailView.setImageBitmap(null)
            holder.thumbnailView.setImageBitmap(imageBitmap)
        }
    }
}
