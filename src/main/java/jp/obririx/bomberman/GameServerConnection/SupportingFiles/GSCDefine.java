/*
 * Holds the server URLs and the form and JSON keys shared by the request builders and
 * responseParser. Host and scheme come from system properties read once at class load, so any
 * override must be set before a GSC class first touches these constants. All four operation URLs
 * point at the same script, and the Req value sent with each request selects the operation.
 */
package jp.obririx.bomberman.GameServerConnection.SupportingFiles;

/****************************************
 * 定義クラス
 ****************************************/
public class GSCDefine {

    // ASLサーバー URL
    public final static String GSC_GAMESERVER_HOST = System.getProperty("bomberman.gameserver.host", "gameserver.example/api");
    /**
     * GSC_GAMESERVER_HOST may include a path segment, as the default "gameserver.example/api"
     * does; the URLs append "/bmx/areq.php" after it, and the same value is the CookieManager key.
     */
    public final static String GSC_GAMESERVER_SCHEME = System.getProperty("bomberman.gameserver.scheme", "https");

    // Temporary Credential取得用URL
    public final static String GSC_URL_TEMPORARY_CREDENTIAL = GSC_GAMESERVER_SCHEME + "://" + GSC_GAMESERVER_HOST + "/bmx/areq.php";

    // Token Credential取得用URL
    public final static String GSC_URL_TOKEN_CREDENTIAL     = GSC_GAMESERVER_SCHEME + "://" + GSC_GAMESERVER_HOST + "/bmx/areq.php";

    // Start TransactionのURL
    public final static String GSC_URL_START_TRANSACTION    = GSC_GAMESERVER_SCHEME + "://" + GSC_GAMESERVER_HOST + "/bmx/areq.php";

    // Create TransactionのURL
    public final static String GSC_URL_CREATE_TRANSACTION   = GSC_GAMESERVER_SCHEME + "://" + GSC_GAMESERVER_HOST + "/bmx/areq.php";

    // POSTパラメータキー
    public final static String GSC_POST_KEY_REQ             = "Req";

    // 認証パラメータキー
    public final static String GSC_PARSE_KEY_SESSION        = "s";
    /**
     * Read from the 800 reply and handed to RequestTemporaryCredentialCallback.successCB.
     */
    public final static String GSC_PARSE_KEY_OAUTH_TOKEN    = "oauth_token";

    // URLパラメータキー
    public final static String GSC_URL_PARAMS_VERIFIER      = "oauth_verifier";

    // リクエスト用定義キー
    // PEOPLE
    public final static String GSC_OPEN_ID                  = "open_id";
    public final static String GSC_PARAMS_USER_FIELDS       = "fields";
    public final static String GSC_PARSE_KEY_PEOPLE_USER_DATA = "userData";

    // BANK
    public final static String GSC_PARSE_KEY_ERROR          = "Err";
    /**
     * responseParser copies Item and Entry as raw strings without parsing them further.
     */
    public final static String GSC_PARSE_KEY_ITEM           = "Item";
    public final static String GSC_PARSE_KEY_ENTRY          = "Entry";

    /**
     * Read from the 810 reply as the new transaction id; GSC_PARAMS_ITEM_ID uses the same "id"
     * name for the request.
     */
    public final static String GSC_PARSE_KEY_BANK_TRANSACTION_ID          = "id";
    public final static String GSC_PARSE_KEY_BANK_TRANSACTION_STATE       = "state";
    public final static String GSC_PARSE_KEY_BANK_TRANSACTION_COMMENT     = "comment";
    public final static String GSC_PARSE_KEY_BANK_TRANSACTION_RESPONSE    = "response";
    /**
     * Carries the transaction id in the 811 request.
     */
    public final static String GSC_PARAMS_TRANSACTION_ID    = "tran_id";
    public final static String GSC_PARAMS_ITEM_ID           = "id";
}
