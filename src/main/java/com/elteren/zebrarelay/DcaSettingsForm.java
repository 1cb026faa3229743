/*
 * Builds the DCA access settings form and checks new credentials before storing them. The
 * constructor creates every control and wires the listeners, which share its local views through
 * lambdas. Saving validates the fields, then starts a background check through DcaAccessCheck.
 * That check may ask on the UI thread to confirm a plate change and waits for the answer. A
 * successful result is stored through SecureDcaSettings and reported to the saved callback. The
 * accessAttempt counter is bumped on cancel and on detach, so late results from older checks are
 * ignored.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DcaSettingsForm extends LinearLayout {
    private static final int ORANGE = Color.rgb(245, 124, 0);
    private static final int BLACK = Color.rgb(24, 24, 24);
    private static final int GRAY = Color.rgb(96, 96, 96);
    private static final int FIELD_BACKGROUND = Color.WHITE;
    private static final int PAGE_BACKGROUND = NativeStyle.PAGE;
    /**
     * Fill colour for disabled controls, applied through controlBackground when its locked flag is
     * true.
     */
    private static final int LOCKED_BACKGROUND = NativeStyle.LOCKED;
    // Password preview states: masked with bullets, or shown as typed.
    private static final int CHARACTER_HIDDEN = -1;
    /**
     * CharacterPreview only compares against CHARACTER_SHOWN, so CHARACTER_HIDDEN or any other
     * value masks every character.
     */
    private static final int CHARACTER_SHOWN = -2;

    /**
     * Created in the constructor; it masks the password and disables its toggle, both after a
     * successful save and on detach.
     */
    private Runnable hidePassword;
    /**
     * Kept so onDetachedFromWindow can close a plate confirmation that is still open.
     */
    private AlertDialog plateConfirmation;
    /**
     * One dialog per save attempt: it is dismissed while the plate confirmation is shown and shown
     * again after acceptance.
     */
    private ProgressDialog accessProgress;
    /**
     * Generation number of the current save attempt, volatile because the check thread reads it. A
     * callback carries the value it started with and does nothing if the two no longer match.
     */
    private volatile int accessAttempt;

    public DcaSettingsForm(Activity activity, Runnable saved, DcaCredentials current,
                    boolean lockExisting) {
        // Wrapping the activity applies DcaAccessTheme to every child view created from
        // getContext().
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        setOrientation(VERTICAL);
        setPadding(0, dp(8), 0, 0);
        // The warning appears only when existing data is being locked and either delegation or
        // vehicle is missing or invalid; those two pickers then stay enabled so they can be filled
        // in.
        if (lockExisting
                && (!DcaCredentials.validDelegation(current.delegation)
                || !DcaCredentials.validVehicle(current.vehicle))) {
            TextView migration = new TextView(getContext());
            migration.setText("Completa delegación y vehículo y guarda los datos para continuar. Tus credenciales se conservan.");
            migration.setTextColor(Color.rgb(190, 35, 35));
            migration.setTextSize(13);
            migration.setGravity(Gravity.CENTER);
            migration.setPadding(dp(8), 0, dp(8), dp(10));
            addView(migration);
        }
        LinearLayout accessCard = new LinearLayout(getContext());
        accessCard.setOrientation(VERTICAL);
        accessCard.setPadding(dp(20), dp(8), dp(20), dp(20));
        accessCard.setBackground(rounded(NativeStyle.SURFACE, 12));
        accessCard.setElevation(0);

        LinearLayout firstRow = new LinearLayout(getContext());
        firstRow.setOrientation(HORIZONTAL);
        LinearLayout userColumn = new LinearLayout(getContext());
        userColumn.setOrientation(VERTICAL);
        LinearLayout plateColumn = new LinearLayout(getContext());
        plateColumn.setOrientation(VERTICAL);
        // Width 0 with weight 1 on both columns splits the row into equal halves, with 6dp on each
        // side of the gap (12dp total).
        LinearLayout.LayoutParams leftColumn = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        leftColumn.setMargins(0, 0, dp(6), 0);
        LinearLayout.LayoutParams rightColumn = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rightColumn.setMargins(dp(6), 0, 0, 0);
        firstRow.addView(userColumn, leftColumn);
        firstRow.addView(plateColumn, rightColumn);

        userColumn.addView(label("USUARIO"));
        EditText user = field("", current.username, InputType.TYPE_CLASS_NUMBER);
        user.setGravity(Gravity.CENTER);
        // The filter accepts a user value only while the whole text is at most three digits; save
        // then requires exactly three.
        user.setFilters(new InputFilter[]{formatFilter("[0-9]{0,3}", false)});
        userColumn.addView(user, fieldParams());
        plateColumn.addView(label("MATRÍCULA"));
        EditText plate = field("", current.licensePlate,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        plate.setGravity(Gravity.CENTER);
        // Input is uppercased before matching, so typing "a" after "1234" is stored as "A".
        // Letters are rejected until four digits are present: "12A" matches neither branch.
        plate.setFilters(new InputFilter[]{formatFilter("[0-9]{0,4}|[0-9]{4}[A-Z]{0,3}", true)});
        // Numeric keyboard for the four digits, then an uppercase text keyboard for the letters.
        Runnable updatePlateInput = () -> {
            // Fewer than four characters means the digits are still being typed. From the fourth
            // character on, a text keyboard with caps and no suggestions is used.
            int target = plate.length() < 4 ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            // Switching only when the type differs avoids restarting the keyboard on every
            // keystroke.
            if (plate.getInputType() != target) {
                plate.setRawInputType(target);
                // restartInput makes a visible keyboard switch layout at once; without focus, the
                // new type is simply used the next time the field is focused.
                if (plate.hasFocus()) {
                    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.restartInput(plate);
                }
            }
        };
        // Runs once so a prefilled plate such as "1234ABC" starts with the text keyboard.
        updatePlateInput.run();
        plate.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            public void afterTextChanged(Editable edited) { updatePlateInput.run(); }
        });
        plateColumn.addView(plate, fieldParams());
        // Overrides the 12dp top padding from label() for the first row only, so the card does not
        // start with a gap.
        userColumn.getChildAt(0).setPadding(0, 0, 0, dp(5));
        plateColumn.getChildAt(0).setPadding(0, 0, 0, dp(5));
        accessCard.addView(firstRow);

        LinearLayout secondRow = new LinearLayout(getContext());
        secondRow.setOrientation(HORIZONTAL);
        LinearLayout passwordColumn = new LinearLayout(getContext());
        passwordColumn.setOrientation(VERTICAL);
        LinearLayout delegationColumn = new LinearLayout(getContext());
        delegationColumn.setOrientation(VERTICAL);
        LinearLayout.LayoutParams vehicleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        vehicleParams.leftMargin = dp(6);
        LinearLayout.LayoutParams delegationParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        delegationParams.rightMargin = dp(6);
        // The delegation column sits on the left; the vehicle column is added on the right using
        // vehicleParams for its 6dp left margin. The password column is not in this row.
        secondRow.addView(delegationColumn, delegationParams);
        LinearLayout vehicleColumn = new LinearLayout(getContext());
        vehicleColumn.setOrientation(VERTICAL);
        secondRow.addView(vehicleColumn, vehicleParams);

        passwordColumn.addView(label("CONTRASEÑA"));
        EditText password = field("", current.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setGravity(Gravity.CENTER);
        // Existing credentials open masked; a new or cleared form shows the password as typed.
        password.setTransformationMethod(new CharacterPreview(lockExisting ? CHARACTER_HIDDEN : CHARACTER_SHOWN));
        // Only letters and digits can be inserted, at any length.
        password.setFilters(new InputFilter[]{formatFilter("[A-Za-z0-9]*", false)});
        FrameLayout passwordFrame = new FrameLayout(getContext());
        // 48dp horizontal padding on both sides keeps the centred text clear of the 48dp toggle on
        // the right and keeps it centred.
        password.setPadding(dp(48), password.getPaddingTop(), dp(48), password.getPaddingBottom());
        passwordFrame.addView(password, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageButton passwordToggle = new ImageButton(getContext());
        NativeStyle.flat(passwordToggle);
        passwordToggle.setBackgroundColor(Color.TRANSPARENT);
        int togglePadding = dp(12);
        passwordToggle.setPadding(togglePadding, togglePadding, togglePadding, togglePadding);
        passwordToggle.setImageResource(R.drawable.ic_password_hide);
        passwordToggle.setContentDescription(lockExisting ? "Contraseña protegida" : "Ocultar contraseña");
        passwordToggle.setAlpha(lockExisting ? .45f : 1f);
        // While locked, the toggle is disabled and dimmed, so the password cannot be revealed.
        passwordToggle.setEnabled(!lockExisting);
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        passwordFrame.addView(passwordToggle, toggleParams);
        passwordToggle.setOnClickListener(v -> {
            if (!password.isEnabled()) return;
            // Any state other than CHARACTER_SHOWN counts as hidden, so a click switches between
            // shown and hidden.
            boolean hidden = ((CharacterPreview) password.getTransformationMethod()).visibleIndex != CHARACTER_SHOWN;
            setPasswordPreview(password, hidden ? CHARACTER_SHOWN : CHARACTER_HIDDEN);
            passwordToggle.setImageResource(hidden ? R.drawable.ic_password_hide : R.drawable.ic_password_show);
            passwordToggle.setContentDescription(hidden ? "Ocultar contraseña" : "Mostrar contraseña");
        });
        // Stored in a field so the save path and onDetachedFromWindow can reach views that exist
        // only inside this constructor.
        hidePassword = () -> {
            setPasswordPreview(password, CHARACTER_HIDDEN);
            passwordToggle.setEnabled(false);
            passwordToggle.setImageResource(R.drawable.ic_password_hide);
            passwordToggle.setAlpha(.45f);
            passwordToggle.setContentDescription("Contraseña protegida");
        };
        passwordColumn.addView(passwordFrame, fieldParams());

        delegationColumn.addView(label("DELEGACIÓN"));
        Button delegation = new Button(getContext());
        // A picker is locked only if it already holds a valid value, so lockExisting never freezes
        // an empty picker.
        boolean lockedDelegation = lockExisting && DcaCredentials.validDelegation(current.delegation);
        // The tag holds the chosen value and the text only displays it; save reads the tag, so the
        // "Selecciona" placeholder can never pass validation.
        delegation.setTag(DcaCredentials.validDelegation(current.delegation) ? current.delegation : "");
        delegation.setText(DcaCredentials.validDelegation(current.delegation)
                ? current.delegation : "Selecciona");
        delegation.setAllCaps(false);
        delegation.setTextColor(BLACK);
        delegation.setGravity(Gravity.CENTER);
        delegation.setMinWidth(0);
        delegation.setMinimumWidth(0);
        delegation.setPadding(dp(6), 0, dp(6), 0);
        delegation.setSingleLine(true);
        // Auto-size between 11 and 15sp in 1sp steps so long delegation names fit on one line.
        delegation.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        NativeStyle.flat(delegation);
        delegation.setBackground(controlBackground(lockedDelegation, false));
        delegation.setEnabled(!lockedDelegation);
        delegation.setContentDescription("Delegación");
        NativeStyle.dropdownArrow(delegation);
        tintAccessDropdown(delegation);
        // Hides the keyboard first so it does not cover the popup. The menu is rebuilt on each tap
        // from DcaCredentials.delegations().
        delegation.setOnClickListener(v -> {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindowToken(), 0);
            PopupMenu menu = new PopupMenu(getContext(), delegation);
            for (String value : DcaCredentials.delegations()) menu.getMenu().add(value);
            menu.setOnMenuItemClickListener(item -> {
                delegation.setTag(item.getTitle().toString());
                delegation.setText(item.getTitle().toString());
                return true;
            });
            menu.show();
        });
        delegationColumn.addView(delegation, fieldParams());
        accessCard.addView(secondRow);

        vehicleColumn.addView(label("VEHÍCULO"));
        Button vehicle = new Button(getContext());
        boolean lockedVehicle = lockExisting && DcaCredentials.validVehicle(current.vehicle);
        vehicle.setTag(DcaCredentials.validVehicle(current.vehicle) ? current.vehicle : "");
        vehicle.setText(DcaCredentials.validVehicle(current.vehicle)
                ? current.vehicle : "Seleccionar");
        vehicle.setAllCaps(false);
        vehicle.setTextColor(BLACK);
        vehicle.setGravity(Gravity.CENTER);
        vehicle.setMinWidth(0);
        vehicle.setMinimumWidth(0);
        vehicle.setPadding(dp(6), 0, dp(6), 0);
        vehicle.setSingleLine(true);
        vehicle.setAutoSizeTextTypeUniformWithConfiguration(
                11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        NativeStyle.flat(vehicle);
        vehicle.setBackground(controlBackground(lockedVehicle, false));
        vehicle.setEnabled(!lockedVehicle);
        NativeStyle.dropdownArrow(vehicle);
        tintAccessDropdown(vehicle);
        vehicle.setOnClickListener(v -> {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Same picker flow as delegation, with a null check on the keyboard service and values
            // from DcaCredentials.vehicles().
            if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
            PopupMenu menu = new PopupMenu(getContext(), vehicle);
            for (String value : DcaCredentials.vehicles()) menu.getMenu().add(value);
            menu.setOnMenuItemClickListener(item -> {
                vehicle.setTag(item.getTitle().toString());
                vehicle.setText(item.getTitle().toString());
                return true;
            });
            menu.show();
        });
        vehicleColumn.addView(vehicle, fieldParams());
        // Added directly to the card, so the password sits on its own full-width row below
        // delegation and vehicle.
        accessCard.addView(passwordColumn);

        // User and password follow lockExisting; the plate is never disabled and stays editable.
        user.setEnabled(!lockExisting);
        password.setEnabled(!lockExisting);
        // The first matching state wins: a disabled control draws grey text, and any other state
        // draws BLACK.
        ColorStateList lockedFieldText = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{Color.rgb(128, 128, 128), BLACK});
        user.setTextColor(lockedFieldText);
        delegation.setTextColor(lockedFieldText);
        vehicle.setTextColor(lockedFieldText);
        password.setTextColor(lockedFieldText);
        user.setBackground(controlBackground(lockExisting, false));
        password.setBackground(controlBackground(lockExisting, false));

        addView(accessCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button save = new Button(getContext());
        save.setText("GUARDAR DATOS ACCESO");
        save.setTextColor(BLACK);
        save.setTextSize(17);
        save.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        save.setBackgroundTintList(null);
        save.setStateListAnimator(null);
        save.setElevation(0);
        save.setBackground(controlBackground(false, true));
        // Checks run in a fixed order and stop at the first failure: user, plate, password,
        // vehicle, delegation, then the URL. Only after all pass does a network check begin.
        save.setOnClickListener(v -> {
            try {
                // The input filter allows partial values such as "12"; this check requires the
                // full three digits.
                if (!user.getText().toString().matches("[0-9]{3}")) {
                    user.setError("Introduce exactamente 3 números");
                    return;
                }
                if (!plate.getText().toString().matches("[0-9]{4}[A-Z]{3}")) {
                    plate.setError("Introduce 4 números y 3 letras (1234ABC)");
                    return;
                }
                if (!password.getText().toString().matches("[A-Za-z0-9]+")) {
                    password.setError("Introduce la contraseña con letras o números");
                    return;
                }
                // The URL is not entered in this form; it comes from DcaUrlConfig with the stored
                // URL as input. It must use https and have a host.
                String url = DcaUrlConfig.current(getContext(), current.url);
                String selectedVehicle = (String) vehicle.getTag();
                if (!DcaCredentials.validVehicle(selectedVehicle)) {
                    Toast.makeText(getContext(), "Selecciona un vehículo", Toast.LENGTH_LONG).show();
                    return;
                }
                String selectedDelegation = (String) delegation.getTag();
                if (!DcaCredentials.validDelegation(selectedDelegation)) {
                    Toast.makeText(getContext(), "Selecciona una delegación", Toast.LENGTH_LONG).show();
                    return;
                }
                Uri parsed = Uri.parse(url);
                if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null) {
                    Toast.makeText(getContext(), "Introduce una URL HTTPS válida", Toast.LENGTH_LONG).show();
                    return;
                }
                // User and plate are trimmed and the plate uppercased; the password is kept
                // exactly as typed.
                DcaCredentials checked = new DcaCredentials(
                        user.getText().toString().trim(), password.getText().toString(),
                        plate.getText().toString().trim().toUpperCase(), url, selectedDelegation,
                        selectedVehicle);
                // Example: the first save gets attempt 1. Cancelling the progress dialog raises
                // the counter to 2, so every later callback for attempt 1 sees a mismatch and
                // returns without acting.
                int attempt = ++accessAttempt;
                save.setEnabled(false);
                accessProgress = new ProgressDialog(getContext());
                accessProgress.setMessage("Comprobando acceso en DeCA…");
                accessProgress.setIndeterminate(true);
                accessProgress.setCancelable(true);
                // Cancelling re-enables save at once and invalidates the running check; the check
                // thread itself is not stopped.
                accessProgress.setOnCancelListener(cancelled -> {
                    accessAttempt++;
                    save.setEnabled(true);
                });
                accessProgress.show();
                // The progress bar exists only after show(), so the lookup comes after it and may
                // still return null.
                ProgressBar progress = accessProgress.findViewById(android.R.id.progress);
                if (progress != null) {
                    progress.setIndeterminateTintList(ColorStateList.valueOf(Color.BLACK));
                }
                // DcaAccessCheck.check runs off the UI thread. Its result is passed back with
                // runOnUiThread, because views may only be touched there.
                new Thread(() -> {
                    // The check asks on the UI thread before changing the plate and waits for the answer.
                    String error = DcaAccessCheck.check(checked, () -> {
                        // The latch blocks this background thread until the user answers on the UI
                        // thread; accepted carries the answer back.
                        CountDownLatch answered = new CountDownLatch(1);
                        AtomicBoolean accepted = new AtomicBoolean(false);
                        activity.runOnUiThread(() -> {
                            // A stale or detached form releases the latch at once with accepted
                            // still false, so the plate change is declined.
                            if (attempt != accessAttempt || !isAttachedToWindow()) {
                                answered.countDown();
                                return;
                            }
                            // The progress dialog is hidden so it does not sit over the
                            // confirmation; it is shown again only if the user accepts.
                            accessProgress.dismiss();
                            // The wording uses the plate the form was opened with; an empty one
                            // produces the "set" message instead of "change from X to Y".
                            String plateMessage = current.licensePlate.isEmpty()
                                    ? "¿Actualizar la matrícula en DeCA a " + checked.licensePlate + "?"
                                    : "¿Actualizar la matrícula de " + current.licensePlate
                                            + " a " + checked.licensePlate + "?";
                            AlertDialog confirmation = new AlertDialog.Builder(getContext())
                                    .setTitle("CONFIRMAR MATRÍCULA")
                                    .setMessage(plateMessage)
                                    .setNegativeButton("CANCELAR", (d, w) -> answered.countDown())
                                    .setPositiveButton("ACTUALIZAR", (d, w) -> {
                                        // accepted is set before the count-down so the waiting
                                        // thread sees true when it wakes.
                                        accepted.set(true);
                                        answered.countDown();
                                    })
                                    .setOnCancelListener(d -> answered.countDown())
                                    .create();
                            // Every way of closing the dialog releases the wait. Extra count-downs
                            // are harmless because the latch stays at zero.
                            confirmation.setOnDismissListener(d -> answered.countDown());
                            plateConfirmation = confirmation;
                            confirmation.show();
                            // getButton returns the buttons only after show(), which is why
                            // styling comes after it.
                            for (int button : new int[]{
                                    AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                                confirmation.getButton(button).setTextColor(BLACK);
                                confirmation.getButton(button).setTypeface(
                                        Typeface.DEFAULT, Typeface.BOLD);
                            }
                            // Closes the dialog after 120 seconds, the same limit as the await
                            // below, so an unanswered prompt does not stay on screen.
                            postDelayed(() -> {
                                if (confirmation.isShowing()) confirmation.dismiss();
                            }, 120_000);
                        });
                        // On timeout await simply returns, and accepted is still false, so the
                        // answer counts as a refusal.
                        answered.await(120, TimeUnit.SECONDS);
                        // The counter and attachment are checked again after waiting, because the
                        // form may have been cancelled or detached meanwhile.
                        boolean confirmed = accepted.get() && attempt == accessAttempt
                                && isAttachedToWindow();
                        if (confirmed) {
                            // The progress dialog comes back for the rest of the check, unless the
                            // attempt went stale in the meantime.
                            activity.runOnUiThread(() -> {
                                if (attempt == accessAttempt && isAttachedToWindow()) {
                                    accessProgress.show();
                                }
                            });
                        }
                        return confirmed;
                    });
                    activity.runOnUiThread(() -> {
                        // Results for a cancelled attempt or a detached form are dropped without
                        // touching views or storage.
                        if (attempt != accessAttempt || !isAttachedToWindow()) return;
                        accessProgress.dismiss();
                        save.setEnabled(true);
                        // DcaAccessCheck reports failure as a non-null message and success as
                        // null.
                        if (error != null) {
                            TextView title = new TextView(getContext());
                            title.setText("ACCESO NO CONFIRMADO");
                            title.setTextColor(Color.BLACK);
                            title.setTextSize(20);
                            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            title.setPadding(dp(24), dp(20), dp(24), dp(8));
                            AlertDialog alert = new AlertDialog.Builder(getContext())
                                    .setCustomTitle(title)
                                    .setMessage(error)
                                    .setPositiveButton("ACEPTAR", null)
                                    .show();
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(
                                    Typeface.DEFAULT, Typeface.BOLD);
                            return;
                        }
                        try {
                            // Credentials are stored only after a successful check. The password
                            // is then masked and locked before saved is called.
                            SecureDcaSettings.save(getContext(), checked);
                            hidePassword.run();
                            Toast.makeText(getContext(), "Acceso verificado. Datos guardados.", Toast.LENGTH_LONG).show();
                            saved.run();
                        } catch (Exception ignored) {
                            Toast.makeText(getContext(), "No se pudieron guardar los datos.", Toast.LENGTH_LONG).show();
                        }
                    });
                }, "deca-access-check").start();
            } catch (Exception error) {
                Toast.makeText(getContext(), "No se pudo guardar la configuración", Toast.LENGTH_LONG).show();
            }
        });
        // The save button fills the width at a fixed 56dp height.
        LinearLayout.LayoutParams saveParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(56));
        saveParams.setMargins(0, dp(18), 0, dp(10));
        addView(save, saveParams);

        Button clear = new Button(getContext());
        clear.setText("BORRAR DATOS ACCESO");
        clear.setTextColor(BLACK);
        clear.setTextSize(15);
        clear.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        clear.setPadding(dp(8), 0, dp(8), 0);
        clear.setMinWidth(0);
        clear.setMinimumWidth(0);
        clear.setSingleLine(true);
        clear.setAutoSizeTextTypeUniformWithConfiguration(
                11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        ImageButton clearLock = new ImageButton(getContext());
        clearLock.setBackgroundTintList(null);
        clearLock.setStateListAnimator(null);
        clear.setBackgroundTintList(null);
        clear.setStateListAnimator(null);
        clear.setElevation(0);
        clearLock.setPadding(dp(13), dp(13), dp(13), dp(13));
        // Clearing starts locked: the lock button must be tapped first to enable the clear button.
        setClearLocked(clear, clearLock, true);
        // Passing clear.isEnabled() toggles the state: an enabled (unlocked) button gets locked,
        // and a locked one gets unlocked.
        clearLock.setOnClickListener(v -> setClearLocked(
                clear, clearLock, clear.isEnabled()));
        // Deletes the stored settings and resets every control to its unlocked, empty state, with
        // the password shown as typed. It then locks the clear button again so a second clear
        // needs another unlock.
        clear.setOnClickListener(v -> {
            SecureDcaSettings.clear(getContext());
            user.setEnabled(true);
            password.setEnabled(true);
            delegation.setEnabled(true);
            delegation.setTag("");
            delegation.setText("Selecciona");
            delegation.setBackground(controlBackground(false, false));
            vehicle.setEnabled(true);
            vehicle.setTag("");
            vehicle.setText("Seleccionar");
            vehicle.setBackground(controlBackground(false, false));
            user.setBackground(controlBackground(false, false));
            password.setBackground(controlBackground(false, false));
            user.setText("");
            password.setText("");
            setPasswordPreview(password, CHARACTER_SHOWN);
            passwordToggle.setEnabled(true);
            passwordToggle.setAlpha(1f);
            passwordToggle.setVisibility(VISIBLE);
            passwordToggle.setImageResource(R.drawable.ic_password_hide);
            passwordToggle.setContentDescription("Ocultar contraseña");
            plate.setText("");
            setClearLocked(clear, clearLock, true);
            Toast.makeText(getContext(), "Datos DCA borrados", Toast.LENGTH_LONG).show();
        });
        LinearLayout clearRow = new LinearLayout(getContext());
        clearRow.setOrientation(HORIZONTAL);
        clearRow.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 gives the clear button all the width left over after the fixed 52dp square lock
        // button and its 8dp margin.
        clearRow.addView(clear, new LayoutParams(0, dp(52), 1f));
        LinearLayout.LayoutParams clearLockParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        clearLockParams.setMargins(dp(8), 0, 0, 0);
        clearRow.addView(clearLock, clearLockParams);
        addView(clearRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Section heading: bold 15sp black text with 12dp above and 5dp below.
     */
    private TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(BLACK);
        label.setTextSize(15);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setPadding(0, dp(12), 0, dp(5));
        return label;
    }

    /**
     * Disabling clear and using the locked background on both buttons happen together, so the look
     * always matches whether clearing is possible.
     */
    private void setClearLocked(Button clear, ImageButton lock, boolean locked) {
        clear.setEnabled(!locked);
        clear.setBackground(controlBackground(locked, true));
        lock.setBackground(controlBackground(locked, true));
        clear.setTextColor(BLACK);
        lock.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_unlock);
        lock.setContentDescription(locked
                ? "Desbloquear borrado de datos" : "Bloquear borrado de datos");
    }

    /**
     * Tints the button's compound drawables grey when disabled and black otherwise, matching the
     * text colours set in the constructor.
     */
    private void tintAccessDropdown(TextView button) {
        button.setCompoundDrawableTintList(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{Color.rgb(128, 128, 128), Color.BLACK}));
    }

    /**
     * The transformation object is changed in place instead of replaced, so the field must be
     * invalidated and laid out again to redraw. Any other transformation method is left alone.
     */
    private void setPasswordPreview(EditText password, int visibleIndex) {
        if (password.getTransformationMethod() instanceof CharacterPreview) {
            ((CharacterPreview) password.getTransformationMethod()).visibleIndex = visibleIndex;
            password.invalidate();
            password.requestLayout();
        }
    }

    /**
     * Builds a filter that tests the text as it would be after the edit against allowedResult, not
     * just the inserted characters.
     */
    private InputFilter formatFilter(String allowedResult, boolean uppercase) {
        return (source, start, end, dest, dstart, dend) -> {
            // An empty source means a pure deletion; returning null accepts it unchecked.
            if (start == end) return null;
            String inserted = source.subSequence(start, end).toString();
            if (uppercase) inserted = inserted.toUpperCase(Locale.ROOT);
            String candidate = dest.subSequence(0, dstart).toString()
                    + inserted
                    + dest.subSequence(dend, dest.length()).toString();
            // When accepted, the possibly uppercased insertion is returned. When rejected, the
            // text being replaced is returned, so the edit changes nothing: inserting "5" into
            // "123" for the user field gives "1235" and is dropped.
            return candidate.matches(allowedResult) ? inserted : dest.subSequence(dstart, dend);
        };
    }

    /**
     * Bumping the counter invalidates any in-flight check, and its waiting thread sees a mismatch
     * after its latch is released. Open dialogs are closed, and the password is masked and locked
     * before the view goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        accessAttempt++;
        if (plateConfirmation != null && plateConfirmation.isShowing()) {
            plateConfirmation.dismiss();
        }
        if (accessProgress != null) accessProgress.dismiss();
        if (hidePassword != null) {
            removeCallbacks(hidePassword);
            hidePassword.run();
        }
        super.onDetachedFromWindow();
    }

    /**
     * A null background tint lets the rounded drawable show with its own colours, without the
     * theme tint.
     */
    private EditText field(String hint, String value, int type) {
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setText(value);
        input.setInputType(type);
        input.setTextSize(17);
        input.setSingleLine(true);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackgroundTintList(null);
        input.setBackground(controlBackground(false, false));
        return input;
    }

    /**
     * Full column width at a fixed 52dp height, shared by every input and picker.
     */
    private LinearLayout.LayoutParams fieldParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(52));
    }

    /**
     * Locked controls use the locked fill with the plain border. Unlocked action buttons use the
     * surface fill with the action border, and unlocked fields use white with the plain border.
     */
    private GradientDrawable controlBackground(boolean locked, boolean action) {
        GradientDrawable background = rounded(locked ? LOCKED_BACKGROUND
                : action ? NativeStyle.SURFACE : FIELD_BACKGROUND, 12);
        background.setStroke(dp(1), locked || !action ? NativeStyle.BORDER : NativeStyle.ACTION_BORDER);
        return background;
    }

    // Shows the password as typed when visibleIndex is CHARACTER_SHOWN, otherwise bullets.
    private static final class CharacterPreview extends PasswordTransformationMethod {
        /**
         * Not final, so setPasswordPreview can switch the mode on the instance already attached to
         * the field.
         */
        private int visibleIndex;
        CharacterPreview(int visibleIndex) { this.visibleIndex = visibleIndex; }
        /**
         * The returned sequence reads visibleIndex on every charAt call instead of copying the
         * text, so changing the field and redrawing is enough to switch modes. Its length always
         * equals the source, so cursor positions still line up.
         */
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new CharSequence() {
                @Override public int length() { return source.length(); }
                @Override public char charAt(int index) {
                    return visibleIndex == CHARACTER_SHOWN
                            ? source.charAt(index) : '•';
                }
                @Override public CharSequence subSequence(int start, int end) {
                    StringBuilder result = new StringBuilder();
                    // Built from charAt so that substrings are masked the same way.
                    for (int index = start; index < end; index++) result.append(charAt(index));
                    return result.toString();
                }
                @Override public String toString() {
                    return subSequence(0, length()).toString();
                }
            };
        }
    }

    /**
     * Plain filled shape; the radius is given in dp and converted to pixels.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    /**
     * Converts dp to pixels by density, rounded: at density 2.75, dp(12) is 33 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
