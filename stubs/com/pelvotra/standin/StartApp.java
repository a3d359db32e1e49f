package com.pelvotra.standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvero.pelvotra.PelvoTraLEManager;
import com.pelvotra.smartride.MainActivity;
import com.pelvotra.smartride.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * STAND-IN: the start. Launches MainActivity under Robolectric as Android would, on a phone in use
 * with BLE and the stand-in board in range; runs the connect flow, writes a screenshot of the
 * control screen to target/smartride.png and prints the state reached.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartApp {
    @Test
    public void start() throws Exception {
        PhoneHost host = new PhoneHost();
        host.phoneInUse(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PelvoTraBoard board = new PelvoTraBoard(main.getString(R.string.device_name));
        PelvoTraLEManager manager = (PelvoTraLEManager) host.startService();
        ActivityController<Activity> connect = host.launch(main);
        board.advertise();
        PhoneHost.idleUntil(() -> connect.get().isFinishing());
        host.returnResult(main, connect.get());

        View screen = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/smartride.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("State reached: " + manager.getConnectionState()
                + (main.isFinishing() ? ", app ended" : ", control screen shown"));
    }
}
