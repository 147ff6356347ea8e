package link.acgfine.unpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import documents.FolderProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each job of the app from MainActivity, over the storage stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File dir;
    FolderProvider storage;
    MainActivity activity;

    @Before public void start() throws Exception {
        Jobs.current = null;
        dir = temp.newFolder("Download");
        storage = FolderProvider.register(temp.getRoot());
    }

    File copy(String name) throws Exception {
        File file = new File(dir, name);
        try (InputStream in = getClass().getResourceAsStream("/archives/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until Jobs' worker has nothing left to hand back. */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        } while (Jobs.current.mode != Jobs.READY && System.currentTimeMillis() < end);
        assertEquals(Jobs.READY, Jobs.current.mode);
    }

    View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the control that shows text, or the row around it that takes the tap. */
    void tap(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Answers the picker that the last tap opened. */
    void answer(Intent result) {
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, result);
        settle();
    }

    @Test public void folderScanGroupsVolumesAndSmartExtractBesideThem() throws Exception {
        copy("mixed.zip");
        copy("album.7z");
        for (int i = 1; i <= 4; i++) copy("split.7z.00" + i);
        Files.writeString(new File(dir, "notes.txt").toPath(), "no archive");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        ArrayList<String> names = new ArrayList<>();
        for (DocStore.Group group : Jobs.current.groups) names.add(group.name());
        assertEquals(Arrays.asList("album.7z", "mixed.zip", "split.7z.001"), names);
        assertEquals(4, Jobs.current.groups.get(2).parts.size());
        tap("智能解压");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已解压 3 个压缩包", shadowOf(report).getTitle().toString());
        assertEquals("cover", Files.readString(new File(dir, "album/cover.txt").toPath()).trim());
        assertEquals("one", Files.readString(new File(dir, "mixed/one.txt").toPath()).trim());
        assertEquals(3000, new File(dir, "split/noise.bin").length());
        assertTrue(new File(dir, "mixed.zip").exists());
    }
}
