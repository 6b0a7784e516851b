/*
 * Holds one parsed server reply: GSCConnecter.responseParser fills it, and each caller's
 * checkAuthenticationResponse sets isSucceed from the status code.
 */
package jp.obririx.bomberman.GameServerConnection.SupportingFiles;

import org.json.JSONObject;

/****************************************
 * GSコネクトレスポンスデータ
 ****************************************/
public class GSCResponseData {
    /* ステータスコード定義 */
    public static final int kGSCStatusCodeUndefined = -10;
    public static final int kGSCStatusCodeError     = -1;

    /**
     * Stays -10 only if responseParser never assigned a status; a parse failure sets -1.
     */
    public int code = kGSCStatusCodeUndefined;
    /**
     * Set to true only by the checkAuthenticationResponse methods.
     */
    public Boolean isSucceed = false;
    public JSONObject responseDataRoot = null;
    /**
     * Defaults to -1, so only an explicit "Err":0 in a 200 body lets callers treat a reply as
     * successful.
     */
    public int responseErr = kGSCStatusCodeError;
    public String responseSession = "";
    public String responseItem = "";
    public String responseEntry = "";
}
