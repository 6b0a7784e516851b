/*
 * Runs the two-step login against the game server. requestTemporaryCredential posts Req 800 and
 * hands the returned oauth_token to its callback. requestToken then posts Req 801 with
 * MainActivity.sessionId, a verifier and MainActivity.ralnevanUserId. Both send through
 * GSCConnecter.sendAsyncRequest and judge the reply with checkAuthenticationResponse. Each success
 * overwrites MainActivity.sessionId, so the second step depends on the session saved by the first.
 * Callbacks fire from inside the handler that GSCConnecter runs on the AsyncTask worker thread,
 * not on the main thread.
 */
package jp.obririx.bomberman.GameServerConnection;

import java.util.ArrayList;

import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCConnecter;
import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCDefine;
import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCResponseData;
import jp.obririx.bomberman.MainActivity;
import jp.obririx.bomberman.Utils.DebugLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/****************************************
 * GSコネクトのオーセンティケーションクラス
 ****************************************/
public class GSCAuthentication {
    public static String SessionId = "";

    /********************************
     * RequestTemporaryCredential()のコールバック設定用
     ********************************/
    public interface RequestTemporaryCredentialCallback{
        /**
         * Receives the oauth_token string read from a 200 reply whose Err was 0.
         */
        void successCB(String oauth_token);
        /**
         * code is the HTTP status, -1 or -10 from the parser, or 404 when no response arrived; err
         * is the server's numeric Err, or -1 when there was none or the token could not be read.
         */
        void errorCB(int code, int err);
    }

    /********************************
     * RequestToken()のコールバック設定用
     ********************************/
    public interface RequestTokenCallback{
        /**
         * Called only after MainActivity.sessionId and MainActivity.itemList have been replaced
         * with the reply's values.
         */
        void successCB();
        void errorCB(int code, int err);
    }
    
    /****************************************
     * Authentication関連のレスポンスを確認して、レスポンスオブジェクト生成
     * 
     * @param response
     *            response
     * @return GSCResponseData
     ****************************************/
    static GSCResponseData checkAuthenticationResponse(HttpResponse response) {

        DebugLog.i();

        // responseParser always returns an object; if reading or parsing threw, its code is -1 and
        // isSucceed is still false.
        GSCResponseData responseData = GSCConnecter.responseParser(response);

        // Only 200 sets isSucceed; the listed error codes fail silently and any other code is also
        // logged. Callers additionally require responseErr == 0, which only a 200 body carrying
        // "Err":0 can supply.
        switch (responseData.code) {
        case HttpStatus.SC_OK:
            responseData.isSucceed = true;
            break;
        case GSCResponseData.kGSCStatusCodeUndefined:
        case GSCResponseData.kGSCStatusCodeError:
        case HttpStatus.SC_BAD_REQUEST:
        case HttpStatus.SC_UNAUTHORIZED:
        case HttpStatus.SC_FORBIDDEN:
        case HttpStatus.SC_NOT_FOUND:
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        case HttpStatus.SC_SERVICE_UNAVAILABLE:
            break;
        default:
            DebugLog.e("Unknown Error");
            break;
        }
        return responseData;
    }

    /****************************************
     * request Temporary-Credential
     * Temporary Credential を発行要求して、コールバックを呼び出します
     * 
     * @param callback
     *            コールバック設定用のクラス
     * 
     * POST Dataparams Req:800
     ****************************************/
    public static void requestTemporaryCredential(final RequestTemporaryCredentialCallback callback) {

        DebugLog.i();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The Req value picks the operation on the shared endpoint; 800 asks for a temporary
        // credential.
        params.add(new BasicNameValuePair(GSCDefine.GSC_POST_KEY_REQ, "800"));

        // The handler runs inside httpClient.execute on the worker thread, and is called again
        // with null when the request threw.
        GSCConnecter.sendAsyncRequest(GSCDefine.GSC_URL_TEMPORARY_CREDENTIAL, params, new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response) {
                DebugLog.i();

                // 例外エラー処理
                if (response == null) {
                    DebugLog.e("Exception Error");
                    // A missing response is reported as code 404 with err -1, so callers cannot
                    // tell it from a real 404 by code alone.
                    callback.errorCB(404, -1);
                } else {
                    // レスポンス確認
                    GSCResponseData responseData = checkAuthenticationResponse(response);

                    // Example: a 200 body {"s":"abc","Err":0,"oauth_token":"t"} passes and yields
                    // "t". A 200 body without Err leaves responseErr at -1 and ends in
                    // errorCB(200, -1).
                    if (responseData.isSucceed && responseData.responseErr == 0) {
                        try {
                            // セッションIDの更新
                            MainActivity.sessionId = responseData.responseSession;
                            // トークンを取り出し、コールバックを呼び出す
                            String token = responseData.responseDataRoot.getString(GSCDefine.GSC_PARSE_KEY_OAUTH_TOKEN);
                            callback.successCB(token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // 不正なエラー
                            callback.errorCB(responseData.code, -1);
                        }
                    } else {
                        // 失敗
                        callback.errorCB(responseData.code, responseData.responseErr);
                    }
                }
                return null;
            }
        });

    }

    /****************************************
     * request Token credential
     * セッションID、verifier、open_idをリクエストとして送信し、
     * Serverが返却するセッションIDとアイテムリストを保存して、コールバックを呼び出します
     * 
     * @param verifier
     *            Temporary credentialからTokenへ交換する際のverifier
     * @param callback
     *            コールバック設定用のクラス
     * 
     * POST Dataparams Req:801
     ****************************************/
    public static void requestToken(String verifier, final RequestTokenCallback callback) {

        DebugLog.i();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(GSCDefine.GSC_POST_KEY_REQ, "801"));
        // Must run after a successful requestTemporaryCredential; otherwise the session sent is
        // whatever MainActivity.sessionId held before.
        params.add(new BasicNameValuePair(GSCDefine.GSC_PARSE_KEY_SESSION, MainActivity.sessionId));
        params.add(new BasicNameValuePair(GSCDefine.GSC_URL_PARAMS_VERIFIER, verifier));
        params.add(new BasicNameValuePair(GSCDefine.GSC_OPEN_ID, MainActivity.ralnevanUserId));

        GSCConnecter.sendAsyncRequest(GSCDefine.GSC_URL_TOKEN_CREDENTIAL, params, new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response) {
                DebugLog.i();
                // 例外エラー処理
                if (response == null) {
                    DebugLog.e("Exception Error");
                    callback.errorCB(404, -1);

                } else {
                    // レスポンス確認
                    GSCResponseData responseData = checkAuthenticationResponse(response);

                    if (responseData.isSucceed && responseData.responseErr == 0) {
                        // セッションID、アイテムリストの更新
                        MainActivity.sessionId = responseData.responseSession;
                        // Stores the raw Item string, which is "" when the reply had no Item key.
                        MainActivity.itemList = responseData.responseItem;

                        // 成功
                        callback.successCB();

                    } else {
                        // 失敗
                        callback.errorCB(responseData.code, responseData.responseErr);
                    }
                }

                return null;
            }
        });
    }
}
