/*
 * Sends game-server requests on an AsyncTask and turns raw replies into GSCResponseData.
 * sendAsyncRequest fills a fresh HttpRequestTask and executes it. doInBackground builds a POST
 * form and copies WebView cookies for the game host into a new DefaultHttpClient. It then runs the
 * caller's ResponseHandler and writes the client's cookies back to CookieManager, so cookies
 * persist across requests even though each request uses its own client. Handlers call
 * responseParser, which reads the body, records the status and, for 200 only, extracts session,
 * Err, Item and Entry. When the request throws, the handler is called with null instead.
 */
package jp.obririx.bomberman.GameServerConnection.SupportingFiles;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import jp.obririx.bomberman.Utils.DebugLog;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class GSCConnecter {

    // HTTPタイプ
    public static final int GET = 0;
    /**
     * Values for HttpRequestTask.type; sendAsyncRequest always sets POST.
     */
    public static final int POST = 1;

    /****************************************
     * レスポンドのJSONパースをして、レスポンドオブジェクトを生成する
     * 
     * @param response
     *            レスポンド
     * @return 解析後のレスポンドオブジェクト
     ****************************************/
    public static GSCResponseData responseParser(HttpResponse response) {

        DebugLog.i();

        ByteArrayOutputStream os = null;
        // Returned even on failure; any field not reached keeps its default from GSCResponseData.
        GSCResponseData responseData = new GSCResponseData();
        try {
            os = new ByteArrayOutputStream();
            // The whole body is read into memory before the status is read. Any exception in this
            // block, such as a null entity, skips to the catch and leaves code at -1.
            response.getEntity().writeTo(os);
            String resText = os.toString();

            responseData.code = response.getStatusLine().getStatusCode();

            DebugLog.i("status code[" + responseData.code + "]");
            DebugLog.i("response[" + resText + "]");

            // ステータスコードが200以外の場合は、必ずDataがNULLの場合があるので、json data作成してから、返す
            if (responseData.code == 200) {
                // JSONのデータを抽出
                responseData.responseDataRoot = new JSONObject(resText);

                // Each key is optional and a missing one keeps its default, so a 200 without Err
                // leaves responseErr at -1. A non-numeric Err makes getInt throw, giving code -1
                // even though responseDataRoot is already set.
                if (responseData.responseDataRoot.has(GSCDefine.GSC_PARSE_KEY_SESSION)) {
                    responseData.responseSession = responseData.responseDataRoot
                            .getString(GSCDefine.GSC_PARSE_KEY_SESSION);
                }
                if (responseData.responseDataRoot.has(GSCDefine.GSC_PARSE_KEY_ERROR)) {
                    responseData.responseErr = responseData.responseDataRoot.getInt(GSCDefine.GSC_PARSE_KEY_ERROR);
                }
                if (responseData.responseDataRoot.has(GSCDefine.GSC_PARSE_KEY_ITEM)) {
                    responseData.responseItem = responseData.responseDataRoot.getString(GSCDefine.GSC_PARSE_KEY_ITEM);
                }
                if (responseData.responseDataRoot.has(GSCDefine.GSC_PARSE_KEY_ENTRY)) {
                    responseData.responseEntry = responseData.responseDataRoot
                            .getString(GSCDefine.GSC_PARSE_KEY_ENTRY);
                }
            } else {
                // 400系、500系 エラー系はJsonのデータが入っていないから、JSON形式を作って返す
                responseData.responseDataRoot = new JSONObject();
                // Err holds a string here: status 404 with body "Not Found" becomes
                // {"Err":"data:Not Found"}, while responseErr stays -1.
                responseData.responseDataRoot.put(GSCDefine.GSC_PARSE_KEY_ERROR, "data:" + resText);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // -1 equals kGSCStatusCodeError and overwrites any status already read.
            responseData.code = -1;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }

        return responseData;
    }

    /****************************************
     * HTTPリクエストの送信(非同期通信)
     * 
     * @param url
     *            URL
     * @param params
     *            送るパラメータ
     * @param handler
     *            response handler
     ****************************************/
    public static void sendAsyncRequest(String url, ArrayList<NameValuePair> params,
            ResponseHandler<Void> handler) {

        DebugLog.i();

        // A new task is made per call because an AsyncTask instance can be executed only once.
        HttpRequestTask request = new HttpRequestTask();
        request.url = url;
        request.params = params;
        request.handler = handler;
        request.type = POST;

        // Returns at once; results arrive only through the handler.
        request.execute();
    }

    /****************************************
     * Cookie用のStringTypeをCookieに変換する
     * 
     * @param cookieText
     *            Cookie情報 (name=value)
     * @return Cookie
     ****************************************/
    static Cookie stringToCookie(String cookieText) {
        DebugLog.i(cookieText);

        // Splits at the first "=" only: " a=b=c" gives name "a" and value "b=c", and "flag" gives
        // name "flag" with value "". trim removes the space left after splitting on ";".
        String[] nameValue = cookieText.trim().split("=", 2);

        BasicClientCookie cookie = new BasicClientCookie(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
        cookie.setDomain(Uri.parse(GSCDefine.GSC_URL_TEMPORARY_CREDENTIAL).getHost());
        cookie.setPath("/");
        cookie.setVersion(0);
        // A null expiry makes a session cookie, and path "/" sends it with every request to that
        // host.
        cookie.setExpiryDate(null);

        return cookie;
    }

    /********************************
     * 非同期リクエスト用クラス
     ********************************/
    static class HttpRequestTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fields are set by sendAsyncRequest before execute; type defaults to GET if left unset.
         */
        String url = null;
        ArrayList<NameValuePair> params = null;
        ResponseHandler<Void> handler = null;
        int type = GET;

        @Override
        protected Void doInBackground(Void... unused) {

            DebugLog.i("url : " + url);
            DebugLog.i("params : " + params);

            HttpUriRequest httpRequest;

            // make a request
            if (type == POST) {
                httpRequest = new HttpPost(url);
                // With null params the POST goes out with no body.
                if (params != null) {
                    try {
                        ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                httpRequest = new HttpGet(url);
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();

            // set Cookie
            String webCookies = CookieManager.getInstance().getCookie(GSCDefine.GSC_GAMESERVER_HOST);

            // CookieManager returns cookies as "a=1; b=2", so each ";" piece becomes one cookie in
            // the client store.
            if (webCookies != null && webCookies.length() > 0) {
                for (String cookieText : webCookies.split(";")) {
                    Cookie formatCookie = GSCConnecter.stringToCookie(cookieText);
                    httpClient.getCookieStore().addCookie(formatCookie);
                }
            }

            boolean isException = false;

            try {
                DebugLog.i("httpClient execute");
                // The handler runs here on the worker thread and its return value is discarded.
                httpClient.execute(httpRequest, handler) ;
            } catch (ClientProtocolException e) {
                isException = true;
                DebugLog.w("httpClient ClientProtocolException");
                e.printStackTrace();
            } catch (IOException e) {
                isException = true;
                DebugLog.w("httpClient IOException");
                e.printStackTrace();
            }

            if (!isException) {
                // Cookie管理、websiteに保存
                List<Cookie> cookies = httpClient.getCookieStore().getCookies();

                // Writes back every cookie in the store, including those loaded above, as
                // name=value under GSC_GAMESERVER_HOST.
                for (int i = 0; i < cookies.size(); i++) {
                    CookieManager.getInstance().setCookie(GSCDefine.GSC_GAMESERVER_HOST, cookies
                            .get(i).getName() + "=" + cookies.get(i).getValue());
                }
                CookieSyncManager.getInstance().sync();
            } else {
                    // exception
                DebugLog.i("httpClient Exception");
                // Passing null lets the caller's callback still fire after a failed request; the
                // shown handlers turn it into a 404 error.
                try {
                    // 例外エラーの処理
                    handler.handleResponse(null);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            
            DebugLog.i("httpClient shutdown");
            // Each request owns its client, so its connections are released here after both the
            // success and the failure path.
            httpClient.getConnectionManager().shutdown();

            return null;
        }
    }
}
