/*
 * Resolves an implementation class at runtime and relays calls to it. getInstance builds the
 * single instance once. Its constructor loads the class through the primary activity's class
 * loader and calls that class's static getInstance to obtain impl. Each forwarding method then
 * checks impl, looks the target up by name and exact parameter types, and invokes it, logging and
 * stopping at the first failure. The static helpers give plain static access to activity state,
 * server config, local text, logging and the callback registry.
 */
package com.ralnevan.android.purchase;

import android.app.Activity;

import com.ralnevan.android.ActivityInitializer;
import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;

import java.lang.reflect.Method;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Forwards purchase and lifecycle calls by reflection to
 * com.ralnevan.android.kr.KROllehControllerImpl, loaded at runtime by name. When that class or its
 * methods are missing, every call logs and returns, and purchaseItem reports error 503 instead.
 */
public class KROllehController implements ActivityInitializer {
    private static String tag = "KROllehController";
    /**
     * Never reset once set, so a construction that left impl null is not retried.
     */
    private static KROllehController instance = null;

    /**
     * Null unless class loading, the getInstance lookup and its call all succeeded and returned an
     * object; isImplAvailable tests only this.
     */
    private Object impl = null;
    private Class implClass = null;

    // Initialize
    private KROllehController() {
        // get activity
        final Activity primaryActivity = getCurrentActivity();
        // Needs a primary activity already registered with ActivityStateManager when getInstance
        // is first called.
        final ClassLoader loader = primaryActivity.getClassLoader();

        // get class
        try {
            implClass = loader.loadClass("com.ralnevan.android.kr.KROllehControllerImpl");
        } catch (final ClassNotFoundException e) {
            // If the class is not found, this class will always failed.
            Logger.error(tag, "Implementation class is not found.", e);
        }
        if (implClass == null) {
            return;
        }

        // get "getInstance()"
        Method getInstanceMethod;
        try {
            // getMethod finds public methods only, inherited ones included; a missing or
            // non-public getInstance ends construction here with impl still null.
            getInstanceMethod = implClass.getMethod("getInstance");
        } catch (final Exception e) {
            Logger.error(tag, "cannot get \"getInstance\" method.", e);
            return;
        }

        // get instances
        try {
            // The null receiver suits a static method only; an instance getInstance makes invoke
            // throw, which is logged.
            impl = getInstanceMethod.invoke(null);
        } catch (final Exception e) {
            Logger.error(tag, "cannot invoke \"getInstance\" method.", e);
            return;
        }
    }

    private boolean isImplAvailable() {
        return impl != null;
    }

    /**
     * Any failure to reach the impl comes back through callback.onError with 503; with a null
     * callback it is only logged.
     */
    public void purchaseItem(final String userId, final String appId, final String ollehAppId, final String diId,
            final OnPurchaseComplete callback) {
        if (!isImplAvailable()) {
            Logger.error(tag, "There is no impl at purchaseItem()");
            if (callback != null) {
                callback.onError(new com.ralnevan.android.Error(HttpStatus.SC_SERVICE_UNAVAILABLE, "service unavailable"));
            }
            return;
        }

        Method implMethod;
        try {
            // The impl must declare exactly these five parameter types, the last being this
            // class's nested OnPurchaseComplete; a version taking Object there would not match and
            // the caller gets 503.
            implMethod = implClass.getMethod("purchaseItem", new Class[] { String.class, String.class, String.class,
                    String.class, OnPurchaseComplete.class });
        } catch (final Exception e) {
            Logger.error(tag, "cannot get \"purchaseItem\" method.", e);
            if (callback != null) {
                callback.onError(new com.ralnevan.android.Error(HttpStatus.SC_SERVICE_UNAVAILABLE, "service unavailable"));
            }
            return;
        }

        try {
            // invoke wraps anything the impl throws in InvocationTargetException, so an exception
            // during the purchase itself is also reported as 503.
            implMethod.invoke(impl, userId, appId, ollehAppId, diId, callback);
        } catch (final Exception e) {
            Logger.error(tag, "cannot invoke \"purchaseItem\" method.", e);
            if (callback != null) {
                callback.onError(new com.ralnevan.android.Error(HttpStatus.SC_SERVICE_UNAVAILABLE, "service unavailable"));
            }
            return;
        }
    }

    /**
     * Unlike purchaseItem, failures here give the caller no signal beyond the log.
     */
    @Override
    public void initialize(final Activity activity) {
        if (!isImplAvailable()) {
            Logger.error(tag, "There is no impl at initialize()");
            return;
        }

        Method implMethod;
        try {
            implMethod = implClass.getMethod("initialize", new Class[] { Activity.class });
        } catch (final Exception e) {
            Logger.error(tag, "cannot get \"initialize\" method.", e);
            return;
        }

        try {
            implMethod.invoke(impl, activity);
        } catch (final Exception e) {
            Logger.error(tag, "cannot invoke \"initialize\" method.", e);
            return;
        }
    }

    /**
     * Same lookup-and-invoke steps as initialize, with no parameters; onStop below follows them
     * too.
     */
    public void onRestart() {
        if (!isImplAvailable()) {
            Logger.error(tag, "There is no impl at onRestart()");
            return;
        }

        Method implMethod;
        try {
            implMethod = implClass.getMethod("onRestart");
        } catch (final Exception e) {
            Logger.error(tag, "cannot get \"onRestart\" method.", e);
            return;
        }

        try {
            implMethod.invoke(impl);
        } catch (final Exception e) {
            Logger.error(tag, "cannot invoke \"onRestart\" method.", e);
            return;
        }
    }

    public void onStop() {
        if (!isImplAvailable()) {
            Logger.error(tag, "There is no impl at onStop()");
            return;
        }

        Method implMethod;
        try {
            implMethod = implClass.getMethod("onStop");
        } catch (final Exception e) {
            Logger.error(tag, "cannot get \"onStop\" method.", e);
            return;
        }

        try {
            implMethod.invoke(impl);
        } catch (final Exception e) {
            Logger.error(tag, "cannot invoke \"onStop\" method.", e);
            return;
        }
    }

    /**
     * The first call runs the reflective setup; every later call returns that same object, whether
     * or not the setup found an impl.
     */
    public static KROllehController getInstance() {
        if (instance == null) {
            instance = new KROllehController();
        }
        return instance;
    }

    // static helper methods
    public static Activity getCurrentActivity() {
        // Returns the primary activity, which the constructor uses for its class loader;
        // getForegroundActivity below returns the manager's current activity instead.
        return ActivityStateManager.getInstance().getPrimaryActivity();
    }

    public static Activity getForegroundActivity() {
        return ActivityStateManager.getInstance().getCurrentActivity();
    }

    /**
     * Any SDKException from ServerConfig passes through to the caller.
     */
    public static String getIabApiUrl() throws SDKException {
        return ServerConfig.getInstance().getIabApiUrl();
    }

    public static String getText(final String text) {
        return LocalText.getText(text);
    }

    public static JSONObject loadDevelopmentConfig() {
        return Ralnevan.loadDevelopmentConfig();
    }

    /**
     * The log helpers pass prefix where Logger takes a tag and add nothing else.
     */
    public static void logd(final String prefix, final String log) {
        Logger.debug(prefix, log);
    }

    public static void logi(final String prefix, final String log) {
        Logger.info(prefix, log);
    }

    public static void loge(final String prefix, final String log) {
        Logger.error(prefix, log);
    }

    public static void loge(final String prefix, final String log, final Exception exception) {
        Logger.error(prefix, log, exception);
    }

    public static void logv(final String prefix, final String log) {
        Logger.verbose(prefix, log);
    }

    public static void logw(final String prefix, final String log) {
        Logger.warn(prefix, log);
    }

    public static void logw(final String prefix, final String log, final Exception exception) {
        Logger.warn(prefix, log, exception);
    }

    // CallbackRegistry
    public static Object getCallback(final String className) {
        // The callback helpers forward to the shared CallbackRegistry; pushCallback returns the
        // registry's int result unchanged.
        return CallbackRegistry.getInstance().get(className);
    }

    public static Object popCallback(final String className) {
        return CallbackRegistry.getInstance().pop(className);
    }

    public static int pushCallback(final OnPurchaseComplete callback) {
        return CallbackRegistry.getInstance().push(callback);
    }

    // define inner interface for callback
    public interface OnPurchaseComplete {
        /**
         * Because purchaseItem's lookup names this interface, the impl must be built against this
         * nested type.
         */
        public void onComplete(String receipt);

        public void onError(com.ralnevan.android.Error error);
    }
}
