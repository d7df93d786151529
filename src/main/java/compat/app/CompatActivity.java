package compat.app;

import androidx.activity.ComponentActivity;

/**
 * Base of the app's web activities: androidx's ComponentActivity, which gives
 * registerForActivityResult.
 */
public class CompatActivity extends ComponentActivity {
}
