/*
 * Builds an Android form in code that prices a shipment. The user picks a zone and enters weight
 * and centimetre dimensions, either as one quick entry or as up to 100 itemised pieces. They can
 * also tick optional supplements and cash on delivery. Every edit goes through refresh, which
 * rebuilds a Shipment from the widgets via shipment() and updates a running volume line; calculate
 * uses the same Shipment to show a breakdown. When the repository supplies a published test table,
 * results come from TariffCalculator.preview and showPreview; otherwise they come from
 * TariffCalculator.calculate on the active Tariff.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.zebrarelay.tariffs.PublishedTable;
import com.elteren.zebrarelay.tariffs.Shipment;
import com.elteren.zebrarelay.tariffs.Tariff;
import com.elteren.zebrarelay.tariffs.TariffCalculator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A vertical LinearLayout that owns all its child widgets; the mode flag, the piece list and the
 * checkbox map are the shared state that shipment() reads on every refresh and calculation.
 */
final class TariffPanel extends LinearLayout {
    private final Tariff tariff;
    private final PublishedTable testTable;
    /**
     * Itemised pieces in screen order, read only when detailed is true; clearFields and the
     * constructor leave exactly one, the add button grows it to at most 100, and the remove
     * buttons can shrink it.
     */
    private final List<PieceFields> pieces = new ArrayList<>();
    /**
     * Optional supplement checkboxes keyed by charge id; insertion order follows
     * tariff.supplements, and shipment() passes the ids of the checked boxes.
     */
    private final Map<String, CheckBox> extras = new LinkedHashMap<>();
    private Spinner zone;
    private CheckBox cod;
    private EditText codAmount, declaredValue;
    /**
     * Single-entry fields for quick mode; refresh checks it for null so that listeners firing
     * mid-construction do nothing until these fields exist.
     */
    private PieceFields quick;
    private final LinearLayout quickBox, detailBox, piecesBox;
    private final TextView totals, result;
    /**
     * Result area; calculate and showPreview replace its children, so its contents are rebuilt on
     * each calculation rather than kept as laid out in the constructor.
     */
    private LinearLayout output;
    /**
     * False for quick entry, true for itemised entry; decides which fields shipment() reads and
     * where attachTotals places the volume line.
     */
    private boolean detailed;
    /**
     * Attached by input() to every numeric field, so any keystroke recomputes the volume line and
     * hides a breakdown that no longer matches the inputs.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s,int i,int c,int a) {}
        @Override public void onTextChanged(CharSequence s,int i,int b,int c) { refresh(); }
        @Override public void afterTextChanged(Editable s) {}
    };

    /**
     * Reads the active tariff and the optional test table, builds the widgets top to bottom in
     * display order, wires listeners, and finishes with one piece in quick mode. captureAllowed is
     * asked once to decide whether the review button exists, and again on each click before the
     * dialog opens.
     */
    TariffPanel(Activity activity, BooleanSupplier captureAllowed) {
        // The theme wrapper makes every child created with getContext() take its styling from
        // R.style.DcaAccessTheme.
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        setOrientation(VERTICAL); setPadding(0,0,0,0);
        TariffAssetRepository repository=TariffAssetRepository.load(getContext());
        tariff=repository.active; testTable=repository.testTable;
        totals=text("",12,false); totals.setTextColor(Color.DKGRAY); totals.setGravity(Gravity.CENTER);
        result=text("",14,false); result.setTextIsSelectable(true);
        // With a test table, shows its update stamp and possibly the review button; without one,
        // shows the repository status text in their place.
        if(testTable!=null){
            TextView updated=text("Última actualización: "+repository.lastUpdated,12,false);
            updated.setGravity(Gravity.CENTER); updated.setTextColor(Color.DKGRAY); addView(updated,space());
            if(captureAllowed.getAsBoolean()) {
                Button review=button("REVISAR IMPORTES ORIGINALES");
                addView(review,space());
                review.setOnClickListener(v -> { if(captureAllowed.getAsBoolean()) review(activity); });
            }
        }
        else {
            TextView message=text(repository.status,14,false);
            addView(message,space());
        }
        LinearLayout modes=new LinearLayout(getContext()); modes.setOrientation(HORIZONTAL);
        Button quickButton=button("RÁPIDO"), detailButton=button("DETALLADO");
        modes.addView(quickButton,new LayoutParams(0,dp(48),1f));
        LayoutParams right=new LayoutParams(0,dp(48),1f); right.leftMargin=dp(8);
        modes.addView(detailButton,right); addView(modes,space());
        addView(text("TARIFA",13,true),space());
        zone=new Spinner(getContext(),Spinner.MODE_DROPDOWN);
        // Row 0 is the placeholder, followed by the tariff's zone keys and then the test table's,
        // so a tariff with zones A and B plus a table with zone C gives placeholder, A, B, C.
        List<String> names=new ArrayList<>();
        names.add(tariff==null?"Sin zonas publicadas":"Seleccionar");
        if(tariff!=null) names.addAll(tariff.zones.keySet());
        if(testTable!=null) names.addAll(testTable.zones.keySet());
        // Whenever a test table exists, the "Sin zonas publicadas" placeholder is overwritten,
        // even with no tariff, because the table supplies zones of its own.
        if(testTable!=null) names.set(0,"Seleccionar");
        /* Row 0 is a placeholder: shown in the field, hidden and disabled in the dropdown. */
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,names) {
            // Collapsed field view: the placeholder is drawn in dark gray and real zones in black,
            // with NativeStyle adding the dropdown arrow.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView label=(TextView)super.getView(position,convertView,parent);
                label.setTextSize(15); label.setTextColor(position==0?Color.DKGRAY:Color.BLACK); label.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); label.setPadding(dp(10),0,dp(8),0);
                NativeStyle.dropdownArrow(label);
                label.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                return label;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView item=(TextView)super.getDropDownView(position,convertView,parent);
                // Blank text, a zero minimum height and a zero row height collapse the placeholder
                // row, and excluding it from accessibility keeps screen readers from announcing
                // it.
                item.setText(position==0?"":names.get(position));
                item.setTextColor(Color.BLACK); item.setTextSize(15); item.setGravity(Gravity.CENTER_VERTICAL); item.setMinHeight(position==0?0:dp(48)); item.setPadding(dp(16),0,dp(16),0);
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,position==0?0:dp(48)));
                item.setImportantForAccessibility(position==0 ? android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO : android.view.View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                return item;
            }
            // Together with areAllItemsEnabled returning false, this stops taps on row 0; it can
            // still be selected in code, which clearFields relies on.
            @Override public boolean isEnabled(int position){ return position>0; }
            @Override public boolean areAllItemsEnabled(){ return false; }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone.setAdapter(adapter);
        /* The spinner is only enabled when a tariff or test table was loaded. */
        zone.setEnabled(tariff!=null||testTable!=null); zone.setBackground(NativeStyle.surface(getContext(),true)); zone.setPadding(0,0,0,0); addView(zone,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));
        // Quick-mode fields live in quickBox, and itemised pieces go into piecesBox inside
        // detailBox; selectMode shows exactly one of the two containers.
        quickBox=box(); quick=new PieceFields(false); quickBox.addView(quick.root); addView(quickBox,space());
        detailBox=new LinearLayout(getContext()); detailBox.setOrientation(VERTICAL);
        piecesBox=new LinearLayout(getContext()); piecesBox.setOrientation(VERTICAL); detailBox.addView(piecesBox);
        Button add=button("AÑADIR BULTO"); detailBox.addView(add,space());
        // The 101st tap shows a toast instead of adding a piece.
        add.setOnClickListener(v -> { if(pieces.size()<100) addPiece(); else Toast.makeText(getContext(),"Máximo 100 líneas",Toast.LENGTH_SHORT).show(); });
        addView(detailBox,space());
        if(tariff!=null) {
            // The declared value field is created only if insurance, the cash-on-delivery charge
            // or any supplement uses a declared-value basis with a positive rate; otherwise
            // declaredValue stays null and number() returns null for it.
            boolean needsDeclaredValue=(tariff.insurance!=null&&tariff.insurance.basis==Tariff.Basis.DECLARED_VALUE&&tariff.insurance.rate.signum()>0) || (tariff.codCharge!=null&&tariff.codCharge.basis==Tariff.Basis.DECLARED_VALUE&&tariff.codCharge.rate.signum()>0);
            for(Tariff.Charge charge:tariff.supplements) {
                if(charge.basis==Tariff.Basis.DECLARED_VALUE&&charge.rate.signum()>0) needsDeclaredValue=true;
                // Only optional supplements get a checkbox, and toggling one refreshes
                // immediately.
                if(charge.optional){ CheckBox box=check(charge.label); extras.put(charge.id,box); addView(box,space()); box.setOnCheckedChangeListener((b,c)->refresh()); }
            }
            if(needsDeclaredValue){ LinearLayout box=new LinearLayout(getContext()); box.setOrientation(VERTICAL); declaredValue=input(box,"VALOR DECLARADO ("+tariff.currency+")",false); addView(box,space()); }
        }
        cod=check("CONTRARREEMBOLSO"); addView(cod,space());
        cod.setButtonTintList(null); cod.setButtonDrawable(R.drawable.tariff_checkbox);
        // The reimbursement box starts hidden and the checkbox listener reveals it; shipment()
        // reads the amount only while cod is ticked, so an amount left typed in after unticking is
        // not sent.
        LinearLayout codBox=new LinearLayout(getContext()); codBox.setOrientation(VERTICAL); codAmount=input(codBox,"IMPORTE DEL REEMBOLSO"+(tariff!=null?" ("+tariff.currency+")":""),false); codBox.setVisibility(GONE); addView(codBox,space());
        cod.setOnCheckedChangeListener((b,c)->{codBox.setVisibility(c?VISIBLE:GONE);refresh();});
        LinearLayout actions=new LinearLayout(getContext()); actions.setOrientation(HORIZONTAL);
        Button calculate=button("CALCULAR"); Button clear=button("BORRAR");
        actions.addView(calculate,new LayoutParams(0,dp(48),1f)); LayoutParams clearParams=new LayoutParams(0,dp(48),1f);clearParams.leftMargin=dp(8); actions.addView(clear,clearParams); addView(actions,space());
        output=box(); output.addView(text("DESGLOSE",14,true)); output.addView(result,space()); output.setVisibility(GONE); addView(output,space());
        calculate.setOnClickListener(v->calculate());
        clear.setOnClickListener(v->clearFields());
        zone.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id){refresh();}
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent){refresh();}
        });
        quickButton.setOnClickListener(v->selectMode(false,quickButton,detailButton));
        detailButton.setOnClickListener(v->selectMode(true,quickButton,detailButton));
        // Starts with one itemised piece ready for detailed mode; selectMode(false) does not clear
        // inputs here because detailed already starts false, so changed is false.
        addPiece(); selectMode(false,quickButton,detailButton);
    }

    /**
     * Applies a mode: clears inputs only on a real switch, moves the totals line into the visible
     * container, styles the selected button black with white text, and then refreshes.
     */
    private void selectMode(boolean next, Button quickButton, Button detailButton) {
        boolean changed=detailed!=next;
        detailed=next;
        quickBox.setVisibility(detailed?GONE:VISIBLE); detailBox.setVisibility(detailed?VISIBLE:GONE);
        /* Switching between quick and itemised entry clears every input. */
        if(changed) clearFields();
        attachTotals();
        Button[] buttons={quickButton,detailButton};
        for(Button button:buttons){ boolean selected=button==(detailed?detailButton:quickButton); button.setSelected(selected); GradientDrawable drawable=NativeStyle.surface(getContext(),true); if(selected)drawable.setColor(Color.BLACK); button.setBackground(drawable); button.setTextColor(selected?Color.WHITE:Color.BLACK); }
        refresh();
    }

    /**
     * Each new piece is appended to both the list and the layout; its remove listener drops it
     * from both, renumbers the rest and moves the totals line to the new last piece.
     */
    private void addPiece() {
        PieceFields fields=new PieceFields(true); pieces.add(fields); piecesBox.addView(fields.root,space());
        fields.remove.setOnClickListener(v->{ pieces.remove(fields); piecesBox.removeView(fields.root); renumberPieces(); attachTotals(); refresh(); });
        renumberPieces();
        attachTotals(); refresh();
    }
    /**
     * Headings and remove-button descriptions are one-based and follow list order, so removing
     * piece 2 of 3 relabels the old third as "BULTO 2".
     */
    private void renumberPieces(){ for(int i=0;i<pieces.size();i++){ PieceFields p=pieces.get(i); p.heading.setText("BULTO "+(i+1)); p.remove.setContentDescription("Eliminar bulto "+(i+1)); } }

    /**
     * A view can have only one parent, so totals is detached before being re-added. In detailed
     * mode it goes under the last piece, and with no pieces it stays detached.
     */
    private void attachTotals(){
        if(totals.getParent()!=null)((ViewGroup)totals.getParent()).removeView(totals);
        if(!detailed)quickBox.addView(totals,space());
        else if(!pieces.isEmpty())pieces.get(pieces.size()-1).root.addView(totals,space());
    }

    /**
     * Hides the keyboard, empties every existing text field, resets to a single blank piece,
     * unticks all checkboxes and reselects the placeholder zone. Those resets fire listener
     * refreshes along the way, and the last refresh runs on the final state.
     */
    private void clearFields(){
        clearFocus();
        InputMethodManager input=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(input!=null)input.hideSoftInputFromWindow(getWindowToken(),0);
        for(EditText field:new EditText[]{quick.kg,quick.l,quick.w,quick.h,codAmount,declaredValue})
            if(field!=null)field.setText("");
        pieces.clear(); piecesBox.removeAllViews(); addPiece();
        cod.setChecked(false);
        for(CheckBox box:extras.values())box.setChecked(false);
        zone.setSelection(0);
        refresh();
    }

    /**
     * Snapshot of the form: itemised pieces or the quick entry depending on mode, the ticked
     * supplement ids, a null zone while the placeholder is selected, and a reimbursement amount
     * only when cod is ticked. Both callers catch IllegalArgumentException raised while building
     * it.
     */
    private Shipment shipment() {
        List<Shipment.Piece> list=new ArrayList<>();
        if(detailed)for(PieceFields piece:pieces)list.add(piece.read()); else list.add(quick.read());
        Set<String> selected=new HashSet<>();
        for(Map.Entry<String,CheckBox>entry:extras.entrySet())if(entry.getValue().isChecked())selected.add(entry.getKey());
        return new Shipment(zone.getSelectedItemPosition()>0?zone.getSelectedItem().toString():null, list, detailed, cod!=null&&cod.isChecked(), cod!=null&&cod.isChecked()?number(codAmount):null, number(declaredValue), selected);
    }

    private void refresh() {
        // Listeners can fire while the constructor is still creating widgets, and until quick and
        // zone exist there is nothing to read.
        if(quick==null||zone==null)return;
        // Any edit invalidates a shown breakdown, so it stays hidden until CALCULAR is pressed
        // again.
        result.setText(""); if(output!=null)output.setVisibility(GONE);
        // Invalid input only hides the totals line here; calculate is the place where the error
        // message reaches the user.
        try {
            TariffCalculator.Totals sum=TariffCalculator.previewTotals(shipment());
            // The test table's density takes precedence over the tariff's, and with neither only
            // the volume is shown. For 0.12 m³ and a density of 250, the line reads "0.12 m³  ·
            // 30 kg volumétricos".
            BigDecimal density=testTable!=null?testTable.kgPerCubicMetre:(tariff==null?null:tariff.kgPerCubicMetre);
            totals.setText(sum.allDimensions?plain(sum.volumeM3)+" m³"+(density==null?"":"  ·  "+plain(sum.volumeM3.multiply(density))+" kg volumétricos"):"");
            totals.setVisibility(sum.allDimensions?VISIBLE:GONE);
        } catch(IllegalArgumentException e){ totals.setText(""); totals.setVisibility(GONE); }
    }

    /**
     * Validates in order: a zone must be chosen, the shipment must pass previewTotals (its result
     * is discarded), and a ticked cod needs a positive amount. Any failure hides the output and
     * shows the exception message as a toast. The test-table path renders a preview and returns;
     * otherwise the tariff is priced for today's date.
     */
    private void calculate() {
        try {
            if(zone.getSelectedItemPosition()==0) throw new IllegalArgumentException("Selecciona una tarifa");
            Shipment shipment=shipment(); TariffCalculator.previewTotals(shipment);
            if(shipment.cod&&(shipment.codAmount==null||shipment.codAmount.signum()<=0)) throw new IllegalArgumentException("Introduce el importe del contrarreembolso");
            output.setVisibility(VISIBLE); if(testTable!=null){showPreview(new TariffCalculator().preview(testTable,shipment),shipment);return;}
            // showPreview may have replaced output's children, so the heading and the shared
            // result view are re-added before the tariff path writes into result.
            output.removeAllViews(); output.addView(text("DESGLOSE",14,true)); output.addView(result,space());
            TariffCalculator.Result calculation=new TariffCalculator().calculate(tariff,shipment,LocalDate.now());
            // An unavailable calculation prints its reason with every amount as "Consultar",
            // adding the two cash-on-delivery lines only when cod is ticked.
            if(!calculation.available()) {
                result.setText("Consultar\n"+calculation.reason+"\n\nPortes: Consultar\nSeguro: Consultar\nSuplementos: Consultar\nBase imponible: Consultar\nIVA: Consultar\nTotal del transporte: Consultar"+(cod.isChecked()?"\nSuplemento de reembolso: Consultar\nTotal que debe cobrarse: Consultar":""));
                return;
            }
            // The order is fixed: billable and volumetric weight, portes, insurance, and the
            // supplement subtotal. Then come one indented line per applied supplement in tariff
            // order, the cash-on-delivery supplement, base, VAT and transport total.
            StringBuilder text=new StringBuilder("Peso facturable: ").append(plain(calculation.billableKg)).append(" kg\nPeso volumétrico: ").append(calculation.volumetricKg==null?"No aplicado":plain(calculation.volumetricKg)+" kg");
            line(text,"Portes",calculation.portes); line(text,"Seguro",calculation.insurance); line(text,"Suplementos (sin reembolso)",calculation.supplements);
            for(Tariff.Charge charge:tariff.supplements) if(calculation.supplementLines.containsKey(charge.id)) line(text,"  "+charge.label,calculation.supplementLines.get(charge.id));
            line(text,"Suplemento contrarreembolso",calculation.codSupplement); line(text,"Base imponible",calculation.base); line(text,"IVA",calculation.vat); line(text,"Total del transporte",calculation.transport);
            if(cod.isChecked()){line(text,"Importe del reembolso",calculation.reimbursement);line(text,"Total que debe cobrarse",calculation.collect);}
            result.setText(text.toString());
        } catch(IllegalArgumentException e){ output.setVisibility(GONE); Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show(); }
    }

    /**
     * A null amount prints "Consultar"; otherwise the plain amount is followed by the tariff
     * currency, or by "EUR" when no tariff was loaded, as can happen in review with only a test
     * table.
     */
    private void line(StringBuilder text, String label, BigDecimal amount){ text.append('\n').append(label).append(": ").append(amount==null?"Consultar":amount.toPlainString()+" "+(tariff==null?"EUR":tariff.currency)); }

    /**
     * Builds a two-column summary: the zone, then weight, per-piece or quick dimensions, volume
     * and volumetric weight when the preview has input. A breakdown follows, in which a missing
     * entry shows "Consultar" for each amount. The commission percentage is the table rate times
     * 100, so a rate of 0.02 shows "COMISIÓN (2%)".
     */
    private void showPreview(PublishedTable.Preview preview, Shipment shipment) {
        output.removeAllViews(); output.addView(text("RESUMEN",13,true));
        tableRow("Tarifa",shipment.zone,false);
        if(preview.input!=null){
            tableRow("Peso total", preview.input.realKg==null?"No introducido":plain(preview.input.realKg)+" kg",false);
            // Detailed mode lists weight and dimensions for each piece, labelled by one-based
            // index; quick mode shows a single "Medidas" row for its one piece.
            for(int i=0;i<shipment.pieces.size();i++){ Shipment.Piece piece=shipment.pieces.get(i); String dimensions=piece.dimensionsPresent()?plain(piece.lengthCm)+" × "+plain(piece.widthCm)+" × "+plain(piece.heightCm)+" cm":"Sin medidas"; if(shipment.detailed){ tableRow("Bulto "+(i+1)+" · Peso",piece.kg==null?"No introducido":plain(piece.kg)+" kg",false); tableRow("Bulto "+(i+1)+" · Medidas",dimensions,false); } else tableRow("Medidas",dimensions,false); }
            tableRow("Volumen total",preview.input.allDimensions?plain(preview.input.volumeM3)+" m³":"Sin medidas",false);
            tableRow("Peso volumétrico",preview.volumetricKg!=null?plain(preview.volumetricKg)+" kg":"Sin medidas",false);
        }
        if(shipment.cod)tableRow("Contrarreembolso",moneyText(preview.reimbursement),false);
        PublishedTable.Entry entry=preview.entry;
        if(!preview.available())note("Consultar: "+preview.reason);
        separator(); output.addView(text("DESGLOSE",14,true),space()); tableRow("PORTES",moneyText(entry==null?null:entry.portes),true);
        tableRow("REEMBOLSO",shipment.cod?moneyText(preview.reimbursement):"-",true);
        if(shipment.cod)tableRow("COMISIÓN ("+plain(testTable.codRate.multiply(new BigDecimal("100")))+"%)",moneyText(preview.nominalCodSupplement),true);
        tableRow("SEGURO",moneyText(entry==null?null:entry.insurance),true);
        tableRow("BASE IMPONIBLE",moneyText(entry==null?null:entry.base),true); tableRow("IVA",moneyText(entry==null?null:entry.vat),true);
        if(shipment.cod)tableRow("TOTAL PORTES",moneyText(entry==null?null:entry.publishedTotal),true);
        // The final figure comes from preview.provisionalTotal with
        // PublishedTable.COD_TAX_PREVIEW, and its label changes to include the reimbursement when
        // cod is ticked.
        separator(); tableRow(shipment.cod?"TOTAL (Portes + Reembolso)":"TOTAL",moneyText(preview.provisionalTotal(PublishedTable.COD_TAX_PREVIEW)),true);
    }
    /**
     * Keeps at least two decimals without dropping extra ones and uses a decimal comma: 12.5
     * becomes "12,50 €", 3.125 stays "3,125 €", and null becomes "Consultar".
     */
    private String moneyText(BigDecimal amount){
        return amount==null?"Consultar":amount.setScale(Math.max(2,amount.scale())).toPlainString().replace('.',',')+" €";
    }

    /**
     * Each row is a label and a right-aligned, selectable value in weighted columns. TOTAL rows
     * use 17sp with a bold label, sub rows use 14sp with a bold value, and other rows use 12sp.
     */
    private void tableRow(String key, String value, boolean sub) {
        LinearLayout row=new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); row.setGravity(Gravity.TOP); row.setBaselineAligned(false);
        boolean total="TOTAL".equals(key)||"TOTAL (Portes + Reembolso)".equals(key);
        int size=total?17:(sub?14:12);
        TextView label=text(key,size,total), number=text(value,size,sub);
        number.setGravity(Gravity.END); number.setTextIsSelectable(true);
        // The long total label is kept on one line and auto-sized between 10 and 17sp. "TOTAL"
        // (characters 0 to 5) is bold, and the bracketed part from index 6, after the space, is
        // shrunk to 70%. A 1.6 weight gives this label more width than its value.
        if("TOTAL (Portes + Reembolso)".equals(key)) { label.setTypeface(null,Typeface.NORMAL); label.setSingleLine(true); label.setAutoSizeTextTypeUniformWithConfiguration(10,17,1,TypedValue.COMPLEX_UNIT_SP); SpannableString span=new SpannableString(key); span.setSpan(new StyleSpan(Typeface.BOLD),0,5,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); span.setSpan(new RelativeSizeSpan(.70f),6,key.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); label.setText(span); }
        label.setPadding(0,0,dp(8),0);
        row.addView(label,new LayoutParams(0,LayoutParams.WRAP_CONTENT,"TOTAL (Portes + Reembolso)".equals(key)?1.6f:1f));row.addView(number,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1f));
        row.setPadding(0,dp(sub?6:3),0,dp(sub?6:3));output.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    }

    private void note(String value){TextView note=text(value,11,false);note.setTextColor(Color.DKGRAY);output.addView(note,space());}

    private void separator() {
        View line=new View(getContext()); line.setBackgroundColor(NativeStyle.BORDER);
        LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,dp(1)); params.topMargin=dp(8); params.bottomMargin=dp(8); output.addView(line,params);
    }

    /**
     * Opens a read-only dialog over the test table. It counts priced and "Consultar" entries, and
     * for each entry with issues it prints the source row, zone, upperKg, amounts and issue texts.
     * The summary counts are inserted at the start after the loop, because they are known only
     * once every entry has been seen.
     */
    private void review(Activity dialogContext) {
        StringBuilder text=new StringBuilder("PRUEBAS · Solo lectura\nSe conserva cada importe original. Diferencia = base + IVA − total publicado.\n");
        int prices=0, consults=0, broken=0;
        for(PublishedTable.Entry entry:testTable.entries) {
            if(entry.consult)consults++; else prices++;
            java.util.List<String> issues=entry.issues();
            if(issues.isEmpty())continue;
            broken++; text.append("\nFila ").append(entry.sourceRow).append(" · ").append(entry.zone).append(" · ").append(plain(entry.upperKg)).append(" kg");
            line(text,"Portes",entry.portes); line(text,"Seguro",entry.insurance); line(text,"Base",entry.base); line(text,"IVA",entry.vat); line(text,"Total publicado",entry.publishedTotal); line(text,"Total calculado del Excel",entry.sourceCalculatedTotal); line(text,"Diferencia del Excel",entry.sourceDifference);
            for(String issue:issues)text.append('\n').append(issue); text.append('\n');
        }
        text.insert(0,prices+" precios · "+consults+" Consultar · "+broken+" filas con diferencias\n\n");
        text.append("\nSeguro específico por tramo, no inferido de un porcentaje. Pendiente verificar con la fotografía original, vigencia, zonas, pesos, suplementos y contrarreembolso.");
        TextView body=text(text.toString(),14,false); body.setTextIsSelectable(true); body.setPadding(dp(16),dp(12),dp(16),dp(12));
        ScrollView scroll=new ScrollView(getContext()); scroll.addView(body);
        AlertDialog dialog=new AlertDialog.Builder(getContext()).setTitle("REVISIÓN DEL TARIFARIO").setView(scroll).setPositiveButton("CERRAR",null).create();
        // The dialog's buttons exist only once it is shown, so the button colour and a window
        // height of 75% of the screen are set in the show listener; a 2400-pixel-tall display
        // gives 1800 pixels.
        dialog.setOnShowListener(shown->{ dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK); if(dialog.getWindow()!=null)dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,(int)(getResources().getDisplayMetrics().heightPixels*.75f)); });
        dialog.show();
    }

    /**
     * Strips trailing zeros so that 30.000 prints "30" and 1.50 prints "1.5"; toPlainString keeps
     * 100 from appearing as 1E+2 after stripping.
     */
    private static String plain(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }
    /**
     * A missing or empty field yields null rather than zero, which the summary shows as "No
     * introducido" or "Sin medidas".
     */
    private static BigDecimal number(EditText field) { return field==null||field.length()==0?null:Shipment.decimal(field.getText().toString()); }

    /**
     * One set of weight and dimension fields. With header true it is a boxed itemised piece with a
     * numbered badge and a remove button; otherwise it is a bare block for quick entry, whose
     * heading and remove stay null.
     */
    private final class PieceFields {
        final LinearLayout root; final EditText kg,l,w,h; final Button remove; final TextView heading;
        PieceFields(boolean header){
            root=header?box():new LinearLayout(getContext()); root.setOrientation(VERTICAL);
            // The remove button is a square whose side equals the badge height. That height is the
            // font's ascent-to-descent span, rounded up, plus the badge's 4dp top and bottom
            // padding, so the two header elements line up.
            if(header) { LinearLayout top=new LinearLayout(getContext()); top.setOrientation(HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); heading=text("",11,true);heading.setGravity(Gravity.CENTER);heading.setTextColor(Color.WHITE);heading.setIncludeFontPadding(false);heading.setPadding(dp(8),dp(4),dp(8),dp(4));GradientDrawable headingBg=new GradientDrawable();headingBg.setColor(Color.BLACK);headingBg.setCornerRadius(dp(4));heading.setBackground(headingBg);int headingHeight=(int)Math.ceil(heading.getPaint().descent()-heading.getPaint().ascent())+heading.getPaddingTop()+heading.getPaddingBottom();top.addView(heading,new LayoutParams(LayoutParams.WRAP_CONTENT,headingHeight)); View spacer=new View(getContext()); top.addView(spacer,new LayoutParams(0,1,1f)); remove=button("×");remove.setTextSize(20);remove.setTextColor(Color.WHITE);remove.setIncludeFontPadding(false);remove.setMinWidth(0);remove.setMinimumWidth(0);remove.setMinHeight(0);remove.setMinimumHeight(0);remove.setPadding(0,0,0,0);remove.setGravity(Gravity.CENTER);GradientDrawable removeBg=new GradientDrawable();removeBg.setColor(Color.BLACK);removeBg.setCornerRadius(dp(4));remove.setBackground(removeBg);remove.setTextSize(16); top.addView(remove,new LayoutParams(headingHeight,headingHeight)); LayoutParams headerParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); headerParams.bottomMargin=dp(2); root.addView(top,headerParams); }
            else{heading=null;remove=null;}
            LinearLayout main=row(root); kg=input(column(main),header?"PESO (kg)":"PESO TOTAL (kg)",false);
            LinearLayout dimensions=row(root); l=input(column(dimensions),"LARGO (cm)",false); w=input(column(dimensions),"ANCHO (cm)",false); h=input(column(dimensions),"ALTO (cm)",false);
            EditText[] measures={kg,l,w,h};
            // Chains the keyboard action through weight, length, width and height: Next moves
            // focus to the following field, and the last field's Done clears focus and hides the
            // keyboard. The focus ids resolve because input() gives every field a generated view
            // id.
            for(int index=0;index<measures.length;index++){
                EditText current=measures[index], next=index+1<measures.length?measures[index+1]:null;
                current.setImeOptions(next==null?EditorInfo.IME_ACTION_DONE:EditorInfo.IME_ACTION_NEXT);
                if(next!=null){current.setNextFocusForwardId(next.getId());current.setNextFocusDownId(next.getId());}
                current.setOnEditorActionListener((view,action,event)->{
                    if(action==EditorInfo.IME_ACTION_NEXT&&next!=null){next.requestFocus();return true;}
                    if(action==EditorInfo.IME_ACTION_DONE){current.clearFocus();InputMethodManager input=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);if(input!=null)input.hideSoftInputFromWindow(current.getWindowToken(),0);return true;}
                    return false;
                });
            }
        }
        /**
         * Empty fields become null parts of the piece, and the last argument is always 1.
         */
        Shipment.Piece read(){return new Shipment.Piece(number(kg),number(l),number(w),number(h),1);}
    }

    private LinearLayout row(LinearLayout parent){LinearLayout row=new LinearLayout(getContext());row.setOrientation(HORIZONTAL);parent.addView(row,space());return row;}
    /**
     * Columns share the row by equal weight, with a 6dp gap before every column but the first, so
     * the three dimension fields split the width evenly.
     */
    private LinearLayout column(LinearLayout row){LinearLayout column=new LinearLayout(getContext());column.setOrientation(VERTICAL);LayoutParams params=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1f);
        if(row.getChildCount()>0)params.leftMargin=dp(6);row.addView(column,params);return column;}
    /**
     * whole selects an integer-only keypad instead of one allowing decimals; input is capped at 20
     * characters, and every field shares the refresh watcher.
     */
    private EditText input(LinearLayout parent,String caption,boolean whole){
        parent.addView(text(caption,12,true)); EditText field=new EditText(getContext());field.setId(android.view.View.generateViewId());field.setSingleLine(true);field.setTextSize(16);field.setTextColor(Color.BLACK);field.setGravity(Gravity.CENTER);
        field.setInputType((whole?0:InputType.TYPE_NUMBER_FLAG_DECIMAL)|InputType.TYPE_CLASS_NUMBER); field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(20)});
        field.setBackground(NativeStyle.surface(getContext(),true)); field.setPadding(dp(6),dp(4),dp(6),dp(4));
        parent.addView(field,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48))); field.addTextChangedListener(watcher); return field;
    }
    private CheckBox check(String label){CheckBox check=new CheckBox(getContext());check.setText(label);check.setTextColor(Color.BLACK);check.setTextSize(14);check.setButtonTintList(android.content.res.ColorStateList.valueOf(Color.BLACK));return check;}
    private LinearLayout box(){LinearLayout box=new LinearLayout(getContext());box.setOrientation(VERTICAL);box.setPadding(dp(12),dp(10),dp(12),dp(12));box.setBackground(NativeStyle.surface(getContext(),false));return box;}
    private TextView text(String value,int size,boolean bold){TextView text=new TextView(getContext());text.setText(value);text.setTextSize(size);text.setTextColor(Color.BLACK);text.setTypeface(null,bold?Typeface.BOLD:Typeface.NORMAL);return text;}
    private Button button(String value){Button button=new Button(getContext());button.setText(value);button.setTextSize(14);button.setTextColor(Color.BLACK);button.setTypeface(null,Typeface.BOLD);button.setMinHeight(dp(48));NativeStyle.flat(button);button.setBackground(NativeStyle.surface(getContext(),true));return button;}
    private LayoutParams space(){LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);params.topMargin=dp(6);return params;}
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) is 132 pixels.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
