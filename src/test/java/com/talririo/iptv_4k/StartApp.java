package com.talririo.iptv_4k;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// The README's start command (mvn test -Dtest=StartApp): starts the app as a launcher does and
// prints the texts of the screen it shows. The plain test run skips it.
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
