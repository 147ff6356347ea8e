package link.acgfine.unpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import documents.FolderProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each job of the app from MainActivity, over the storage stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File dir;
    FolderProvider storage;
    MainActivity activity;
    ActivityController<MainActivity> controller;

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
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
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
        press(text);
        settle();
    }

    void press(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // A list row takes its tap through the list's item click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.isClickable()) view.performClick();
        else ((AdapterView<?>) view.getParent()).performItemClick(view,
                ((AdapterView<?>) view.getParent()).getPositionForView(view), 0);
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(activity).clearNextStartedActivities();
        report.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(storage.tree(dir),
                storage.id(new File(dir, "split"))), view.getData());
    }

    @Test public void volumeNamesGroupIntoOrderedSetsPerFolder() throws Exception {
        new File(dir, "sub").mkdir();
        for (String name : new String[] {"b.part2.rar", "b.part1.rar", "c.r01", "c.rar", "c.r00", "d.z02",
                "d.zip", "d.z01", "notes.txt.001", "sub/e.tar.gz", "sub/c.rar"})
            Files.write(new File(dir, name).toPath(), new byte[1]);
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        ArrayList<String> sets = new ArrayList<>();
        for (DocStore.Group group : Jobs.current.groups) {
            ArrayList<String> parts = new ArrayList<>();
            for (DocStore.Item part : group.parts) parts.add(part.name);
            sets.add(group.folder + ":" + String.join(",", parts));
        }
        assertEquals(Arrays.asList(":b.part1.rar,b.part2.rar", ":c.rar,c.r00,c.r01", ":d.zip,d.z01,d.z02",
                "sub:c.rar", "sub:e.tar.gz"), sets);
    }

    @Test public void selectionPicksWhatIsExtractedAndRescanFindsNewFiles() throws Exception {
        copy("mixed.zip");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        copy("album.7z");
        tap("重新扫描");
        assertEquals(2, Jobs.current.groups.size());
        tap("取消全选");
        tap("mixed.zip");
        tap("智能解压");
        assertEquals("已解压 1 个压缩包", report());
        assertTrue(new File(dir, "mixed/one.txt").exists());
        assertFalse(new File(dir, "album").exists());
    }

    String report() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    Intent picked(File... files) {
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", storage.document(files[0])));
        for (int i = 1; i < files.length; i++)
            data.getClipData().addItem(new ClipData.Item(storage.document(files[i])));
        return data;
    }

    @Test public void pickedFilesAskForAnOutputFolderAndResume() throws Exception {
        File zip = copy("mixed.zip");
        File out = temp.newFolder("Out");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择压缩包");
        answer(picked(zip));
        assertEquals(1, Jobs.current.groups.size());
        assertTrue(find(activity.getWindow().getDecorView(), "解压位置，选择输出文件夹") != null);
        tap("智能解压");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(new Intent().setData(storage.tree(out)));
        assertEquals("已解压 1 个压缩包", report());
        assertEquals("two", Files.readString(new File(out, "mixed/two.txt").toPath()).trim());
        assertFalse(Jobs.current.groups.get(0).selected);
    }

    @Test public void sharedArchivesAreScannedAndNonContentUrisDropped() throws Exception {
        File zip = copy("mixed.zip");
        File album = copy("album.7z");
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, storage.document(zip)));
        assertEquals(1, Jobs.current.groups.size());
        File twin = new File(temp.newFolder("Other"), "mixed.zip");
        Files.copy(zip.toPath(), twin.toPath());
        ArrayList<Uri> many = new ArrayList<>(Arrays.asList(storage.document(zip),
                storage.document(album), Uri.fromFile(zip), storage.document(twin)));
        Intent more = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, many);
        controller.newIntent(more);
        settle();
        assertEquals(Arrays.asList(storage.document(zip), storage.document(album), storage.document(twin)),
                Jobs.current.files);
        // The two mixed.zip from different folders are two archives, not one set.
        assertEquals(3, Jobs.current.groups.size());
    }

    @Test public void passwordsBuiltInThenCustomAddedAndRemovedInSettings() throws Exception {
        copy("locked.7z");
        copy("custom.zip");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        tap("智能解压");
        assertEquals("已解压 1 个，跳过 1 个", report());
        assertEquals("one", Files.readString(new File(dir, "one.txt").toPath()).trim());
        assertFalse(new File(dir, "custom").exists());
        tap("设置");
        activity.input.setText("secret");
        tap("添加");
        assertEquals(Arrays.asList("secret"), Jobs.current.custom());
        tap("返回");
        for (DocStore.Group group : Jobs.current.groups) group.selected = group.name().equals("custom.zip");
        // custom.zip also holds an empty encrypted file, on which a built-in password passes.
        tap("智能解压");
        assertEquals("已解压 1 个压缩包", report());
        assertEquals("two", Files.readString(new File(dir, "custom/two.txt").toPath()).trim());
        tap("设置");
        tap("移除密码");
        confirm();
        assertTrue(Jobs.current.custom().isEmpty());
        tap("复制密码");
        assertEquals("unpackly.example", clipboard());
        activity.input.setText("draft");
        activity = controller.recreate().get();
        settle();
        assertEquals("draft", activity.input.getText().toString());
        tap("返回");
        confirm();
        assertEquals(Arrays.asList("draft"), Jobs.current.custom());
    }

    String clipboard() {
        return ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void adCopiesAndOpensItsAddress() {
        launch(new Intent(Intent.ACTION_MAIN));
        tap("Cos合集就来Gallery，无水印/无广告/原图在线查看or压缩包下载/命名规范，仓鼠党必选！，点击复制并打开 https://gallery.example");
        assertEquals("https://gallery.example", clipboard());
        assertEquals(Uri.parse("https://gallery.example"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test public void closesItselfAfterFullSuccessWhenSet() throws Exception {
        copy("mixed.zip");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("设置");
        tap("全部成功后自动关闭");
        tap("返回");
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        tap("智能解压");
        assertTrue(activity.isFinishing());
        assertTrue(new File(dir, "mixed/one.txt").exists());
    }

    @Test public void sameNameFolderWhenSmartIsOffAndFreeNamesForClashes() throws Exception {
        copy("album.7z");
        new File(dir, "album").mkdir();
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        tap("设置");
        tap("智能解压");
        tap("返回");
        assertTrue(find(activity.getWindow().getDecorView(), "解压到同名文件夹") != null);
        tap("解压到同名文件夹");
        assertEquals("已解压 1 个压缩包", report());
        assertTrue(new File(dir, "album (1)/album/cover.txt").exists());
        assertEquals(0, new File(dir, "album").list().length);
    }

    @Test public void extractAndDeleteRemovesEveryVolumeAfterConfirming() throws Exception {
        for (int i = 1; i <= 4; i++) copy("split.7z.00" + i);
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        tap("智能解压并删除");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("共 4 个文件，包含分卷"));
        confirm();
        assertEquals("已解压 1 个压缩包", report());
        assertEquals(Arrays.asList("split"), Arrays.asList(dir.list()));
        assertTrue(Jobs.current.groups.isEmpty());
    }

    @Test public void missingVolumeAndDamagedArchiveAreReportedAndKept() throws Exception {
        copy("split.7z.001");
        copy("split.7z.003");
        Files.write(new File(dir, "broken.zip").toPath(), new byte[] {'P', 'K', 3, 4, 9, 9, 9});
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        tap("智能解压并删除");
        confirm();
        assertEquals("已解压 0 个，跳过 2 个", report());
        String details = ((TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getChildAt(0)).getText().toString();
        assertTrue(details, details.contains("broken.zip　压缩包已损坏或格式不受支持")
                && details.contains("split.7z.001　缺少分卷"));
        assertTrue(new File(dir, "broken.zip").exists());
        assertTrue(new File(dir, "split.7z.001").exists());
        assertEquals(3, dir.list().length);
    }

    @Test public void batchRunsInTheForegroundServiceAndCanBeCancelled() throws Exception {
        copy("mixed.zip");
        launch(new Intent(Intent.ACTION_MAIN));
        tap("选择文件夹");
        answer(new Intent().setData(storage.tree(dir)));
        CountDownLatch hold = new CountDownLatch(1);
        Jobs.current.worker.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        press("智能解压");
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BatchService.class.getName(), started.getComponent().getClassName());
        BatchService service = Robolectric.buildService(BatchService.class, started).create()
                .startCommand(0, 1).get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat, notice.getSmallIcon().getResId());
        assertFalse(shadowOf(service).isStoppedBySelf());
        press("取消解压");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        settle();
        assertEquals("已取消 · 已完成 0 个", report());
        assertFalse(new File(dir, "mixed").exists());
        assertEquals(BatchService.class.getName(), shadowOf(activity.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    @Test public void licenceShowsSevenZipText() {
        launch(new Intent(Intent.ACTION_MAIN));
        tap("设置");
        tap("7-Zip 开源许可");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Igor Pavlov"));
    }
}
