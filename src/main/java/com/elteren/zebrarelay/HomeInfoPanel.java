/*
 * Builds a fixed vertical list of nine information entries, each an icon beside a bold title and a
 * description, with thin dividers between entries. The constructor does all the work from three
 * parallel arrays read at the same index, so entry i takes titles[i], descriptions[i] and
 * icons[i]. dp converts every size and margin from density-independent units into pixels.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HomeInfoPanel extends LinearLayout {
    HomeInfoPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(NativeStyle.surface(context, false));
        setPadding(dp(14), dp(4), dp(14), dp(4));

        // The three arrays must stay the same length and in the same order; the loop runs to
        // titles.length, so a shorter descriptions or icons array throws
        // ArrayIndexOutOfBoundsException.
        String[] titles = {
                "DeCA",
                "DIRECTRICES",
                "ASISTENTE",
                "DeCA TEST",
                "DeCA LOGS",
                "WEB MOD",
                "NOTICIAS",
                "BUZÓN",
                "SIMULADOR"
        };
        String[] descriptions = {
                "Accede a tu Documento electrónico de Control Administrativo.",
                "Accede a la información detallada acerca de las directrices de actuación.",
                "Herramienta que nos guiará paso a paso en diferentes situaciones.",
                "Al activar esta opción, haremos un seguimiento del tiempo transcurrido desde la activación hasta que detectemos los primeros documentos en nuestro DeCA. El seguimiento realizará una consulta web cada 5 minutos durante un máximo de una hora y se detendrá al detectar documentos o al finalizar ese plazo. Si ya hay documentos en la primera consulta, se indicará que estaban disponibles, sin atribuirles una hora de carga.\n\nPara evitar un consumo excesivo de datos, esta opción se podrá activar una única vez al día por usuario, aunque utilice varios dispositivos, de lunes a viernes, entre las 7:00 y las 10:00 (hora peninsular). Es necesario tener conexión para activarla. Estos valores no son definitivos y se irán ajustando según las necesidades.",
                "Desde aquí podremos consultar el historial de los DeCA TEST que hayamos realizado.",
                "Al activar esta opción, modificamos el aspecto y algunas funciones de la web de nuestro DeCA. Entre sus ventajas se encuentran la búsqueda de documentos y una presentación optimizada para el teléfono. El acceso automático con los datos guardados funciona también con esta opción desactivada.",
                "Accede a las últimas noticias.",
                "Tenemos un buzón disponible para que puedas enviarnos cualquier error detectado, sugerencia o consulta.",
                "Herramienta que nos ayuda a simular y comprobar nuestra facturación en unos sencillos pasos."
        };
        int[] icons = {
        		R.drawable.ic_home_deca, 
                R.drawable.ic_menu_directives, 
                R.drawable.ic_home_robot, 
                R.drawable.ic_first_deca, 
                R.drawable.ic_admin_logs_solid, 
                R.drawable.ic_home_web_mod, 
                R.drawable.ic_menu_news, 
                R.drawable.ic_admin_mailbox_solid, 
                R.drawable.ic_home_simulator
        };
        // Each pass adds one row and, except on the last pass, one divider, so nine titles give
        // nine rows and eight dividers.
        for (int index = 0; index < titles.length; index++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(72));
            row.setPadding(0, dp(16), 0, dp(16));

            ImageView icon = new ImageView(context);
            icon.setImageResource(icons[index]);
            // The black tint replaces each drawable's own colours, so the icons match the black
            // text.
            icon.setColorFilter(Color.BLACK);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The title also serves as the icon's content description for accessibility services.
            icon.setContentDescription(titles[index]);
            row.addView(icon, new LayoutParams(dp(32), dp(32)));

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(VERTICAL);
            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setTextSize(14);
            title.setText(titles[index]);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            text.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // An empty description leaves only the title in the column, with no blank TextView and
            // no stray 5dp gap.
            if (!descriptions[index].isEmpty()) {
                TextView description = new TextView(context);
                description.setText(descriptions[index]);
                description.setTextColor(Color.BLACK);
                description.setTextSize(14);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(5);
                text.addView(description, lp);
            }
            // The step list is added only to the entry whose title matches this text exactly, so
            // renaming that title in the array drops the instructions without any error.
            if ("DeCA TEST".equals(titles[index])) {
                TextView instructions = new TextView(context);
                instructions.setText("Pasos a seguir:\n\n1. Leer los albaranes en reparto.\n\n2. Activar el ‘DeCA TEST’.\n\n3. No debes hacer nada más, ‘DeCA TEST’ escanea la web de forma autónoma.");
                instructions.setTextColor(Color.BLACK);
                instructions.setTextSize(14);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(12);
                text.addView(instructions, lp);
            }
            // Zero width with weight 1 gives the text column all the width left after the 32dp
            // icon and the 18dp margin, so long descriptions wrap instead of widening the row.
            LayoutParams textLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textLp.leftMargin = dp(18);
            row.addView(text, textLp);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (index < titles.length - 1) {
                View rule = new View(context);
                rule.setBackgroundColor(Color.rgb(222, 222, 222));
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
                // The 50dp indent equals the 32dp icon plus the 18dp text margin, so each divider
                // starts under the text column and not under the icon.
                lp.leftMargin = dp(50);
                addView(rule, lp);
            }
        }
    }

    /**
     * Rounds to the nearest pixel instead of truncating: at density 2.75, dp(14) is 38.5 and
     * becomes 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
