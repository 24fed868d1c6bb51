package com.belsania.android.library

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.account.AccountViewModel

/** 取外层 Activity（资源库以 Activity 为作用域） */
private fun Context.libraryActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.libraryActivity()
    else -> null
}

/**
 * 资源库 ViewModel：以 Activity 为作用域，整个资源库共享同一实例，
 * 账户 ViewModel 同样取自该 Activity。
 */
@Composable
fun libraryModel(): LibraryViewModel {
    // Follows the ContextWrapper chain, because LocalContext may be a wrapper. Fails if no
    // Activity is found.
    val activity = LocalContext.current.libraryActivity()
        ?: error("资源库需要 Activity")
    // The cast fails unless the Activity is a ViewModelStoreOwner.
    val owner = activity as ViewModelStoreOwner
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }

    // Taken from the same owner, so this is the Activity's shared account instance.
    val accountModel = viewModel<AccountViewModel>(viewModelStoreOwner = owner, extras = extras)
    // The factory only runs when the instance is first created. Later calls return the stored
    // LibraryViewModel, so accountModel is bound once.
    val factory = remember(accountModel) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(activity.application, accountModel) as T
        }
    }
    return viewModel<LibraryViewModel>(
        viewModelStoreOwner = owner,
        factory = factory,
        extras = extras,
    )
}
