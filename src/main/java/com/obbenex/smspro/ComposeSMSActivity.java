/*
 * Activity that only displays the compose_sms layout and holds no state or logic of its own.
 */
package com.obbenex.smspro;

import android.app.Activity;
import android.os.Bundle;

public class ComposeSMSActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_sms);
    }
}
