/*
 * Loads one adapter factory per ad network by reflection, initializes it and reports all failures
 * once every network has finished. Each class name is built from the network's name and group,
 * instantiated with the shared config, and stored in AdapterFactoryRegistry and the adapters map.
 * A latch sized to the network list is counted down once per network, either on a load failure or
 * when its initialize callback fires, and a separate thread waits on it before passing the
 * collected errors to onFinish.
 */
package app.adapter

import ads.adapter.AdapterErrorHandler
import ads.adapter.InitDoneCallback
import io.weldero.mobile.core.adapter.WelderoAdapterConfig
import io.weldero.mobile.core.adapter.WelderoAdapterFactory
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import model.AdError
import network.AdNetwork
import network.AdNetworkGroups
import ads.state.AdGlobalState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object AdapterController {
    /**
     * Factories that loaded, keyed by network; a later call replaces the entry for the same
     * network.
     */
    val adapters = mutableMapOf<AdNetwork, WelderoAdapterFactory>()

    fun initializeAdapters(
        ads: List<AdNetwork>,
        config: WelderoAdapterConfig,
        onFinish: (List<AdError>) -> Unit,
        errorHandler: AdapterErrorHandler,
    ) {
        val errors = mutableListOf<AdError>()
        val lock = ReentrantLock()
        // One count per network; with an empty list the latch starts at zero, so onFinish runs at
        // once with no errors.
        val latch = CountDownLatch(ads.size)

        ads.forEach { ad ->
            // Prebid adapters live in their own package
            val packageName = if(AdNetworkGroups.prebid.contains(ad)) {
                "io.weldero.${ad.name.lowercase()}.adapter"
            } else {
                "io.weldero.mobile.adapter.${ad.name.lowercase()}"
            }
            // For example, a network named foo outside the prebid group resolves to
            // io.weldero.mobile.adapter.foo.WeldeRoFooAdapter.
            val className = "WeldeRo${ad.name.replaceFirstChar { it.uppercase() }}Adapter"
            val fullPathOfClass = "$packageName.$className"
            LogUtils.d("fullPathOfClass : $fullPathOfClass")
            // A missing class, a class that isn't a WelderoAdapterFactory, or a class without a
            // config constructor all give null, reported as NO_INIT.
            val factory = try {
                val adapterClass = Class.forName(fullPathOfClass)
                    .asSubclass(WelderoAdapterFactory::class.java)
                val factory = adapterClass
                    .getDeclaredConstructor(WelderoAdapterConfig::class.java)
                    .newInstance(config)

                LogUtils.d("ads $adapterClass with factory $factory")
                // The registry key capitalizes only the first character, so a network named foo is
                // stored as Foo.
                AdapterFactoryRegistry.factories[ad.name.replaceFirstChar { it.uppercase() }] = factory

                factory
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (factory == null) {
                val error = AdError(
                    code = ErrorCode.NO_INIT,
                    message = "${ad.name.lowercase().replaceFirstChar { it.uppercase() }}'s adapter not found"
                )
                lock.withLock {
                    errors.add(error)
                }
                errorHandler.onInitError(ad, error)
                latch.countDown()
            } else {
                adapters[ad] = factory
                // The latch is counted down inside this callback, so onFinish waits until it has
                // fired for every network whose factory loaded.
                factory.initialize { success ->
                    if (!success) {
                        val error = AdError(
                            code = ErrorCode.INIT_ERROR,
                            message = ad.name.lowercase().replaceFirstChar { it.uppercase() } + "'s adapter initialization failed"
                        )
                        lock.withLock {
                            errors.add(error)
                        }
                        errorHandler.onInitError(ad, error)
                    } else {
                        // Each success marks the network active and posts an InitDoneCallback
                        // before its count is released, so both happen before onFinish.
                        AdGlobalState.activeNetworks.add(ad)

                        AdGlobalState.post(InitDoneCallback(errorHandler.weldeRo))
                        LogUtils.d("[Adapter]", "AdapterController.initialize server success $ad")
                    }
                    latch.countDown()
                }
            }
        }

        // Đợi tất cả hoàn thành rồi gọi onFinish
        Thread {
            // Waiting on a new thread keeps initializeAdapters from blocking its caller; onFinish
            // then runs on this thread.
            latch.await()
            onFinish(errors)
        }.start()
    }

}
