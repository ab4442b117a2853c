/*
 * Provides helpers for tests: a backend shared for the whole JVM, a loop that drives the main
 * looper until background work finishes, a search for the page's WebView, a way to call a bridge
 * method as page script would, and tag-based clicks. All state lives in the one static backend
 * field.
 */
package com.jalnovia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stub.StubBackend;

/** What a host and the pages would do, for the tests. */
public final class TestSupport {

    private static StubBackend backend;

    private TestSupport() {
    }

    /** The stand-in backend, started once on a free port of this machine's loopback. */
    public static synchronized StubBackend backend() {
        // The backend is created on the first call and reused by every later caller. Start-up
        // failures become AssertionError, so callers need no throws clause.
        if (backend == null) {
            try {
                backend = new StubBackend(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return backend;
    }

    /** Idles the main looper while background work (AsyncTask, Rx io, Timer) runs. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline is 20 seconds of wall-clock time. After that, fail throws and the loop
        // ends.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs whatever background threads have posted to the main looper, such as
            // callbacks and toasts. The 10 ms sleep lets those threads make progress between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle flushes anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(Activity activity) {
        // Returns null when the window has no WebView.
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Searches the view tree depth-first and returns the first view of the type, or null.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls a JavaScript bridge method of the activity's page, as the page's script would. */
    public static Object callPage(Activity activity, String bridge, String method, Object... args) {
        // Gets the object that the page registered under the bridge name, as recorded by
        // Robolectric's WebView shadow.
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        try {
            for (Method m : target.getClass().getMethods()) {
                // Picks the first public method matching by name and argument count. Overloads
                // with the same arity are not told apart, and getMethods returns them in no fixed
                // order.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // setAccessible lets methods declared in non-public classes, such as anonymous
                    // bridges, be invoked reflectively.
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    public static void click(Activity activity, String tag) {
        // A missing tag makes findViewWithTag return null, and the click then throws
        // NullPointerException.
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }
}
