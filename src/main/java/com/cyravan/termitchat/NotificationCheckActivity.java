/*
 * Builds, entirely in code, the phone check screen: the PhoneHealth items with their state and
 * what to do, a button per item that opens its settings screen, a confirmation for settings the
 * code cannot read, and a test call notification. The list is rebuilt in onResume, so it shows
 * the state the user comes back with from the settings.
 */
package com.cyravan.termitchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class NotificationCheckActivity extends Activity {
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(56), dp(20), dp(32));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(text(getString(R.string.notification_check_shortcut), 26));
        root.addView(text("Что проверить на телефоне, чтобы звонки TermitChat доходили", 15));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        Button test = new Button(this);
        test.setText("Пробный звонок");
        test.setOnClickListener(v -> IncomingCallService.showTest(this, "notification-check"));
        root.addView(test);
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        list.removeAllViews();
        for (PhoneHealth.Item item : PhoneHealth.items(this)) {
            list.addView(text((item.needsAction() ? "⚠ " : "✓ ") + item.title, 18));
            if (!item.detail.isEmpty()) list.addView(text(item.detail, 15));
            Button open = new Button(this);
            open.setText("Открыть настройки");
            open.setOnClickListener(v -> PhoneHealth.open(this, item.id));
            list.addView(open);
            if (item.state == PhoneHealth.State.UNKNOWN) {
                Button checked = new Button(this);
                checked.setText("Проверено");
                checked.setOnClickListener(v -> {
                    PhoneHealth.markChecked(this, item.id);
                    refresh();
                });
                list.addView(checked);
            }
        }
    }

    private TextView text(String value, int size) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setPadding(0, dp(8), 0, dp(4));
        return v;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
