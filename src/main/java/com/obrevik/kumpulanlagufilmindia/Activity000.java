/*
 * Builds a tappable list from the class names in R.array.audio_screens. onCreate turns each name
 * into its manifest label for display, and onItemClick starts the class at the tapped position, so
 * the titles and screens arrays must stay aligned by index.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped. It is also
 * the screens' up-navigation parent (R.array.activity_000_classes).
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept after onCreate so that onItemClick can map a tapped position back to its class name.
     */
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.audio_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = String.valueOf(getPackageManager()
                        .getActivityInfo(new ComponentName(this, screens[i]), 0).loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // A class with no manifest entry is listed under its raw class name instead of a
                // label.
                titles[i] = screens[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
