package com.ixlavan.callreminder;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric's runner, and after each test it waits until the loads that the test's screens
 * started on the loaders' background threads (real threads) are done. A load left running would
 * otherwise reach Robolectric's content providers after they are reset and install the finished
 * test's database for the next test.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // The pool of the sandbox's own copy of the support library.
            ThreadPoolExecutor loads = (ThreadPoolExecutor) bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
            long giveUp = System.currentTimeMillis() + 20000;
            while ((loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) && System.currentTimeMillis() < giveUp) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
