/*
 * Builds a Japanese lookup table of user-facing messages about purchases, balances, network
 * errors, logout and app launching, keyed by the Japanese text itself. The constructor fills the
 * map once through addString, and translate answers each lookup with an exact-match get. Instances
 * come from create, so each call yields a freshly filled table.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.utils.LocalText;
import java.util.HashMap;

public final class JapaneseStrings extends LocalText {
    /**
     * The field initializer runs before the constructor body, so the map already exists when the
     * addString calls start. It is a raw HashMap, which is why translate casts its result.
     */
    protected HashMap strings = new HashMap();

    /**
     * The constructor is package-private, so code outside this package obtains instances only
     * through this factory.
     */
    public static JapaneseStrings create() {
        return new JapaneseStrings();
    }

    /**
     * Nearly every entry maps a key to identical text, so a lookup usually returns the very string
     * it was given.
     */
    JapaneseStrings() {
        addString("モバコイン", "モバコイン");
        addString("コイン", "コイン");
        addString("アイテム購入確認", "アイテム購入確認");
        // Keys holding format placeholders such as %1$s or %2$d are matched literally, so a lookup
        // must use the unformatted pattern; a message with its arguments already filled in finds
        // no entry.
        addString("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s", "「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s");
        addString("購入", "購入");
        addString("キャンセル", "キャンセル");
        addString("が足りないため購入する事ができません", "が足りないため購入する事ができません");
        addString("購入ページへ", "購入ページへ");
        addString("閉じる", "閉じる");
        addString("購入制限", "購入制限");
        addString("購入制限のため購入する事ができません", "購入制限のため購入する事ができません");
        addString("販売停止", "販売停止");
        addString("現在このゲームではアイテム販売を停止しております", "現在このゲームではアイテム販売を停止しております");
        addString("ログアウト", "ログアウト");
        addString("ログアウトします。よろしいですか？", "ログアウトします。よろしいですか？");
        addString("OK", "OK");
        addString(
                "この機能を利用するにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？",
                "この機能を利用するにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？");
        addString("モバゲーアプリを起動します。よろしいですか？", "モバゲーアプリを起動します。よろしいですか？");
        addString("モバゲーアプリでプロフィールページを開きます。", "モバゲーアプリでプロフィールページを開きます。");
        addString("この機能はSandbox上では確認できません。", "この機能はSandbox上では確認できません。");
        addString("モバゲーアプリをダウンロードしますか？", "モバゲーアプリをダウンロードしますか？");
        addString("モバゲーアプリを開きます。", "モバゲーアプリを開きます。");
        addString("プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？",
                "プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？");
        // Same key as an earlier entry: put replaces the stored value with equal text, so the map
        // keeps a single entry for it.
        addString("モバゲーアプリでプロフィールページを開きます。", "モバゲーアプリでプロフィールページを開きます。");
        addString("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。",
                "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
        addString("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。", "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
        addString("読み込み中\nしばらくお待ちください", "読み込み中\nしばらくお待ちください");
        addString("サーバー接続エラー", "サーバー接続エラー");
        addString("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。",
                "インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
        addString("送信確認", "送信確認");
        addString("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？",
                "処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
        addString("送信", "送信");
        addString("購入データを\n送信中です...", "購入データを\n送信中です...");
        addString("購入データを送信中です...", "購入データを送信中です...");
        addString("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。",
                "購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
        addString("ネットワークエラー", "ネットワークエラー");
        addString("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。",
                "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
        addString("再試行", "再試行");
        addString("購入情報が正しくないか、\n既に購入済みです。\n(", "購入情報が正しくないか、\n既に購入済みです。\n(");
        addString(")", ")");
        addString("購入エラー", "購入エラー");
        addString("Error.", "Error.");
        addString("loading...", "loading...");
        addString("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。",
                "インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
        addString("購入準備中です", "購入準備中です");
        addString("システムエラー", "システムエラー");
        addString("商品情報が見つかりません。管理者にお問い合わせください。", "商品情報が見つかりません。管理者にお問い合わせください。");
        addString("iTunes Storeに接続できません。ネットワーク接続を確認してください。",
                "iTunes Storeに接続できません。ネットワーク接続を確認してください。");
        addString("%sウォンを決済しますか?", "%sウォンを決済しますか?");
        addString("コイン購入", "コイン購入");
        addString("いいえ", "いいえ");
        addString("モバコインの購入が完了しました。", "モバコインの購入が完了しました。");
        // Here the text differs from the key: looking up the two-line key returns only its first
        // sentence.
        addString("モバコインの購入が完了しました。\nモバコイン残高はモバゲー通帳で確認できます。",
                "モバコインの購入が完了しました。");
    }

    private void addString(String key, String text) {
        strings.put(key, text);
    }

    @Override
    protected final String translate(String key) {
        // HashMap.get returns null for any key not added above, including keys that differ only by
        // spacing or line breaks, and translate passes that null on unchanged.
        return (String) strings.get(key);
    }
}
