package com.garneren.insync_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): runs the app's launcher on this device stand-in, with a Google account on it,
 * follows it to the main screen, prints what the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        InsyncAndroidActivity main;
        if (Boolean.getBoolean("pick")) {
            // As a user does: sign-in on the accounts screen, then the device's account.
            main = Host.signIn(Host.ACCOUNT);
        } else {
            Host.addGoogleAccount(Host.ACCOUNT, DocsStandIn.token(Host.ACCOUNT));
            PasscodeLockActivity launcher = Robolectric.buildActivity(PasscodeLockActivity.class).setup().get();
            main = Host.startNext(launcher, InsyncAndroidActivity.class);
        }
        show(main);
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName());
        List<String> lines = new ArrayList<String>();
        describe(root, lines);
        for (String line : lines)
            System.out.println(line);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png);
    }

    /** The shown texts in layout order; each list row on one line. */
    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<String>();
                describe(list.getChildAt(i), row);
                lines.add("  [row] " + String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), lines);
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0)
                text = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                lines.add(text.toString());
        }
    }
}
