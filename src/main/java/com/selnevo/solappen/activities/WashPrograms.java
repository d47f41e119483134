package com.selnevo.solappen.activities;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that the app starts; the first commit holds nothing of what it shows. */
public class WashPrograms extends AppCompatActivity {
}
