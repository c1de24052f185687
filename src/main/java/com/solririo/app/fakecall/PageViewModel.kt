package com.solririo.app.fakecall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the section index of the page that CallFragment shows.
 */
class PageViewModel : ViewModel() {
    private val index = MutableLiveData<Int>()

    fun setIndex(index: Int) {
        this.index.value = index
    }
}
