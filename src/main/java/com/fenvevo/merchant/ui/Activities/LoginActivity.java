/*
 * Empty AppCompatActivity subclass; all of its behaviour comes from the superclass.
 */
package com.fenvevo.merchant.ui.Activities;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
