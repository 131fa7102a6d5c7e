/*
 * Shows a fixed Spanish explanation of how health data is read, synced, stored and used by the
 * assistant, as a padded text view inside a scroll view so long text stays reachable.
 */
package com.melnevio.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public final class HealthPermissionsActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        // Padding values are raw pixels, not density-scaled units, so the visible spacing changes
        // with screen density.
        super.onCreate(state); TextView text = new TextView(this); text.setPadding(32, 48, 32, 32);
        text.setText("Salud conectada en Melnevio\n\nMelnevio lee las categorías que autorices para mostrar actividad, cuerpo y descanso junto a tu alimentación. No escribe datos en Health Connect. La sincronización se realiza al abrir o reanudar la app y cuando pulsas Sincronizar.\n\nLos datos se guardan en tu cuenta Melnevio; no se comparten con colaboradores. En Salud puedes desconectar, borrar las importaciones y permitir o retirar por separado su uso por Sabi. Desconectar conserva el historial; borrar importaciones conserva tus registros manuales.\n\nSabi sólo utiliza el resumen con tu permiso y conexión activos. Sus sugerencias no son diagnósticos y no cambian tus objetivos automáticamente. Puedes revisar también los permisos en los ajustes de Health Connect.");
        // Wrapping the text in a ScrollView lets it scroll on small screens instead of being
        // clipped.
        ScrollView scroll = new ScrollView(this); scroll.addView(text); setContentView(scroll);
    }
}
