package com.mellador.common.activity;

import android.app.Activity;
import android.os.Bundle;

public class BrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue #5: BrowserActivity");
    }
}
