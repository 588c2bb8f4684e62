/*
 * Base activity that inflates its binding lazily through the constructor-supplied inflater, sets
 * its root as content, then runs the three init hooks in a fixed order.
 */
package com.zenvetix.android.sandbox.ui

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel

abstract class BaseWebActivity<VB : ViewDataBinding, VM : ViewModel>(
    open val vbInflater: (LayoutInflater) -> VB,
) : AppCompatActivity() {

    protected val binding: VB
        get() = _binding
    private val _binding by lazy { vbInflater.invoke(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is set up first, so initView and initData can already use it.
        initViewModel()
        initView()
        initData()
    }

    abstract fun initViewModel()
    abstract fun initView()
    abstract fun initData()

}
