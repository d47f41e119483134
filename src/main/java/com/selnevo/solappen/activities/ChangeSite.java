/*
 * Lets the user edit the server host saved under "site" in the app's private preferences file,
 * named from the packageName string plus ".save". The field starts with the saved value, or with
 * the siteUrl string when none is saved. Saving stores the trimmed text and closes the screen, and
 * the title comes from the caller's "title" extra.
 */
package com.selnevo.solappen.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.solappen.R;

/** Edits the "site" setting: the server host that every screen talks to. */
public class ChangeSite extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_site);
        setTitle(getIntent().getStringExtra("title"));
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);
        String siteUrl = prefs.getString("site", "");
        // A missing key reads as "" through the default, so the first run also falls back to the
        // built-in host.
        if (siteUrl.length() <= 0) {
            siteUrl = getString(R.string.siteUrl);
        }
        final EditText etSite = findViewById(R.id.etSite);
        etSite.setText(siteUrl);
        findViewById(R.id.btnSaveSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once, so a screen that resumes next
                // already reads the new host.
                prefs.edit().putString("site", etSite.getText().toString().trim()).apply();
                finish();
            }
        });
    }
}
