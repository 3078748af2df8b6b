package vn.lordetro.chat.nat

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/** ViewHolder của adapter chat, bọc một LinearLayout làm hàng. */
class ChatAdapterViewHolder internal constructor(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
