/*
 * An AppCompatActivity that adds no fields or methods of its own.
 */
package com.fenvevo.merchant.ui.Activities;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
