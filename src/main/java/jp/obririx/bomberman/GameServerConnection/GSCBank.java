/*
 * Drives purchase transactions on the game server. requestCreateTransactionByItem posts Req 810
 * with the session, open_id and an item ID, and returns the server's transaction id.
 * requestStartTransaction posts Req 811 with that id to begin the transaction. Both send through
 * GSCConnecter.sendAsyncRequest and refresh MainActivity.sessionId on success. Failures reach
 * errorCB as the HTTP code plus an error string taken from the reply's Err key.
 */
package jp.obririx.bomberman.GameServerConnection;

import java.util.ArrayList;

import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCConnecter;
import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCDefine;
import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCResponseData;
import jp.obririx.bomberman.MainActivity;
import jp.obririx.bomberman.Utils.DebugLog;

import com.ralnevan.android.bank.Debit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/****************************************
 * GSコネクトのバンククラス
 ****************************************/
public class GSCBank {

    /********************************
     * requestCreateTransactionByItem(), requestStartTransaction()のコールバック設定用
     ********************************/
    public interface RequestBankdebitCallback{
        /**
         * tranId is the transaction id from a create call, and "" from a start call.
         */
        void successCB(String tranId);
        /**
         * err is the reply's Err as text. It is "data:" plus the raw body for non-200 replies, and
         * "" or "Exception" when nothing could be read.
         */
        void errorCB(int code, String err);
    }
    
    /********************************
     * トランザクション取得のコールバック設定用
     ********************************/
    public interface RequestGetTransactionCallback{
        public void successCB(Debit.Transaction transactionData);
        public void errorCB(int code, String err);
    };
    
    /****************************************
     * Authentication関連のレスポンスを確認して、レスポンスオブジェクト生成
     * 
     * @param response
     *            response
     * @return GSCResponseData
     ****************************************/
    static GSCResponseData checkAuthenticationResponse(HttpResponse response) {

        DebugLog.i();

        GSCResponseData ret = GSCConnecter.responseParser(response);

        // Codes 200–202 count as success here. -10 and -1 are GSCResponseData's undefined and
        // parse-failure codes. Because responseParser extracts Err only from 200 bodies, a 201 or
        // 202 keeps responseErr at -1 and still fails the callers' check.
        switch (ret.code) {
        case 200:
        case 201:
        case 202:
            ret.isSucceed = true;
            break;
        case -10:
        case -1:
        case 400:
        case 401:
        case 403:
        case 404:
        case 409:
        case 429:
        case 500:
        case 503:
            break;
        default:
            DebugLog.e("Unknown Error");
            break;
        }
        return ret;
    }

    /****************************************
     * create transaction
     * トランザクションを作成する
     * アイテムを指定して、セッションID、open_idを送信する。
     * 
     * @param itemId
     *              購入対象のアイテムのID
     * @param callback
     *              コールバック設定用のクラス
     * 
     * POST Param Req:810&s=XX&open_id=XX&id=XX
     ****************************************/
    public static void requestCreateTransactionByItem(String itemId, final RequestBankdebitCallback callback) {

        DebugLog.i();
        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // 810 creates a transaction for the item given in the "id" parameter.
        params.add(new BasicNameValuePair(GSCDefine.GSC_POST_KEY_REQ, "810"));
        params.add(new BasicNameValuePair(GSCDefine.GSC_PARSE_KEY_SESSION, MainActivity.sessionId));
        params.add(new BasicNameValuePair(GSCDefine.GSC_OPEN_ID, MainActivity.ralnevanUserId));
        // The item ID goes out under "id", the same key the reply uses for the new transaction id.
        params.add(new BasicNameValuePair(GSCDefine.GSC_PARAMS_ITEM_ID, itemId));

        GSCConnecter.sendAsyncRequest(GSCDefine.GSC_URL_CREATE_TRANSACTION, params, new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response) {
                DebugLog.i();
                // 例外エラー処理
                if (response == null) {
                    DebugLog.e("Exception Error");
                    // A missing response is reported as 404 with an empty error string.
                    callback.errorCB(404, "");

                } else {
                    // レスポンス確認
                    GSCResponseData responseData = checkAuthenticationResponse(response);

                    if (responseData.isSucceed && responseData.responseErr == 0) {
                        try {
                            // セッションIDの更新
                            MainActivity.sessionId = responseData.responseSession;
                            // Reads the transaction id (key "id") from the reply; the local itemId
                            // holds that transaction id, not the item sent.
                            String itemId = responseData.responseDataRoot.getString(GSCDefine.GSC_PARSE_KEY_BANK_TRANSACTION_ID);
                            // 成功
                            callback.successCB(itemId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 失敗
                        if (responseData.responseDataRoot == null) {
                            // レスポンスの解析に失敗した場合
                            callback.errorCB(responseData.code, "");
                        } else {
                            // responseDataRoot is null only when responseParser threw before
                            // building it. Otherwise Err is present: for example, status 503 with
                            // body "busy" gives errorCB(503, "data:busy").
                            try {
                                String err = responseData.responseDataRoot.getString(GSCDefine.GSC_PARSE_KEY_ERROR);
                                callback.errorCB(responseData.code, err);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }
        });
        
    }

    /****************************************
     * start transaction
     * 作成されたトランザクションを開始する。トランザクションIDを送信する。
     * 
     * @param transactionId
     *              購入輌トランザクションのID
     * @param callback
     *              コールバック設定用のクラス
     * 
     * POST Param Req:811&s=XX&open_id=XX&tran_id=XX
     ****************************************/
    public static void requestStartTransaction(String transactionId, final RequestBankdebitCallback callback) {

        DebugLog.i();
        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // 811 starts a transaction; transactionId is the value that requestCreateTransactionByItem
        // passed to successCB.
        params.add(new BasicNameValuePair(GSCDefine.GSC_POST_KEY_REQ, "811"));
        params.add(new BasicNameValuePair(GSCDefine.GSC_PARSE_KEY_SESSION, MainActivity.sessionId));
        params.add(new BasicNameValuePair(GSCDefine.GSC_OPEN_ID, MainActivity.ralnevanUserId));
        params.add(new BasicNameValuePair(GSCDefine.GSC_PARAMS_TRANSACTION_ID, transactionId));

        GSCConnecter.sendAsyncRequest(GSCDefine.GSC_URL_START_TRANSACTION, params, new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response) {
                DebugLog.i();
                // 例外エラー処理
                if (response == null) {
                    DebugLog.e("Exception Error");
                    callback.errorCB(404, "");

                } else {
                    // レスポンス確認
                    GSCResponseData responseData = checkAuthenticationResponse(response);

                    if (responseData.isSucceed && responseData.responseErr == 0) {
                        // セッションID、アイテムリストの更新
                        MainActivity.sessionId = responseData.responseSession;
                        MainActivity.itemList = responseData.responseEntry;

                        // 成功
                        callback.successCB("");
                    } else {
                        // 失敗
                        if (responseData.responseDataRoot == null) {
                            // レスポンスの解析に失敗した場合
                            callback.errorCB(responseData.code, "Exception");
                        } else {
                            // A JSON failure here still reaches the caller, as errorCB with
                            // "Exception", the same text used when no JSON was built.
                            try {
                                String err = responseData.responseDataRoot.getString(GSCDefine.GSC_PARSE_KEY_ERROR);
                                callback.errorCB(responseData.code, err);
                            } catch (JSONException e) {
                                // 不正なエラー
                                callback.errorCB(responseData.code, "Exception");
                            }
                        }
                    }
                }

                return null;
            }
        });
        
    }

}
