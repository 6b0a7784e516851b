/*
 * Turns any callback interface into a proxy that stores its latest call, which await then polls
 * for while idling the main looper.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A callback of any interface type that records its last call as {method name, arguments...}.
 */
public final class Recorder {
    /**
     * One slot shared by all proxies: of clears it, and any later call by any proxy overwrites it;
     * it is volatile so that a call made on another thread is seen by await's loop.
     */
    private static volatile Object[] last;

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type) {
        last = null;
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = method.getName();
            if (args != null)
                System.arraycopy(args, 0, call, 1, args.length);
            last = call;
            // Every recorded call returns null.
            return null;
        });
    }

    /** The recorded call, after idling the main looper until there is one (null after 10 s). */
    public static Object[] await() throws InterruptedException {
        Host.waitFor(() -> last != null);
        return last;
    }

    public static String describe(Object[] call) {
        return Arrays.deepToString(call);
    }
}
