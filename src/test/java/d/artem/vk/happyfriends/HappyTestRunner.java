/*
 * Every test class runs with this runner. It keeps Robolectric's usual class loader setup and
 * changes only which packages the sandbox loads itself.
 */
package d.artem.vk.happyfriends;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all (SDK 35) still ships a few org.apache.http classes (conn.ssl.SSLSocketFactory,
 * params.HttpParams, ...). Robolectric's sandbox class loader prefers android-all bytes, so
 * HttpClient 4.5 would be mixed with those stubs (IncompatibleClassChangeError). Keep the
 * whole org.apache.http package out of the sandbox: it is then loaded from the test class
 * path (where httpclient/httpcore must come before android-all). The VK stand-in (vkstub) stays
 * out of it too: it is a server beside the app, one for the whole JVM.
 * Use this runner for every test so that all tests share one sandbox.
 */
public class HappyTestRunner extends RobolectricTestRunner {
    public HappyTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves classes with these prefixes to the parent class loader, so
        // one copy is used instead of an instrumented one per sandbox. The trailing dot keeps
        // packages with longer names that share the prefix unaffected.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("vkstub.")
                .build();
    }
}
