package com.motorola.commandcenter2.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.motorola.commandcenter2.R;

/**
 * Shows how to refresh the weather over the app; a tap dismisses it for good.
 */
public class RefreshHelpOverlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refresh_help_overlay);
        findViewById(R.id.overlay_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setShowRefreshOverlay(RefreshHelpOverlayActivity.this, false);
                finish();
            }
        });
    }
}
