package com.zenvetix.android.sandbox.ui

import androidx.lifecycle.ViewModel

/**
 * JtWebActivity 布局绑定的 viewModel
 */
class JtWebViewModel : ViewModel()
