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

import app.platform.c_2;
import app.platform.g_2;
import app.platform.j_2;
import app.platform.k_2;
import app.platform.v;

/** Platform-specific methods. */
public class Platform {
    public static final Platform PLATFORM;

    static {
        Platform platform;
        try {
            Class.forName("android.os.Build");
            platform = new AndroidPlatform();
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("java.util.Optional");
                platform = new Java8Platform();
            } catch (ClassNotFoundException e1) {
                platform = new Platform();
            }
        }
        PLATFORM = platform;
    }

    public Executor defaultCallbackExecutor() {
        return null;
    }

    public boolean isDefaultMethod(Method method) {
        return false;
    }

    public Object invokeDefaultMethod(Method method, Class<?> declaringClass,
                               Object object,
                               Object... args) throws Throwable {
        throw new UnsupportedOperationException();
    }

    public List<? extends c_2.a_2> callAdapterFactories(
            Executor callbackExecutor) {
        return Collections.singletonList(new k_2(callbackExecutor));
    }

    public List<? extends j_2.a_2> converterFactories() {
        return Collections.emptyList();
    }

    /** Number of default converter factories. */
    public int getApiLevel() {
        return 0;
    }

    /**
     * Android; default methods and Java 8 factories only from API 24.
     */
    public static class AndroidPlatform extends Platform {

        @Override
        public boolean isDefaultMethod(Method method) {
            if (Build.VERSION.SDK_INT < 24) {
                return false;
            }
            return method.isDefault();
        }

        @Override
        public List<? extends c_2.a_2> callAdapterFactories(
                Executor callbackExecutor) {
            if (callbackExecutor == null) throw new AssertionError();
            k_2 executorFactory = new k_2(
                    callbackExecutor);
            return Build.VERSION.SDK_INT >= 24
                    ? Arrays.asList(g_2.a, executorFactory)
                    : Collections.singletonList(executorFactory);
        }

        @Override
        public List<? extends j_2.a_2> converterFactories() {
            return Build.VERSION.SDK_INT >= 24
                    ? Collections.singletonList(v.a)
                    : Collections.<j_2.a_2>emptyList();
        }

        @Override public int getApiLevel() {
            return Build.VERSION.SDK_INT >= 24 ? 1 : 0;
        }

        @Override public Executor defaultCallbackExecutor() {
            return new MainThreadExecutor();
        }

        public static class MainThreadExecutor implements Executor {
            public final Handler handler = new Handler(Looper.getMainLooper());

            @Override public void execute(Runnable r) {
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
        public List<? extends c_2.a_2> callAdapterFactories(
                Executor callbackExecutor) {
            List<c_2.a_2> adapters = new ArrayList<>(2);
            adapters.add(g_2.a);
            adapters.add(new k_2(callbackExecutor));
            return Collections.unmodifiableList(adapters);
        }

        @Override
        public List<? extends j_2.a_2> converterFactories() {
            return Collections.singletonList(v.a);
        }

        @Override public int getApiLevel() {
            return 1;
        }

        @Override
        public Object invokeDefaultMethod(Method method, Class<?> declaringClass, Object object,
                                   Object... args) throws Throwable {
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
