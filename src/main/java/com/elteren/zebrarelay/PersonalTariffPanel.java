/*
 * SIMULATOR_SETTINGS: the user's own tariffs (name and daily price). Lists them with edit and
 * delete buttons above a form that adds a new tariff or saves the one being edited, checked by
 * PersonalTariffs and stored through PersonalTariffStore.
 */
package com.elteren.zebrarelay;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.zebrarelay.billing.BillingDisplay;
import com.elteren.zebrarelay.billing.PersonalTariffs;

final class PersonalTariffPanel extends LinearLayout {
    private PersonalTariffs shown;
    private String editing;

    PersonalTariffPanel(MainActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        render();
    }

    /**
     * False once the stored tariffs changed, or belong to another account, since this was built.
     */
    boolean isCurrent() {
        try {
            PersonalTariffs stored = PersonalTariffStore.open(getContext()).load();
            return shown != null && stored.owner.equals(shown.owner) && stored.revision == shown.revision;
        } catch (Exception error) {
            return shown == null;
        }
    }

    private void render() {
        removeAllViews();
        try {
            shown = PersonalTariffStore.open(getContext()).load();
        } catch (Exception error) {
            shown = null;
            addView(text("No se pudieron cargar las tarifas personalizadas.", false));
            return;
        }
        if (shown.entries.isEmpty()) addView(text("Todavía no hay tarifas personalizadas.", false));
        for (PersonalTariffs.Entry entry : shown.entries) {
            LinearLayout card = new LinearLayout(getContext());
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(12), dp(6), dp(6), dp(6));
            card.setBackground(NativeStyle.surface(getContext(), false));
            card.addView(text(entry.name + " — " + BillingDisplay.spanishMoney(entry.price), true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            card.addView(button("EDITAR", () -> { editing = entry.id; render(); }));
            card.addView(button("BORRAR", () -> store(shown.delete(entry.id, System.currentTimeMillis()))));
            addView(card, params());
        }
        PersonalTariffs.Entry current = editing == null ? null : shown.find(editing);
        addView(text(current == null ? "NUEVA TARIFA" : "EDITAR TARIFA", true), params());
        EditText name = field("NOMBRE", current == null ? "" : current.name, InputType.TYPE_CLASS_TEXT);
        EditText price = field("IMPORTE DIARIO (€)", current == null ? "" : current.price.toPlainString(),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView error = text("", false);
        error.setTextColor(Color.rgb(198, 40, 40));
        addView(error, params());
        Button save = button("GUARDAR", () -> {
            try {
                PersonalTariffs changed = shown.save(current == null ? null : current.id, name.getText().toString(),
                        price.getText().toString(), System.currentTimeMillis());
                editing = null;
                store(changed);
            } catch (IllegalArgumentException invalid) {
                error.setText(invalid.getMessage());
            }
        });
        addView(save, params());
    }

    private void store(PersonalTariffs tariffs) {
        try {
            PersonalTariffStore.open(getContext()).save(tariffs);
        } catch (Exception error) {
            android.widget.Toast.makeText(getContext(), "No se pudo guardar la tarifa.", android.widget.Toast.LENGTH_LONG).show();
        }
        render();
    }

    private EditText field(String label, String value, int inputType) {
        addView(text(label, true), params());
        EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setSaveEnabled(false);
        field.setText(value);
        field.setTextColor(Color.BLACK);
        field.setHint(label);
        field.setPadding(dp(12), 0, dp(12), 0);
        field.setBackground(NativeStyle.surface(getContext(), true));
        LayoutParams params = params();
        params.height = dp(48);
        addView(field, params);
        return field;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(13);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.BLACK);
        NativeStyle.flat(button);
        button.setBackground(NativeStyle.surface(getContext(), true));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(String value, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(Color.BLACK);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private LayoutParams params() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
