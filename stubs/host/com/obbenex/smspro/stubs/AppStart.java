package com.obbenex.smspro.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbenex.smspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: runs the app as a phone would, under Robolectric. It puts the phone's stand-ins in
 * place, fills them from -Ddata=FILE (stubs/sample.txt by default), grants the three permissions,
 * makes -Ddefault=PACKAGE the default SMS app (this app by default), launches the launcher
 * activity that the manifest names, waits for the list and prints what the screen shows.
 * Not a test: mvn test does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(System.getProperty("default", app.getPackageName()));
        Phone.load(new File(System.getProperty("data", "stubs/sample.txt")));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View progress = activity.findViewById(R.id.progressBar);
        Phone.idleUntil(() -> progress.getVisibility() != View.VISIBLE);

        StringBuilder screen = new StringBuilder("\n===== " + activity.getTitle() + " =====\n");
        TextView banner = activity.findViewById(R.id.msgNotDefaultError);
        if (banner.getVisibility() == View.VISIBLE) {
            screen.append("[").append(banner.getText()).append("]\n");
        }
        ListView list = activity.findViewById(R.id.SMSList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            screen.append(text(row, R.id.msgFromTextview)).append(" | ").append(text(row, R.id.msgContentTextview))
                    .append(" | ").append(text(row, R.id.msgDateTextview)).append('\n');
        }
        TextView empty = activity.findViewById(R.id.noconversationText);
        if (empty.getVisibility() == View.VISIBLE) {
            screen.append(empty.getText()).append('\n');
        }
        System.out.println(screen.append("=====\n"));
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
