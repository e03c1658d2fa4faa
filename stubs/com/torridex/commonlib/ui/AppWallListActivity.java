// Stand-in for the maker's library screen that lists its other apps: a plain screen that opens.
package com.torridex.commonlib.ui;

import android.app.Activity;
import android.os.Bundle;

public class AppWallListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("More apps");
    }
}
