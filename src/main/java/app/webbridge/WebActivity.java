/*
 * Activity built on CompatActivity whose onCreate only calls the superclass and adds nothing.
 */
package app.webbridge;

import android.os.Bundle;

import compat.app.CompatActivity;

public class WebActivity extends CompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
