// Stand-in for the game's own main activity, which is another program: the one that the
// manifest meta-data ReleaseDataNextActivityClassName names. It only says that it has started.
package com.bz.release.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game started");
        setContentView(text);
    }
}
