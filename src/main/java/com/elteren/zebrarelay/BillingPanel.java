/*
 * Builds the billing simulator screen as one vertical panel whose widgets are all regenerated from
 * a BillingDraft held by BillingSessionStore. build() lays out the mode buttons, the tariff
 * selector with its popup, the row editors drawn by renderFields() and the action tiles. Every
 * edit goes straight into the draft and hides any stale result through invalidateResult().
 * Calculating asks the draft for a result, which renderResult() then draws. Each handler first
 * calls allowed(), which empties the panel once the draft is no longer the current session, so no
 * change reaches an outdated draft.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.zebrarelay.billing.BillingConfig;
import com.elteren.zebrarelay.billing.BillingDisplay;
import com.elteren.zebrarelay.billing.BillingDraft;
import com.elteren.zebrarelay.billing.BillingField;
import com.elteren.zebrarelay.billing.BillingResult;
import com.elteren.zebrarelay.billing.PersonalTariffs;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

final class BillingPanel extends LinearLayout {
    /**
     * Working draft that every widget reads from and writes to. It is reassigned only in the
     * constructor and in reset(), and build() must run afterwards so the widgets and their lambdas
     * point at the new object.
     */
    private BillingDraft draft;
    /**
     * Maps a row id to the field that should take focus after that row is added. renderFields()
     * refills it on every call, so entries never outlive the views they point to.
     */
    private final Map<String, EditText> valueInputs = new HashMap<>();
    private LinearLayout fields;
    private LinearLayout output;
    private TextView error;
    /**
     * Daily amount note of the fuel row, or null when no fuel row is shown; updateFuelNote()
     * rewrites it while typing, without a full re-render.
     */
    private TextView fuelNote;

    /**
     * Wraps the activity in the access theme, so getContext() returns the wrapper and the activity
     * is its base context. View state saving is turned off because the content is rebuilt from the
     * session store rather than from restored widgets.
     */
    BillingPanel(Activity activity) {
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        setOrientation(VERTICAL);
        setSaveEnabled(false);
        setSaveFromParentEnabled(false);
        draft = BillingSessionStore.get(getContext());
        build();
    }

    boolean isCurrent() {
        return BillingSessionStore.isCurrent(getContext(), draft);
    }

    /**
     * The store lookup can change the draft's configuration. Comparing the revision before and
     * after means the full rebuild, which discards every open widget, happens only when the
     * configuration really changed.
     */
    void refreshConfiguration() {
        long before = draft.config.revision;
        BillingSessionStore.get(getContext());
        if (draft.config.revision != before) build();
    }

    /**
     * Guard called at the start of every handler. If the draft is no longer the current session,
     * it disables and empties the panel, shows a notice and returns false so the caller stops.
     */
    private boolean allowed() {
        if (isCurrent()) return true;
        setEnabled(false);
        removeAllViews();
        Toast.makeText(getContext(), "Accede con una cuenta validada para continuar.", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void build() {
        removeAllViews();
        PersonalTariffs personal = null;
        // If the personal tariffs cannot be loaded, a selected personal tariff is dropped from the
        // draft so it does not point at an entry the list cannot show; official tariffs still
        // work.
        try {
            personal = PersonalTariffStore.open(getContext()).load();
            draft.reconcile(personal);
        } catch (Exception error) {
            if (draft.personal() != null) draft.selectTariff(null);
            addView(text("No se pueden abrir MIS TARIFAS. Sus datos se conservan; las tarifas oficiales siguen disponibles.", 12, false), space());
        }
        // Effectively final copy so the item click lambda can use it; it is null when loading
        // failed.
        PersonalTariffs tariffs = personal;

        LinearLayout modes = horizontal();
        Button autonomous = button("AUTÓNOMO");
        Button company = button("EMPRESA");
        GradientDrawable selectedMode = NativeStyle.surface(getContext(), true);
        selectedMode.setColor(Color.BLACK);
        autonomous.setBackground(selectedMode);
        autonomous.setTextColor(Color.WHITE);
        autonomous.setSelected(true);
        // The company mode is shown but disabled and dimmed, so only the autonomous mode can be
        // active.
        company.setEnabled(false);
        company.setAlpha(.45f);
        company.setContentDescription("EMPRESA, todavía no disponible");
        pair(modes, autonomous, company);
        addView(modes, space());

        addView(text("TARIFA DIARIA", 12, true), space());
        // Keys starting with "#" mark section headers in the tariff list.
        List<String> keys = new ArrayList<>();
        // keys and labels are parallel lists, with index i of one describing index i of the other.
        // Index 0 is a null key for the placeholder; then come the official tariffs, the custom
        // price entry "OTHER" and the personal tariffs, each under a "#" header key.
        keys.add(null);
        keys.add("#official");
        keys.addAll(draft.config.tariffs.keySet());
        List<String> labels = new ArrayList<>();
        labels.add("Seleccionar");
        labels.add("TARIFAS OFICIALES");
        for (String name : draft.config.tariffs.keySet()) labels.add(draft.config.tariffNames.get(name) + " — " + BillingDisplay.spanishMoney(draft.config.tariffs.get(name)));
        keys.add("#other");
        labels.add("TARIFA PERSONALIZADA");
        keys.add("OTHER");
        labels.add("Tarifa personalizada");
        keys.add("#personal");
        labels.add("MIS TARIFAS");
        if (tariffs != null) for (PersonalTariffs.Entry entry : tariffs.entries) {
            // Personal keys carry the "personal:" prefix before the entry id; the click handler
            // strips those nine characters to look the entry up.
            keys.add("personal:" + entry.id);
            labels.add(entry.name + " — " + BillingDisplay.spanishMoney(entry.price));
        }
        // indexOf gives -1 for a key missing from the list, such as a personal tariff that no
        // longer exists, and Math.max turns that into 0, so the placeholder is shown. A null key
        // also maps to 0 and is drawn grey.
        TextView selector = text(labels.get(Math.max(0, keys.indexOf(draft.selectedKey()))), 15, false);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        selector.setPadding(dp(12), 0, dp(8), 0);
        selector.setMaxLines(2);
        selector.setAutoSizeTextTypeUniformWithConfiguration(12, 15, 1, 2);
        selector.setTextColor(draft.selectedKey() == null ? Color.GRAY : Color.BLACK);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reused, parent);
                view.setTextSize(15);
                view.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
                view.setSingleLine(false);
                view.setMaxLines(2);
                view.setAutoSizeTextTypeUniformWithConfiguration(12, 15, 1, 2);
                view.setPadding(dp(12), 0, dp(8), 0);
                view.setGravity(Gravity.CENTER_VERTICAL);
                return view;
            }
            // The placeholder and every "#" header cannot be picked.
            @Override public boolean isEnabled(int position) {
                return position != 0 && !keys.get(position).startsWith("#");
            }
            @Override public boolean areAllItemsEnabled() {
                return false;
            }
            // Builds a fresh row on each call. Position 0 gets zero height, so the placeholder
            // never shows in the list. Header rows use smaller bold grey text on the page colour,
            // with 6dp padding and a 26dp minimum height, against 8dp and 35dp for tariff rows.
            @Override public View getDropDownView(int position, View reused, ViewGroup parent) {
                TextView view = new TextView(getContext());
                view.setText(position == 0 ? "" : labels.get(position));
                view.setTextSize(15);
                view.setTextColor(Color.BLACK);
                boolean section = position > 0 && keys.get(position).startsWith("#");
                if (section) {
                    view.setTextSize(11);
                    view.setTypeface(null, Typeface.BOLD);
                    view.setTextColor(Color.DKGRAY);
                    view.setBackgroundColor(NativeStyle.PAGE);
                }
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setPadding(dp(12), position == 0 ? 0 : dp(section ? 6 : 8), dp(12), position == 0 ? 0 : dp(section ? 6 : 8));
                view.setMinHeight(position == 0 ? 0 : dp(section ? 26 : 35));
                view.setLayoutParams(new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, position == 0 ? 0 : android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                return view;
            }
        };
        FrameLayout selectorFrame = new FrameLayout(getContext());
        GradientDrawable selectorBackground = NativeStyle.surface(getContext(), true);
        selectorBackground.setColor(Color.WHITE);
        selectorFrame.setBackground(selectorBackground);
        FrameLayout.LayoutParams selectorText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        selectorText.rightMargin = dp(32);
        selectorFrame.addView(selector, selectorText);
        TextView arrow = text("", 12, false);
        NativeStyle.dropdownArrow(arrow);
        arrow.setGravity(Gravity.CENTER_VERTICAL);
        arrow.setPadding(0, 0, dp(10), 0);
        selectorFrame.addView(arrow, new FrameLayout.LayoutParams(dp(32), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        arrow.setContentDescription("Seleccionar tarifa diaria");
        // The arrow is a separate view over the selector's right margin, so tapping it forwards
        // the click to the selector.
        arrow.setOnClickListener(ignored -> selector.performClick());

        LinearLayout tariffRow = horizontal();
        tariffRow.addView(selectorFrame, new LayoutParams(0, dp(48), 1));
        ImageButton advanced = new ImageButton(getContext());
        advanced.setImageResource(R.drawable.ic_personal_tariffs);
        advanced.setPadding(dp(11), dp(11), dp(11), dp(11));
        advanced.setScaleType(ImageView.ScaleType.FIT_CENTER);
        NativeStyle.flat(advanced);
        GradientDrawable advancedBackground = NativeStyle.surface(getContext(), true);
        advancedBackground.setColor(Color.WHITE);
        advanced.setBackground(advancedBackground);
        advanced.setContentDescription("Mis tarifas");
        LayoutParams advancedParams = new LayoutParams(dp(48), dp(48));
        advancedParams.leftMargin = dp(8);
        tariffRow.addView(advanced, advancedParams);
        addView(tariffRow);
        // Opens the personal tariffs section through the hosting activity, reached as the base
        // context of the theme wrapper built in the constructor.
        advanced.setOnClickListener(ignored -> {
            if (!allowed()) return;
            hideKeyboard();
            ((MainActivity) ((ContextThemeWrapper) getContext()).getBaseContext()).showSection("SIMULATOR_SETTINGS");
        });

        LinearLayout amountTab = vertical();
        // The manual price field exists for every tariff but is visible only while "OTHER" is
        // selected. Its EditText is child 1 of amountTab, after the label, and the item click
        // handler relies on that.
        input(amountTab, "PRECIO DIARIO (\u20ac)", draft.manualPrice(), true, value -> { draft.setManualPrice(value); invalidateResult(); });
        amountTab.setVisibility("OTHER".equals(draft.tariffId()) ? VISIBLE : GONE);
        addView(amountTab, space());

        selector.setOnClickListener(ignored -> {
            if (!allowed()) return;
            ListPopupWindow popup = new ListPopupWindow(getContext());
            popup.setAnchorView(selectorFrame);
            popup.setModal(true);
            popup.setWidth(selectorFrame.getWidth());
            popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            Rect visible = new Rect();
            selectorFrame.getWindowVisibleDisplayFrame(visible);
            int[] anchor = new int[2];
            selectorFrame.getLocationOnScreen(anchor);
            // Example at density 2 with a visible frame from 0 to 1800, the anchor at y 600 and 96
            // px high: below is 1800-600-96-16=1088 and above is 600-0-16=584, so available is
            // min(640, max(112, 1088)) = 640.
            int spaceBelow = visible.bottom - anchor[1] - selectorFrame.getHeight() - dp(8);
            int spaceAbove = anchor[1] - visible.top - dp(8);
            int available = Math.min(dp(320), Math.max(dp(56), Math.max(spaceBelow, spaceAbove)));
            // Fit the popup to its rows, capped by the free space around the anchor.
            int measuredHeight = 0;
            FrameLayout measureParent = new FrameLayout(getContext());
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(1, selectorFrame.getWidth()), View.MeasureSpec.EXACTLY);
            // Starts at 1 because the popup leaves out the placeholder. The sum stops once it
            // reaches the cap, since a longer list simply scrolls.
            for (int index = 1; index < labels.size(); index++) {
                View measured = adapter.getDropDownView(index, null, measureParent);
                measured.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredHeight += measured.getMeasuredHeight();
                if (measuredHeight >= available) break;
            }
            // A short list gets exactly the height of its rows; a long one gets the capped space.
            popup.setHeight(Math.min(available, measuredHeight));
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Shifts every position by one over the selector adapter, so popup position 0 is the
            // first header. It reuses that adapter's enabled rules and drop-down rows.
            popup.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return labels.size() - 1; }
                @Override public Object getItem(int position) { return labels.get(position + 1); }
                @Override public long getItemId(int position) { return position + 1L; }
                @Override public boolean isEnabled(int position) { return adapter.isEnabled(position + 1); }
                @Override public boolean areAllItemsEnabled() { return false; }
                @Override public View getView(int position, View reused, ViewGroup parent) {
                    return adapter.getDropDownView(position + 1, reused, parent);
                }
            });
            popup.setOnItemClickListener((unusedParent, unusedView, position, unusedId) -> {
                int absolute = position + 1;
                if (!allowed()) return;
                String key = keys.get(absolute);
                // Headers are ignored here as well as disabled in the adapter.
                if (key != null && key.startsWith("#")) return;
                // Picking the current key again only re-renders. A different key changes the
                // draft, reloads the manual price field from the draft and hides the old result;
                // setting that text also fires the field's watcher, which writes the same value
                // back.
                if (!Objects.equals(key, draft.selectedKey())) {
                    // Example: "personal:42" becomes id "42". tariffs is non-null here, because
                    // personal keys are only added when loading succeeded.
                    if (key != null && key.startsWith("personal:")) draft.selectPersonal(tariffs.find(key.substring(9)));
                    else draft.selectTariff(key);
                    ((EditText) amountTab.getChildAt(1)).setText(draft.manualPrice());
                    invalidateResult();
                }
                amountTab.setVisibility("OTHER".equals(key) ? VISIBLE : GONE);
                selector.setText(labels.get(absolute));
                selector.setTextColor(Color.BLACK);
                // Rows are redrawn after every pick, so their notes, which read values from the
                // draft, match the new selection.
                renderFields();
                popup.dismiss();
            });
            popup.show();
            // The list view exists only after show(), so its padding, dividers and scrolling are
            // set afterwards.
            popup.getListView().setPadding(0, 0, 0, 0);
            popup.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
            popup.getListView().setDividerHeight(0);
            popup.getListView().setVerticalScrollBarEnabled(true);
            popup.getListView().setSmoothScrollbarEnabled(false);
        });

        fields = vertical();
        addView(fields, space());
        renderFields();

        LinearLayout tabs = horizontal();
        addView(tabs, space());
        LinearLayout add = actionTile("AÑADIR", R.drawable.ic_simulator_add);
        LinearLayout calculate = actionTile("CALCULAR", R.drawable.ic_home_simulator);
        LinearLayout delete = actionTile("BORRAR", R.drawable.ic_simulator_trash);
        LinearLayout[] actions = {add, calculate, delete};
        // The three tiles share the row width equally, with 8dp gaps after the first.
        for (int index = 0; index < actions.length; index++) {
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) params.leftMargin = dp(8);
            tabs.addView(actions[index], params);
        }
        add.setOnClickListener(ignored -> { if (allowed()) chooseField(); });
        error = text("", 13, false);
        error.setTextColor(Color.rgb(150, 25, 25));
        error.setVisibility(GONE);
        addView(error, space());
        output = card();
        output.setClipToPadding(false);
        output.setVisibility(GONE);
        addView(output, space());
        // The old result and error are hidden before calculating, so a failure never leaves a
        // stale result on screen. The draft reports invalid input by throwing
        // IllegalArgumentException, and its message is shown and announced.
        calculate.setOnClickListener(ignored -> {
            if (!allowed()) return;
            hideKeyboard();
            invalidateResult();
            try {
                draft.calculate();
                renderResult();
            } catch (IllegalArgumentException invalid) {
                error.setText(invalid.getMessage());
                error.setVisibility(VISIBLE);
                error.announceForAccessibility(invalid.getMessage());
            }
        });
        delete.setOnClickListener(ignored -> {
            if (!allowed()) return;
            // A draft without changes is reset at once. Otherwise the reset waits for confirmation
            // and checks allowed() again, because the session can change while the dialog is open.
            if (!draft.isDirty()) { reset(); return; }
            new AlertDialog.Builder(getContext()).setTitle("BORRAR SIMULACIÓN").setMessage("¿Deseas borrar la simulación actual?").setNegativeButton("CANCELAR", null).setPositiveButton("BORRAR", (unused, which) -> { if (allowed()) reset(); }).show();
        });

        // Shows a result already stored in the draft, if any. The configuration notice then reuses
        // the error line and stays until the next edit hides it.
        renderResult();
        if (!draft.configurationNotice().isEmpty()) {
            error.setText(draft.configurationNotice());
            error.setVisibility(VISIBLE);
        }
    }

    /**
     * Replaces the draft with a fresh one from the store and rebuilds every widget from it.
     */
    private void reset() {
        hideKeyboard();
        draft = BillingSessionStore.reset(getContext());
        build();
    }

    /**
     * Returns a focusable, clickable tile with a 38dp icon above a one-line label that shrinks
     * from 12 to 9 sp; callers attach the click handler.
     */
    private LinearLayout actionTile(String title, int icon) {
        // Square tile: height follows the measured width.
        LinearLayout tile = new LinearLayout(getContext()) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.EXACTLY));
            }
        };
        tile.setOrientation(VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(4), dp(8), dp(4), dp(8));
        GradientDrawable background = NativeStyle.surface(getContext(), true);
        background.setColor(Color.WHITE);
        tile.setBackground(background);
        ImageView image = new ImageView(getContext());
        image.setImageResource(icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(image, new LayoutParams(dp(38), dp(38)));
        TextView label = text(title, 12, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(22));
        params.topMargin = dp(4);
        tile.addView(label, params);
        tile.setContentDescription(title);
        tile.setFocusable(true);
        tile.setClickable(true);
        return tile;
    }

    /**
     * Runs after every edit, because the shown result no longer matches the draft: the result and
     * any error are hidden, and the fuel note is recomputed. Both views are still null during the
     * first renderFields() inside build(), hence the checks.
     */
    private void invalidateResult() {
        if (output != null) output.setVisibility(GONE);
        if (error != null) error.setVisibility(GONE);
        updateFuelNote();
    }

    /**
     * Only the first fuel row is used. When the draft gives no daily amount for the entered
     * percentage, the note is hidden rather than left empty.
     */
    private void updateFuelNote() {
        if (fuelNote == null) return;
        for (BillingDraft.Row row : draft.rows()) if (row.kind == BillingField.Kind.FUEL) {
            BigDecimal daily = draft.fuelDaily(row.value());
            fuelNote.setText(daily == null ? "" : money(daily) + " / día");
            fuelNote.setVisibility(daily == null ? GONE : VISIBLE);
            break;
        }
    }

    /**
     * Discards and recreates every row card from draft.rows(). valueInputs and fuelNote are reset
     * first, so they hold only views from this pass.
     */
    private void renderFields() {
        fields.removeAllViews();
        valueInputs.clear();
        fuelNote = null;
        if (draft.rows().isEmpty()) {
            TextView empty = text("Añade los conceptos que quieras incluir en tu simulación.", 13, false);
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(Color.DKGRAY);
            empty.setPadding(dp(12), dp(14), dp(12), dp(14));
            fields.addView(empty);
        }
        for (int position = 0; position < draft.rows().size(); position++) {
            BillingDraft.Row row = draft.rows().get(position);
            LinearLayout box = card();
            LinearLayout head = horizontal();
            TextView name = text(BillingDisplay.concept(row.name()), 13, true);
            // The fuel title sits beside a 36dp info button. Whenever the label resizes, the
            // title's maximum width is cut by that 36dp, so a long name wraps instead of pushing
            // the button out.
            if (row.kind == BillingField.Kind.FUEL) {
                LinearLayout label = new LinearLayout(getContext()) {
                    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                        super.onSizeChanged(width, height, oldWidth, oldHeight);
                        name.setMaxWidth(Math.max(0, width - dp(36)));
                    }
                };
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                TextView info = text("ⓘ", 21, true);
                info.setGravity(Gravity.CENTER);
                info.setIncludeFontPadding(false);
                info.setContentDescription("Referencias mensuales de combustible");
                label.addView(info, new LayoutParams(dp(36), dp(36)));
                head.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                info.setOnClickListener(ignored -> { if (allowed()) fuelReferences(row); });
            } else {
                head.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            Button up = small("▲", "Subir " + row.name());
            Button down = small("▼", "Bajar " + row.name());
            Button remove = small("×", "Eliminar " + row.name());
            // The first row cannot move up and the last cannot move down; disabled controls are
            // dimmed to 30%.
            up.setEnabled(position > 0);
            down.setEnabled(position < draft.rows().size() - 1);
            TextView sizer = text("", 11, true);
            sizer.setIncludeFontPadding(false);
            // The control side equals the height of an 11sp bold line plus 8dp, so the order
            // buttons scale with the font size.
            int size = (int) Math.ceil(sizer.getPaint().descent() - sizer.getPaint().ascent()) + dp(8);
            Button[] controls = {up, down, remove};
            for (Button control : controls) {
                LayoutParams controlParams = new LayoutParams(size, size);
                controlParams.leftMargin = dp(5);
                head.addView(control, controlParams);
                if (!control.isEnabled()) control.setAlpha(.3f);
            }
            // Captures the index for the move lambdas. Every move or removal re-renders all rows,
            // which rebuilds these listeners with fresh positions.
            final int actualPosition = position;
            up.setOnClickListener(ignored -> { if (allowed()) { draft.move(row.id, actualPosition - 1); invalidateResult(); renderFields(); } });
            down.setOnClickListener(ignored -> { if (allowed()) { draft.move(row.id, actualPosition + 1); invalidateResult(); renderFields(); } });
            remove.setOnClickListener(ignored -> { if (allowed()) { draft.remove(row.id); invalidateResult(); renderFields(); } });
            box.addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (row.kind == BillingField.Kind.CONCEPT) {
                LinearLayout grid = horizontal();
                LinearLayout quantityTab = vertical();
                LinearLayout priceTab = vertical();
                // Each callback sends the edited column and takes the other column from row, so
                // editing one field passes the other unchanged.
                EditText quantity = input(quantityTab, "CANTIDAD", row.quantity(), false, value -> { draft.edit(row.id, row.name(), value, row.value()); invalidateResult(); });
                EditText price = input(priceTab, "PRECIO (€)", row.value(), true, value -> { draft.edit(row.id, row.name(), row.quantity(), value); invalidateResult(); });
                // Catalogue concepts have a catalogId, and their quantity gets focus after adding.
                // Concepts without one focus the price first, and Next or Enter on the price moves
                // to the quantity with its text selected.
                boolean editablePrice = row.catalogId == null;
                valueInputs.put(row.id, editablePrice ? price : quantity);
                if (editablePrice) {
                    price.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    price.setNextFocusForwardId(quantity.getId());
                    price.setNextFocusDownId(quantity.getId());
                    price.setOnEditorActionListener((view, action, event) -> {
                        boolean next = action == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                        if (!next) return false;
                        quantity.requestFocus();
                        quantity.selectAll();
                        return true;
                    });
                }
                pair(grid, priceTab, quantityTab);
                box.addView(grid, space());
            } else if (row.kind == BillingField.Kind.FUEL) {
                // The fuel row's field holds a percentage. Its note starts empty and is filled at
                // once by updateFuelNote().
                valueInputs.put(row.id, input(box, "PORCENTAJE (%)", row.value(), true, value -> { draft.edit(row.id, row.name(), row.quantity(), value); invalidateResult(); }));
                fuelNote = text("", 11, false);
                fuelNote.setGravity(Gravity.END);
                fuelNote.setTextColor(Color.DKGRAY);
                box.addView(fuelNote, space());
                updateFuelNote();
            } else {
                valueInputs.put(row.id, input(box, "CANTIDAD", row.quantity(), false, value -> { draft.edit(row.id, row.name(), value, row.value()); invalidateResult(); }));
                String note = null;
                // Morning and afternoon rows show their share of the daily tariff, midday shows
                // the configured price per link, and other kinds show no note.
                if (row.kind == BillingField.Kind.MORNING) note = number(draft.morningPercent()) + " % de la tarifa diaria";
                if (row.kind == BillingField.Kind.AFTERNOON) note = number(draft.afternoonPercent()) + " % de la tarifa diaria";
                if (row.kind == BillingField.Kind.MIDDAY) note = money(draft.config.middayPrice) + " / enlace";
                if (note != null) { TextView tip = text(note, 11, false); tip.setGravity(Gravity.END); tip.setTextColor(Color.DKGRAY); box.addView(tip, space()); }
            }
            fields.addView(box, space());
        }
    }

    /**
     * Offers each main kind not yet in the draft, then every catalogue concept, then
     * "PERSONALIZADO"; CONCEPT itself is never offered as a main kind. names and actions stay
     * parallel, so the last index equals actions.size() and opens the custom dialog instead of
     * running an action.
     */
    private void chooseField() {
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (BillingField.Kind kind : BillingField.Kind.values()) if (kind != BillingField.Kind.CONCEPT && !draft.contains(kind)) {
            names.add(BillingDisplay.concept(BillingField.initial(kind).name));
            actions.add(() -> draft.addMain(kind));
        }
        for (BillingConfig.Concept concept : draft.config.concepts) {
            names.add(BillingDisplay.concept(concept.name));
            actions.add(() -> draft.addConcept(concept.category, concept.name, concept.price, concept.id));
        }
        names.add("PERSONALIZADO");
        new AlertDialog.Builder(getContext())
                .setCustomTitle(BillingDialogStyle.heading(getContext(), "AÑADIR CAMPO", "Elige un concepto para tu simulación.", R.drawable.ic_simulator_add))
                .setItems(names.toArray(new String[0]), (unused, which) -> {
                    if (!allowed()) return;
                    if (which == actions.size()) {
                        // Posted, so the custom dialog opens after the list dialog's click
                        // handling has returned.
                        post(this::customConcept);
                    } else {
                        actions.get(which).run();
                        afterAdd();
                    }
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    /**
     * Takes the row just added to be the last one in the draft and focuses its registered field.
     * focusInput ignores null when no field was registered.
     */
    private void afterAdd() {
        invalidateResult();
        renderFields();
        focusInput(valueInputs.get(draft.rows().get(draft.rows().size() - 1).id));
    }

    private void customConcept() {
        if (!allowed()) return;
        LinearLayout box = vertical();
        box.setPadding(dp(20), dp(6), dp(20), dp(6));
        EditText name = new EditText(getContext());
        name.setSingleLine(true);
        name.setHint("Nombre del concepto");
        styleInput(name, "Nombre del concepto personalizado");
        name.setFilters(new InputFilter[]{new InputFilter.AllCaps(Locale.ROOT)});
        box.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("PERSONALIZADO").setView(box)
                .setNegativeButton("CANCELAR", (unused, which) -> hideInput(name))
                .setPositiveButton("ACEPTAR", null).create();
        // The positive button gets its listener only after show(). As a result, an empty name
        // shows an error and keeps the dialog open, where a builder listener would close it on any
        // tap.
        dialog.setOnShowListener(ignored -> {
            Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            accept.setOnClickListener(inner -> {
                if (!allowed()) { dialog.dismiss(); return; }
                String title = name.getText().toString().trim();
                if (title.isEmpty()) {
                    name.setError("Introduce un nombre.");
                    return;
                }
                // Custom concepts go under OTROS with price zero and no catalogue id, so
                // renderFields() makes their price editable and afterAdd() focuses it.
                draft.addConcept(BillingConfig.Category.OTROS, title, BigDecimal.ZERO, null);
                hideInput(name);
                dialog.dismiss();
                afterAdd();
            });
            name.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        dialog.show();
    }

    /**
     * Lists every published monthly fuel percentage, and choosing one writes it to the row as
     * plain text, just like typing it. values and labels follow the map's iteration order, so the
     * picked index finds the matching value.
     */
    private void fuelReferences(BillingDraft.Row row) {
        java.util.Map<java.time.YearMonth, BigDecimal> months = draft.config.allFuelMonths();
        if (months.isEmpty()) {
            Toast.makeText(getContext(), "No hay referencias mensuales publicadas.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<BigDecimal> values = new ArrayList<>(months.values());
        List<String> labels = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "ES"));
        for (java.util.Map.Entry<java.time.YearMonth, BigDecimal> entry : months.entrySet()) labels.add(entry.getKey().format(formatter) + " · " + number(entry.getValue()) + " %");
        new AlertDialog.Builder(getContext()).setTitle("COMBUSTIBLE · REFERENCIAS").setItems(labels.toArray(new String[0]), (unused, which) -> {
            if (!allowed()) return;
            draft.edit(row.id, row.name(), row.quantity(), values.get(which).toPlainString());
            invalidateResult();
            renderFields();
        }).setNegativeButton("CANCELAR", null).show();
    }

    /**
     * Rebuilds the result card from draft.result() and hides it when there is none. Each line
     * shows quantity, unit price and amount, with fuel lines adding their percentage to the title;
     * base, VAT and a black total bar follow.
     */
    private void renderResult() {
        if (output == null) return;
        output.removeAllViews();
        BillingResult result = draft.result();
        if (result == null) {
            output.setVisibility(GONE);
            return;
        }
        TextView header = text("SIMULACIÓN", 21, true);
        header.setGravity(Gravity.CENTER);
        header.setLetterSpacing(.08f);
        header.setPadding(0, dp(6), 0, dp(2));
        output.addView(header, space());
        View accent = new View(getContext());
        GradientDrawable accentBackground = new GradientDrawable();
        accentBackground.setColor(Color.BLACK);
        accentBackground.setCornerRadius(dp(2));
        accent.setBackground(accentBackground);
        LayoutParams accentParams = new LayoutParams(dp(36), dp(3));
        accentParams.gravity = Gravity.CENTER_HORIZONTAL;
        accentParams.topMargin = dp(6);
        accentParams.bottomMargin = dp(8);
        output.addView(accent, accentParams);
        for (BillingResult.Line line : result.lines) {
            TextView title = text(BillingDisplay.concept(line.field.name) + (line.field.kind == BillingField.Kind.FUEL ? " (" + number(line.field.value) + " %)" : ""), 14, true);
            title.setPadding(0, dp(3), 0, 0);
            output.addView(title, space());
            LinearLayout grid = horizontal();
            resultCell(grid, "Cantidad", number(line.quantity), false);
            resultCell(grid, "Precio", money(line.unitPrice), false);
            resultCell(grid, "Importe", money(line.amount), true);
            output.addView(grid, space());
            separator();
        }
        resultLine("BASE IMPONIBLE", money(result.base), true);
        resultLine("IVA (" + number(result.config.vatPercent) + " %)", money(result.vat), true);
        LinearLayout total = horizontal();
        total.setPadding(dp(10), dp(7), dp(10), dp(7));
        GradientDrawable totalBackground = NativeStyle.surface(getContext(), false);
        totalBackground.setColor(Color.BLACK);
        totalBackground.setCornerRadius(dp(6));
        total.setBackground(totalBackground);
        TextView totalTitle = text("TOTAL", 14, true);
        TextView totalValue = text(money(result.total), 17, true);
        totalTitle.setTextColor(Color.WHITE);
        totalValue.setTextColor(Color.WHITE);
        totalValue.setGravity(Gravity.END);
        total.addView(totalTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        total.addView(totalValue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The total bar bleeds to the card edges.
        LayoutParams totalParams = space();
        // Negative margins cancel the card padding, and the bar's own padding restores it, so its
        // text lines up with the rows above.
        totalParams.leftMargin = -output.getPaddingLeft();
        totalParams.rightMargin = -output.getPaddingRight();
        total.setPadding(output.getPaddingLeft(), dp(7), output.getPaddingRight(), dp(7));
        output.addView(total, totalParams);

        LinearLayout options = horizontal();
        LayoutParams optionsParams = space();
        optionsParams.leftMargin = -dp(10);
        optionsParams.rightMargin = -dp(10);
        output.addView(options, optionsParams);
        // Mirrors the three-tile action row. PDF and GUARDAR are shown disabled and dimmed, while
        // the third tile has no title or icon and is hidden from accessibility, only holding the
        // space.
        for (int index = 0; index < 3; index++) {
            String action = index == 0 ? "PDF" : index == 1 ? "GUARDAR" : "";
            int icon = index == 0 ? R.drawable.ic_simulator_download : index == 1 ? R.drawable.ic_simulator_save : 0;
            LinearLayout tile = actionTile(action, icon);
            tile.setClickable(false);
            tile.setFocusable(false);
            tile.setEnabled(false);
            if (index < 2) {
                GradientDrawable background = NativeStyle.surface(getContext(), true);
                background.setColor(NativeStyle.LOCKED);
                tile.setBackground(background);
                for (int child = 0; child < tile.getChildCount(); child++) tile.getChildAt(child).setAlpha(.45f);
                tile.setContentDescription(action + ", todavía no disponible");
            } else {
                tile.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) params.leftMargin = dp(8);
            options.addView(tile, params);
        }
        output.setVisibility(VISIBLE);
    }

    private void resultCell(LinearLayout parent, String title, String value, boolean bold) {
        LinearLayout box = vertical();
        TextView label = text(title, 11, false);
        TextView data = text(value, 14, bold);
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.END);
        data.setGravity(Gravity.END);
        box.addView(label);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(3);
        box.addView(data, params);
        parent.addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void separator() {
        View line = new View(getContext());
        line.setBackgroundColor(Color.rgb(220, 220, 220));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(10);
        output.addView(line, params);
    }

    private void resultLine(String name, String value, boolean bold) {
        LinearLayout row = horizontal();
        TextView title = text(name, 13, bold);
        TextView data = text(value, 14, true);
        data.setGravity(Gravity.END);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(data, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        output.addView(row, space());
    }

    /**
     * Adds a label and a numeric field to parent; decimal fields also accept comma and dot. The
     * text is set before the watcher is attached, so the initial value never calls change.
     */
    private EditText input(LinearLayout parent, String label, String initial, boolean decimal, Consumer<String> change) {
        parent.addView(text(label, 11, false), space());
        EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setKeyListener(DigitsKeyListener.getInstance(decimal ? "0123456789,." : "0123456789"));
        input.setSingleLine(true);
        input.setText(initial);
        input.setSelectAllOnFocus(true);
        input.setGravity(Gravity.CENTER);
        styleInput(input, label);
        parent.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        watch(input, change);
        return input;
    }

    private void styleInput(EditText input, String description) {
        input.setTextSize(15);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        input.setContentDescription(description);
        input.setSaveEnabled(false);
        // Generated ids let the price field name the quantity field as its next focus target.
        input.setId(android.view.View.generateViewId());
        input.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable background = NativeStyle.surface(getContext(), true);
        background.setColor(Color.WHITE);
        input.setBackground(background);
        // Done or Enter closes the keyboard and consumes the event; other actions fall through.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE && !(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) return false;
            hideInput(input);
            return true;
        });
    }

    /**
     * Waits 180 ms, then checks that the field is still attached and the draft still current
     * before focusing it, selecting its text, scrolling it into view and asking for the keyboard.
     */
    private void focusInput(EditText input) {
        if (input == null) return;
        input.postDelayed(() -> {
            if (!input.isAttachedToWindow() || !isCurrent()) return;
            input.requestFocus();
            input.selectAll();
            input.requestRectangleOnScreen(new Rect(0, 0, input.getWidth(), input.getHeight()), true);
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 180);
    }

    private void hideInput(View input) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Falls back to the panel's own window token when nothing inside it has focus.
     */
    private void hideKeyboard() {
        View focused = findFocus();
        hideInput(focused == null ? this : focused);
    }

    private void watch(EditText input, Consumer<String> change) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each keystroke goes straight to the draft. Once the session is no longer
                // current, the edit is dropped and the panel emptied.
                if (allowed()) change.accept(value.toString());
            }
            @Override public void afterTextChanged(Editable edited) {}
        });
    }

    private LinearLayout vertical() { LinearLayout box = new LinearLayout(getContext()); box.setOrientation(VERTICAL); return box; }
    /**
     * Relies on LinearLayout's default horizontal orientation and only centres children
     * vertically.
     */
    private LinearLayout horizontal() { LinearLayout box = new LinearLayout(getContext()); box.setGravity(Gravity.CENTER_VERTICAL); return box; }
    private LinearLayout card() { LinearLayout box = vertical(); box.setPadding(dp(10), dp(8), dp(10), dp(10)); box.setBackground(NativeStyle.surface(getContext(), false)); return box; }
    private TextView text(String value, int size, boolean bold) { TextView text = new TextView(getContext()); text.setText(value); text.setTextSize(size); text.setTextColor(Color.BLACK); if (bold) text.setTypeface(null, Typeface.BOLD); return text; }
    private Button button(String value) { Button button = new Button(getContext()); button.setText(value); button.setTextSize(13); button.setTextColor(Color.BLACK); button.setTypeface(null, Typeface.BOLD); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); NativeStyle.flat(button); button.setBackground(NativeStyle.surface(getContext(), true)); return button; }
    private Button small(String value, String description) { return orderControl(getContext(), value, description); }

    /**
     * Builds a compact black button with white content and 4dp rounded corners. Up and down arrows
     * paint their own triangle; any other value, such as "×", shows the text glyph.
     */
    static Button orderControl(android.content.Context context, String value, String description) {
        final float scale = context.getResources().getDisplayMetrics().density;
        Button button;
        if ("▲".equals(value) || "▼".equals(value)) {
            // Arrow controls draw a triangle in place of the glyph.
            button = new Button(context) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Path triangle = new Path();

                // Does not call the superclass, so the glyph text is not painted, while the
                // background is still drawn. At scale 2, half is 8 and height is 6: the up tip
                // sits at cy-6, with the base at cy+6 running from cx-8 to cx+8.
                @Override protected void onDraw(Canvas canvas) {
                    float cx = getWidth() / 2f;
                    float cy = getHeight() / 2f;
                    float half = Math.round(4f * scale);
                    float height = Math.round(3f * scale);
                    float direction = "▲".equals(value) ? -1f : 1f;
                    triangle.reset();
                    triangle.moveTo(cx, cy + direction * height);
                    triangle.lineTo(cx - half, cy - direction * height);
                    triangle.lineTo(cx + half, cy - direction * height);
                    triangle.close();
                    paint.setColor(Color.WHITE);
                    canvas.drawPath(triangle, paint);
                }
            };
        } else {
            button = new Button(context);
        }
        NativeStyle.flat(button);
        button.setText(value);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.BLACK);
        background.setCornerRadius(4f * scale);
        button.setBackground(background);
        return button;
    }
    /**
     * Splits parent into two equal halves with 8dp between them.
     */
    private void pair(LinearLayout parent, android.view.View left, android.view.View right) { parent.addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); params.leftMargin = dp(8); parent.addView(right, params); }
    private LayoutParams space() { LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); params.topMargin = dp(8); return params; }
    /**
     * Example: at density 2.75, dp(8) rounds 22.0 to 22 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Example: 12.50 becomes "12,5" and 21.00 becomes "21". toPlainString keeps 100 as "100" even
     * though stripping zeros leaves it in exponent form.
     */
    private static String number(BigDecimal value) { return value.stripTrailingZeros().toPlainString().replace('.', ','); }
    private static String money(BigDecimal value) { return BillingDisplay.money(value); }
}
