/*
 * Builds its screen in code as a single ListView whose rows come from the main_entries string
 * array, and routes each tapped row by its position.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screen and the four bundled PDFs.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_entries)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position counts, not the row text. Position 0 opens Audio45698, 1 to 3 run
        // Pdf23986 to Pdf23988, and any other position runs Pdf23989. Reordering main_entries
        // therefore needs this switch changed to match.
        switch (position) {
        case 0:
            startActivity(new Intent(this, Audio45698.class));
            break;
        case 1:
            new Pdf23986().runIntent(this);
            break;
        case 2:
            new Pdf23987().runIntent(this);
            break;
        case 3:
            new Pdf23988().runIntent(this);
            break;
        default:
            new Pdf23989().runIntent(this);
            break;
        }
    }
}
