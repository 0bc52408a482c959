/*
 * Tests photo selection and capture end to end. A bridge call makes AppActivity start the picker
 * or the camera for a result. The test plays the other app's part through the shadow activity and
 * content resolver, and the bridge replies with ntPath. A successful result must be copied into
 * the cache directory as a PNG of the same size, and a cancelled one replies an empty path. Native
 * graphics mode makes the JPEG written and the PNG read real encodings.
 */
package com.dortelin.pokerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/** Photos from the picker and the camera, handed back through AppActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgePhotoTest extends AppTestBase {
    private static byte[] image() {
        // A 4 by 3 red bitmap saved as JPEG, so the app must re-encode it to produce a PNG.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The path the script was given, after checking that it holds the image as a PNG in the cache. */
    private String ntPath() {
        // The latest reply answers the photo result just delivered.
        JsbBridgeTest.CallInfo reply = JsbBridgeTest.CallInfo.fromJSON(replies().get(replies().size() - 1));
        String path = (String) new Gson().fromJson(reply.data, Map.class).get("ntPath");
        if (!path.isEmpty()) {
            // A non-empty path must sit directly in the cache dir and decode as a 4 by 3 PNG,
            // showing the size was kept and the format changed.
            assertEquals(activity.getCacheDir(), new File(path).getParentFile());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap png = BitmapFactory.decodeFile(path, options);
            assertEquals("image/png", options.outMimeType);
            assertEquals(4, png.getWidth());
            assertEquals(3, png.getHeight());
        }
        return path;
    }

    @Test
    public void selectPhotoRepliesAPngCopyOrNothingWhenCancelled() {
        call("selectPhoto", null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content Uri serves the JPEG bytes to whoever opens it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image()));
        // The picker's choice travels as the result intent's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(ntPath().endsWith(".png"));

        call("selectPhoto", null);
        // A cancel with no intent must still be answered, with an empty path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", ntPath());
    }

    @Test
    public void takePhotoRepliesAPngCopyOrNothingWhenCancelled() throws Exception {
        call("takePhoto", null);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app supplies the output Uri itself, so the test reads it from the camera intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // Writing the JPEG there plays the camera's part.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(image());
        }
        // The result carries no data, so the app must use the Uri it kept when starting the
        // camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(ntPath().endsWith(".png"));

        call("takePhoto", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", ntPath());
    }
}
