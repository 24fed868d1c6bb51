package com.belsania.android.projects

// Default per-item lambda for lazy lists: every item maps to null.
private object NullItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
