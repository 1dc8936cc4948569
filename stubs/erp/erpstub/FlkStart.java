// The start of the app on this machine: the host's part and no more. Starts the ERP stand-in with
// its sample data, points the app at it, launches the app from its manifest in Robolectric, signs in
// as worker 1001, and saves screenshots of the login screen and the main menu under target/.
// Run: mvn -B test -Dtest=FlkStart
package erpstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.calnetro.flk.AppHost;
import com.calnetro.flk.MainActivity;
import com.calnetro.flk.NesLogin;
import com.calnetro.flk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlkStart {
    @Test
    public void start() throws Exception {
        AppHost.start();
        NesLogin login = Robolectric.buildActivity(NesLogin.class,
                Intent.makeMainActivity(new android.content.ComponentName("com.calnetro.flk", NesLogin.class.getName()))).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("abc");
        screenshot(login, "target/flk-login.png");
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppHost.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.idle();
        screenshot(main, "target/flk-main.png");
        AppHost.stop();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("FLK screenshot: " + file);
    }
}
