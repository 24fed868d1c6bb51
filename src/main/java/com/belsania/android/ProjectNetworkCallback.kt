package com.belsania.android

import android.net.ConnectivityManager
import android.net.Network

import com.belsania.android.projects.ProjectViewModel

/**
 * Every available network resumes the queued work (going online, a refresh and polling), and every lost one marks offline, even if another
 * network remains.
 */
internal class ProjectNetworkCallback(
    private val vm: ProjectViewModel
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = vm.resumeQueuedWork()
    override fun onLost(network: Network) = vm.offline()
}
