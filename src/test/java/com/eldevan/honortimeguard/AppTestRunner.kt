package com.eldevan.honortimeguard

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Installs the manifest's providers before Application.onCreate, as a device does, so that
 * androidx.startup initialises WorkManager before TimeGuardApp schedules work. A device has one
 * Application a process; each test has its own, so the statics in which androidx.startup,
 * WorkManager and lifecycle's view-model factory keep the first one are cleared.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        clear(sandbox, "androidx.startup.AppInitializer", "sInstance")
        clear(sandbox, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
        clear(sandbox, "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", "sInstance")
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun clear(sandbox: Sandbox, className: String, vararg fields: String) {
        val type = sandbox.robolectricClassLoader.loadClass(className)
        fields.forEach { type.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
    }
}
