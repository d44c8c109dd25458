/*
 * Part of the host (README, "Stand-ins"): Robolectric's runner, set to load the app's own
 * kotlin.* helper (kotlin.streams.jdk8.ExternalSyntheticApiModelOutline0) inside the phone's
 * sandbox with the rest of the app, as Android loads it from the app's package. Robolectric
 * otherwise leaves every kotlin.* class to the test's class loader.
 */
package ru.lanlavex.dedalcontrol.scope;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PhoneRunner extends RobolectricTestRunner {
    public PhoneRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        builder.packagesToNotAcquire.remove("kotlin.");
        return builder.build();
    }
}
