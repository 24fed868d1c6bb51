package com.belsania.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * 隐私政策弹窗的 Compose 单例（lambda 常量）
 */
object `ComposableSingletons$PrivacyConsentKt` {

    /**
     * Each key must stay unique among these singletons; false means the lambda is not tracked for
     * recomposition.
     */
    internal val `lambda$1200526136`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1200526136, false, `ComposableSingletons$PrivacyConsentKt$lambda$1200526136$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1092554890`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1092554890, false, `ComposableSingletons$PrivacyConsentKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike the two above, this has no RowScope receiver, so it takes only the Composer and the
     * Int.
     */
    internal val `lambda$1019476369`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1019476369, false, `ComposableSingletons$PrivacyConsentKt$lambda$1019476369$1`.INSTANCE) as Function2<Composer, Int, Unit>
}
