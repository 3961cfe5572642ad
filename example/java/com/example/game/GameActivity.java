package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The game's own entry activity, named by GAME_ENTRY: the SDK watches it start.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("game running");
        setContentView(view);
    }
}
