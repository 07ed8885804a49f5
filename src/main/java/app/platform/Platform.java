/*
 * Chooses once, when the class loads, which runtime the code is on and supplies defaults for that
 * runtime: a callback executor, call adapter factories, converter factories and support for
 * calling interface default methods. The static block checks for android.os.Build first, then for
 * java.util.Optional, and otherwise falls back to this base class, whose defaults do nothing or
 * throw. Callers read the chosen instance from PLATFORM. For the same platform,
 * converterFactoriesSize must always equal the length of the list that converterFactories returns.
 */
package app.platform;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.CallAdapter;
import retrofit2.CompletableFutureCallAdapterFactory;
import retrofit2.Converter;
import retrofit2.ExecutorCallAdapterFactory;
import retrofit2.OptionalConverterFactory;

/** Platform-specific methods. */
public class Platform {
    /**
     * Assigned exactly once by the static block below, and all callers share this one instance.
     */
    public static final Platform PLATFORM;

    static {
        Platform platform;
        try {
            // Android is checked first because Android from API 24 also has java.util.Optional;
            // with the checks swapped, such devices would get Java8Platform and its null callback
            // executor instead of the main-thread one.
            Class.forName("android.os.Build");
            platform = new AndroidPlatform();
        } catch (ClassNotFoundException e) {
            try {
                // The presence of java.util.Optional is the test for a Java 8 class library.
                Class.forName("java.util.Optional");
                platform = new Java8Platform();
            } catch (ClassNotFoundException e1) {
                platform = new Platform();
            }
        }
        PLATFORM = platform;
    }

    /**
     * Null means an unknown platform has no default callback executor.
     */
    public Executor defaultCallbackExecutor() {
        return null;
    }

    public boolean isDefaultMethod(Method method) {
        return false;
    }

    /**
     * Only reached after isDefaultMethod returns true, which the base class never does.
     */
    public Object invokeDefaultMethod(Method method, Class<?> declaringClass,
                               Object object,
                               Object... args) throws Throwable {
        throw new UnsupportedOperationException();
    }

    public List<? extends CallAdapter.Factory> callAdapterFactories(
            Executor callbackExecutor) {
        // callbackExecutor may be null here, because the base defaultCallbackExecutor returns
        // null, and it is handed on unchanged.
        return Collections.singletonList(new ExecutorCallAdapterFactory(callbackExecutor));
    }

    public List<? extends Converter.Factory> converterFactories() {
        return Collections.emptyList();
    }

    /** Number of default converter factories. */
    public int converterFactoriesSize() {
        return 0;
    }

    /**
     * Android; default methods and Java 8 factories only from API 24.
     */
    public static class AndroidPlatform extends Platform {

        @Override
        public boolean isDefaultMethod(Method method) {
            // Method.isDefault exists only from API 24, so the version check must come before the
            // call.
            if (Build.VERSION.SDK_INT < 24) {
                return false;
            }
            return method.isDefault();
        }

        @Override
        public List<? extends CallAdapter.Factory> callAdapterFactories(
                Executor callbackExecutor) {
            // On Android the executor comes from defaultCallbackExecutor, which never returns
            // null, so a null here breaks that expectation.
            if (callbackExecutor == null) throw new AssertionError();
            ExecutorCallAdapterFactory executorFactory = new ExecutorCallAdapterFactory(
                    callbackExecutor);
            // The CompletableFuture adapter comes before the executor factory, so a lookup that
            // searches the list in order offers it each return type first.
            return Build.VERSION.SDK_INT >= 24
                    ? Arrays.asList(CompletableFutureCallAdapterFactory.INSTANCE, executorFactory)
                    : Collections.singletonList(executorFactory);
        }

        @Override
        public List<? extends Converter.Factory> converterFactories() {
            return Build.VERSION.SDK_INT >= 24
                    ? Collections.singletonList(OptionalConverterFactory.INSTANCE)
                    : Collections.<Converter.Factory>emptyList();
        }

        @Override public int converterFactoriesSize() {
            // Must agree with converterFactories: 1 on API 24 and up, 0 below.
            return Build.VERSION.SDK_INT >= 24 ? 1 : 0;
        }

        @Override public Executor defaultCallbackExecutor() {
            // Each call builds a new executor, and each one posts to the main looper.
            return new MainThreadExecutor();
        }

        public static class MainThreadExecutor implements Executor {
            public final Handler handler = new Handler(Looper.getMainLooper());

            @Override public void execute(Runnable r) {
                // Queues r to run later on the main thread, and the boolean that post returns is
                // ignored.
                handler.post(r);
            }
        }
    }

    /**
     * Java8+
     */
    public static class Java8Platform extends Platform {

        @Override
        public boolean isDefaultMethod(Method method) {
            return method.isDefault();
        }

        @Override
        public List<? extends CallAdapter.Factory> callAdapterFactories(
                Executor callbackExecutor) {
            // Capacity 2 fits the two adapters added below.
            List<CallAdapter.Factory> adapters = new ArrayList<>(2);
            adapters.add(CompletableFutureCallAdapterFactory.INSTANCE);
            adapters.add(new ExecutorCallAdapterFactory(callbackExecutor));
            return Collections.unmodifiableList(adapters);
        }

        @Override
        public List<? extends Converter.Factory> converterFactories() {
            return Collections.singletonList(OptionalConverterFactory.INSTANCE);
        }

        @Override public int converterFactoriesSize() {
            // Matches the one-element list from converterFactories.
            return 1;
        }

        @Override
        public Object invokeDefaultMethod(Method method, Class<?> declaringClass, Object object,
                                   Object... args) throws Throwable {
            // getDeclaredConstructor throws NoSuchMethodException if the running JDK has no
            // private Lookup(Class, int) constructor, and that exception reaches the caller.
            Constructor<MethodHandles.Lookup> constructor = MethodHandles.Lookup.class.getDeclaredConstructor(
                    Class.class, int.class);
            constructor.setAccessible(true);
            // -1 grants every lookup mode
            return constructor.newInstance(declaringClass, -1)
                              .unreflectSpecial(method, declaringClass)
                              .bindTo(object)
                              .invokeWithArguments(args);
        }
    }
}
