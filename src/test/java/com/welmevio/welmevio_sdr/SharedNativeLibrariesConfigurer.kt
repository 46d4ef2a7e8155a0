package com.welmevio.welmevio_sdr

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders

/**
 * A JNI library binds to the first class loader that loads it, and each Robolectric sandbox (one per
 * configuration, e.g. @GraphicsMode) has its own. FtNativeEngine, which loads welmevio_ft8, and the
 * FtDecodeLine it returns therefore come from the test class path in every sandbox.
 */
class SharedNativeLibrariesConfigurer(providers: ShadowProviders) : AndroidConfigurer(providers) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquireClass("com.welmevio.welmevio_sdr.FtNativeEngine")
        builder.doNotAcquireClass("com.welmevio.welmevio_sdr.FtDecodeLine")
    }
}
