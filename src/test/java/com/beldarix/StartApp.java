package com.beldarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;

import bookserver.BookServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as its host and the stand-in server behind the proxy:
 * the launcher's WelcomeActivity, then the screen it hands over to. Prints what each screen shows and saves a
 * picture of the main screen to target/screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * There are no assertions: this passes unless launching, drawing or saving throws.
     */
    @Test
    public void start() throws Exception {
        // Version 1 is not newer than the app, the same as the AppTestBase default.
        BookServer server = BookServer.start(1).useAsProxy();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        WelcomeActivity splash = AppTestBase.launch();
        show("splash", splash);
        Intent next = AppTestBase.nextStarted(splash);
        System.out.println("splash hands over to " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(EBookActivity.class, next).setup().get();
        // Two seconds of real time while the main thread runs, so the main screen's network
        // replies arrive before it is printed.
        AppTestBase.waitMillis(2000);
        show("main screen", main);
        View root = main.getWindow().getDecorView();
        // Without an explicit measure and layout, the decor view has no size here and draws
        // nothing. 480x800 matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // NATIVE graphics mode on the class is what makes this draw real pixels.
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, relative to the working directory.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture of the main screen: target/screen.png");
        server.stop();
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
