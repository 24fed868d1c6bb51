package com.belsania.android.account

import android.os.Build
import kotlinx.serialization.Serializable

/**
 * Property names are the serialized field names, so renaming one changes the encoded form.
 */
@Serializable
internal data class LoginDevice(
    val appVersion: String,
    val appBuild: Int,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidApi: Int,
) {

    companion object {

        /**
         * 현재 기기의 제조사, 모델, 안드로이드 버전과 앱 버전 정보를 만든다.
         * 비어 있는 값은 "unknown" 으로 채운다.
         */
        fun current(): LoginDevice = LoginDevice(
            appVersion = "1.0.0",
            appBuild = 14,
            manufacturer = Build.MANUFACTURER.orEmpty().take(100).ifBlank { "unknown" },
            model = Build.MODEL.orEmpty().take(100).ifBlank { "unknown" },
            androidVersion = Build.VERSION.RELEASE.orEmpty().take(40).ifBlank { "unknown" },
            androidApi = Build.VERSION.SDK_INT,
        )
    }
}
