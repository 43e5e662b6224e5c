package com.torsaren.miaoxiaoguanggao;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.J;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the server stand-in of {@link TestServer}, which is kept
 * outside the sandbox so that tests and the launcher reach the same instance.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        TestServer.get();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(TestServer.class.getName())
                .build();
    }

    /**
     * The support FileProvider caches its roots statically, and each test has new storage
     * folders: it forgets them before each test, as a new process would.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Field cache = sandbox.bootstrappedClass(android.support.v4.content.FileProvider.class).getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Waits for the app's HTTP calls and Glide image loads of this test to finish before
     * Robolectric clears the main looper, so that no reply of this test lands in the next one
     * (a late image would lay out an old screen while the next test sets up its application).
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            Field client = loader.loadClass("com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil").getDeclaredField("CLIENT");
            client.setAccessible(true);
            Object dispatcher = client.get(null).getClass().getMethod("dispatcher").invoke(client.get(null));
            Method running = dispatcher.getClass().getMethod("runningCallsCount");
            Object glide = field(loader.loadClass("com.bumptech.glide.Glide"), null, "glide");
            Object jobs = glide == null ? null : field(field(glide, "engine"), "engineJobFactory");
            long end = System.currentTimeMillis() + 10000;
            while (((int) running.invoke(dispatcher) > 0 || busy(jobs, "diskCacheService") || busy(jobs, "sourceService"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean busy(Object jobFactory, String pool) throws ReflectiveOperationException {
        if (jobFactory == null) {
            return false;
        }
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) field(jobFactory, pool);
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    /** Runs the main looper until the condition holds (HTTP replies arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Stores a server account on this device the way LoginActivity does after a login, once the
     * start-up sync (MyApplication's initUser) has stored the device account it would overwrite.
     */
    public static void signIn(J user) {
        Context context = RuntimeEnvironment.getApplication();
        waitFor("the device account", () -> !SpUtils.getString(context, "salt", "").isEmpty());
        SpUtils.setString(context, "phone", user.s("phone"));
        SpUtils.setString(context, "userid", user.s("user_id"));
        SpUtils.setString(context, "token", user.s("token"));
        SpUtils.setString(context, "nickname", user.s("nickname"));
    }

    /** Gives the device what a real phone has and the device checks look for: a light sensor and Bluetooth. */
    public static void presentRealPhone() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        BluetoothAdapter.getDefaultAdapter().setName("phone");
    }

    /** Opens the screen that the app just started (as Android would), after checking which one it is. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    public static void answer(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Taps a row of a list or grid once its rows are there. */
    public static void clickRow(View list, int position) {
        AbsListView rows = (AbsListView) list;
        waitFor("row " + position, () -> rows.getAdapter() != null && rows.getChildCount() > position);
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position,
                rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the digits on a screen's number keypad (the pay password pads). */
    public static void typeDigits(Activity screen, String digits) {
        int[] keys = {R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five,
                R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine};
        for (char c : digits.toCharArray()) {
            screen.findViewById(keys[c - '0']).performClick();
        }
    }
}
