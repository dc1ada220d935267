// Stand-in for the URL launcher plugin's web view screen: it closes on the plugin's "close action" broadcast.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import app.support.CloseActionReceiver;

public class WebViewActivity extends Activity {
    private CloseActionReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeReceiver = new CloseActionReceiver(this, 1);
        registerReceiver(closeReceiver, new IntentFilter("close action"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
