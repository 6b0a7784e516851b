/*
 * onCreate hands this activity to the native helpers and starts the SDK, every lifecycle step is
 * forwarded to the SDK, and the SDK's listener callbacks drive login and game-server sign-in.
 * Results reach native code only through the static fields: each flow sets its state to running
 * when it starts and later, from an asynchronous callback, to done or failed, and a failure also
 * leaves a code and a text.
 */
package jp.obririx.bomberman;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.obririx.bomberman.BluetoothInterface;
import com.obririx.bomberman.JNIInterface;
import com.obririx.bomberman.JNIPrefsPreferences;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Auth;

import jp.obririx.bomberman.GameServerConnection.GSCAuthentication;
import jp.obririx.bomberman.GameServerConnection.GSCBank;

/**
 * The launcher. It hands itself to the native-code helpers, starts the SDK for JP and forwards the
 * lifecycle to it, starts the login check once the splash is done, and signs in to the game server
 * when the SDK reports the login. Native code polls the state fields below.
 */
public class MainActivity extends Activity implements Ralnevan.PlatformListener {

    private static final String APP_ID = "100001";
    private static final String CONSUMER_KEY = "bomberman-consumer-key";
    private static final String CONSUMER_SECRET = "bomberman-consumer-secret";

    /** Values of signInState and purchaseState. */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_DONE = 1;
    public static final int STATE_FAILED = -1;

    // Game server session, platform user id and the item list, kept by GSCAuthentication/GSCBank.
    public static String sessionId = "";
    public static String ralnevanUserId;
    public static String itemList;

    /** Game server sign-in: STATE_RUNNING until Req 801 answered or a step failed. */
    public static volatile int signInState = STATE_RUNNING;
    /** The last purchaseItem: STATE_RUNNING until Req 811 answered or a step failed. */
    public static volatile int purchaseState = STATE_RUNNING;
    /** The last failure: status code (or the SDK's error code) and the server's "Err" text. */
    public static volatile int errorCode;
    /**
     * errorCode is 0 for failures that carry no code, such as a cancelled login or an
     * SDKException, and errorText then holds a message.
     */
    public static volatile String errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        JNIInterface.SetActivity(this);
        JNIPrefsPreferences.SetActivity(this);
        BluetoothInterface.SetActivity(this);
        Ralnevan.initializeInternal(Ralnevan.Region.JP, Ralnevan.ServerMode.PRODUCTION, APP_ID,
                CONSUMER_KEY, CONSUMER_SECRET, this, true);
        // The listener is added before Ralnevan.onCreate, so any callback that call triggers
        // already reaches it.
        Platform.getInstance().addPlatformListener(this, this);
        Ralnevan.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle override calls super first and then the matching SDK hook with this
        // activity, onDestroy included.
        Ralnevan.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ralnevan.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Ralnevan.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Ralnevan.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Ralnevan.onDestroy(this);
    }

    /** The login check starts once the splash has been shown. */
    public void onSplashComplete() {
        // An SDKException means the login check could not start; it is reported as a failed
        // sign-in with code 0 and the exception's message.
        try {
            LoginController.getInstance().checkLoginStatus();
        } catch (SDKException e) {
            fail(0, e.getMessage());
        }
    }

    /** Signs in to the game server: Req 800, the token authorised by the platform, Req 801. */
    public void onLoginComplete(String userId) {
        ralnevanUserId = userId;
        // Reset first, since an earlier login may have left STATE_DONE or STATE_FAILED.
        signInState = STATE_RUNNING;
        // Three nested asynchronous steps, each started only by the previous step's success: the
        // temporary credential, the platform turning its token into a verifier, then the token
        // request with that verifier. The first failure ends the chain through fail.
        GSCAuthentication.requestTemporaryCredential(new GSCAuthentication.RequestTemporaryCredentialCallback() {
            public void successCB(String oauth_token) {
                Auth.authorizeToken(oauth_token, new Auth.OnAuthorizeTokenComplete() {
                    public void onSuccess(String verifier) {
                        GSCAuthentication.requestToken(verifier, new GSCAuthentication.RequestTokenCallback() {
                            public void successCB() {
                                signInState = STATE_DONE;
                            }

                            public void errorCB(int code, int err) {
                                // The server's integer err is stored as its decimal text in
                                // errorText.
                                fail(code, String.valueOf(err));
                            }
                        });
                    }

                    public void onError(Error error) {
                        fail(error.getCode(), error.getDescription());
                    }
                });
            }

            public void errorCB(int code, int err) {
                fail(code, String.valueOf(err));
            }
        });
    }

    /** The game needs the platform login: the login page is shown. */
    public void onLoginRequired() {
        try {
            // Only auto-login is switched off here; an SDKException is reported like any other
            // sign-in failure, with code 0.
            LoginController.getInstance().setAutoLogin(false);
        } catch (SDKException e) {
            fail(0, e.getMessage());
        }
    }

    public void onLoginError(Error error) {
        // Login errors and cancellation also set signInState to STATE_FAILED, so native code sees
        // them the same way it sees server failures.
        fail(error.getCode(), error.getDescription());
    }

    public void onLoginCancel() {
        fail(0, "login cancelled");
    }

    /**
     * Buys an item on the game server for native code: Req 810 creates the transaction, Req 811
     * starts it and leaves the new entries in itemList. Poll purchaseState for the outcome.
     */
    public static void purchaseItem(String itemId) {
        // Only purchaseState is reset; errorCode and errorText keep the last failure, which may
        // come from sign-in, until a new one is written.
        purchaseState = STATE_RUNNING;
        // The start request runs only after create succeeds, using the transaction id create
        // returned; either step's errorCB ends the purchase as failed.
        GSCBank.requestCreateTransactionByItem(itemId, new GSCBank.RequestBankdebitCallback() {
            public void successCB(String tranId) {
                GSCBank.requestStartTransaction(tranId, new GSCBank.RequestBankdebitCallback() {
                    public void successCB(String tranId) {
                        purchaseState = STATE_DONE;
                    }

                    public void errorCB(int code, String err) {
                        // Code and text are written before the volatile purchaseState, so a poller
                        // that sees STATE_FAILED also sees this failure's code and text.
                        errorCode = code;
                        errorText = err;
                        purchaseState = STATE_FAILED;
                    }
                });
            }

            public void errorCB(int code, String err) {
                errorCode = code;
                errorText = err;
                purchaseState = STATE_FAILED;
            }
        });
    }

    /**
     * Every sign-in failure path goes through here, and it writes code and text before signInState
     * for the same visibility reason.
     */
    private static void fail(int code, String text) {
        errorCode = code;
        errorText = text;
        signInState = STATE_FAILED;
    }
}
