/*
 * Grid of square buttons, three to a row. The home grid opens each home job that HomeInfoPanel
 * describes, with its icons; the admin grid opens the administration sections. Each button runs
 * the callback it was given or opens its section through MainActivity.showSection.
 */
package com.elteren.zebrarelay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class AdminButtonGrid extends LinearLayout {
    private final MainActivity activity;
    private LinearLayout row;

    AdminButtonGrid(MainActivity activity, ScrollView pageScroll, View header, Runnable openDeca,
                    Runnable openAssistant, Runnable toggleVisualAdjustments, boolean home) {
        this(activity);
        add("DeCA", R.drawable.ic_home_deca, openDeca);
        add("DIRECTRICES", R.drawable.ic_menu_directives, () -> activity.showSection("DIRECTRICES"));
        add("ASISTENTE", R.drawable.ic_home_robot, openAssistant);
        add("DeCA TEST", R.drawable.ic_first_deca, () -> activity.startService(new Intent(activity, FirstDcaService.class)));
        add("DeCA LOGS", R.drawable.ic_admin_logs_solid, () -> activity.showSection("DeCA LOGS"));
        Button web = add(webLabel(), R.drawable.ic_home_web_mod, null);
        web.setOnClickListener(view -> { toggleVisualAdjustments.run(); web.setText(webLabel()); });
        add("NOTICIAS", R.drawable.ic_menu_news, () -> activity.showSection("NOTICIAS"));
        add("BUZÓN", R.drawable.ic_admin_mailbox_solid, () -> activity.showSection("BUZÓN"));
        add("SIMULADOR", R.drawable.ic_home_simulator, () -> activity.showSection("SIMULADOR"));
    }

    AdminButtonGrid(MainActivity activity, ScrollView pageScroll, View header, Runnable openNotifications,
                    Runnable openNews, Runnable openUsers) {
        this(activity);
        add("NOTIFICACIONES", R.drawable.ic_menu_news, openNotifications);
        add("NOTICIAS", R.drawable.ic_menu_news, openNews);
        add("USUARIOS", R.drawable.ic_profile, openUsers);
        add("ACCESO", R.drawable.ic_lock, () -> activity.showSection("ACCESO"));
        add("SIMULADOR", R.drawable.ic_home_simulator, () -> activity.showSection("ADMIN_SIMULATOR"));
        add("URL DeCA", R.drawable.ic_menu_web, () -> activity.showSection("ADMIN_DECA_URL"));
        add("TARIFARIOS", R.drawable.ic_menu_tools, () -> activity.showSection("ADMIN_TARIFARIOS"));
        add("DeCA LOGS", R.drawable.ic_admin_logs_solid, () -> activity.showSection("ADMIN_DECA_LOGS"));
        add("BUZÓN", R.drawable.ic_admin_mailbox_solid, () -> activity.showSection("ADMIN_BUZON"));
    }

    private AdminButtonGrid(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    private String webLabel() {
        return "WEB MOD " + (DcaDisplaySettings.areVisualAdjustmentsEnabled(activity) ? "ON" : "OFF");
    }

    private Button add(String label, int icon, Runnable action) {
        if (row == null || row.getChildCount() == 3) {
            row = new LinearLayout(activity);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(12);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.BLACK);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        NativeStyle.flat(button);
        button.setBackground(NativeStyle.surface(activity, true));
        if (action != null) button.setOnClickListener(view -> action.run());
        int margin = Math.round(4 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(0, Math.round(96 * getResources().getDisplayMetrics().density), 1);
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
        return button;
    }
}
