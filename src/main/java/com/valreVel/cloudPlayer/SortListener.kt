package com.valreVel.cloudPlayer

/**
 * Called with the item tapped in a list that opens the next level (its albums, its songs).
 */
typealias SortListener<T> = (T) -> Unit
