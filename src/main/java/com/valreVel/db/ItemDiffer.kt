/*
 * DiffUtil callback that treats models with equal ids as the same item and uses equals to detect
 * changed contents.
 */
package com.valreVel.db

import androidx.recyclerview.widget.DiffUtil
import com.valreVel.db.models.BaseModel

class ItemDiffer<T : BaseModel> : DiffUtil.ItemCallback<T>() {
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem.id == newItem.id
}
