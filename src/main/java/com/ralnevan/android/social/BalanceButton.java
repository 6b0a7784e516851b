/*
 * A TextView with an optional coin icon on its left, placed by top-left margins inside a
 * FrameLayout parent. A click opens the bank UI through Service. When that dialog is dismissed, it
 * asks JpBalanceManager to refresh.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.social.common.Service;

/**
 * Shows the user's coin balance; JpBalanceManager puts it on screen and keeps the number up to
 * date. It is placed at a point of the activity's content (natural size) or fills a rect there.
 * Tapping it opens the bank UI, and the balance is read again when that closes.
 */
public class BalanceButton extends TextView {

    public BalanceButton(Context context, int x, int y) {
        this(context, x, y, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BalanceButton(Context context, Rect rect) {
        // Rect (10, 20, 110, 60) becomes margins 10 and 20 with a size of 100 x 40.
        this(context, rect.left, rect.top, rect.width(), rect.height());
    }

    private BalanceButton(Context context, int x, int y, int width, int height) {
        super(context);
        // TOP|LEFT gravity makes the margins act as x and y offsets from the parent's top-left
        // corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
        setGravity(Gravity.CENTER_VERTICAL);
        // An id of 0 means there is no coin image, and the text shows alone.
        int coinDrawableId = Platform.getCoinDrawableId();
        if (coinDrawableId != 0) {
            setCompoundDrawablesWithIntrinsicBounds(coinDrawableId, 0, 0, 0);
        }
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Service.showBankUi(new Service.OnDialogComplete() {
                    public void onDismiss() {
                        // The refresh runs on every close, whether or not anything was bought.
                        JpBalanceManager.getInstance().refresh();
                    }
                });
            }
        });
    }

    public void setBalance(int balance) {
        // Shown as a plain decimal without grouping; for example 1500 shows as "1500".
        setText(String.valueOf(balance));
    }
}
