/*
 * Drives MainActivity through the taps read from system properties and prints what each step
 * leaves behind. start builds the activity, then for each tap either types into the first shown
 * EditText or calls press, which clicks a matching dialog button or view. An activity started for
 * a result is answered through answer. settle pumps the main looper until Jobs.current reports
 * READY, so every step waits for background work before show prints the screen, the dialog,
 * started activities and any new toast. The toast field carries the last printed toast from one
 * show call to the next.
 */
package link.acgfine.unpack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import documents.FolderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric over the folder -Dfolder=DIR, which the storage stand-in serves
 * as the phone's shared storage, and taps what -Dtaps names (texts, descriptions or dialog
 * buttons, comma-separated; 输入=TEXT types into the input field). Pickers are answered with DIR,
 * or with every file in it, and each step prints what the screen, dialog and toasts show (a
 * field's error in angle brackets).
 *
 * mvn -q test -Pstart -Dfolder=DIR -Dtaps=选择文件夹,智能解压
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    MainActivity activity;
    FolderProvider storage;
    File folder;
    String toast;

    @Test public void start() {
        // getAbsoluteFile gives even a relative name, such as the default ".", a parent, and it is
        // that parent that gets registered.
        folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        storage = FolderProvider.register(folder.getParentFile());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the first show.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        show("启动");
        // Taps are split on commas, so a tap's text cannot itself contain one.
        for (String tap : System.getProperty("taps", "选择文件夹,智能解压").split(",")) {
            // substring(3) drops the three-character prefix, leaving only the text to type. Typing
            // neither settles nor prints; the next tap's output shows its effect.
            if (tap.startsWith("输入=")) {
                ((EditText) find(activity.getWindow().getDecorView(), EditText.class, null))
                        .setText(tap.substring(3));
                continue;
            }
            press(tap);
            // Peek first, because getNextStartedActivityForResult consumes the entry; at most one
            // picker is answered per tap.
            Intent picker = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).getNextStartedActivityForResult().intent;
            if (picker != null) {
                // Delivers the answer to the activity's onActivityResult, then settle waits for
                // whatever job that result starts.
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer(picker));
                settle();
            }
            show(tap);
        }
    }

    Intent answer(Intent picker) {
        // The tree picker gets the folder as a tree; any other picker gets every plain file in the
        // folder as ClipData items.
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()))
            return new Intent().setData(storage.tree(folder));
        Intent data = new Intent();
        // Subfolders are skipped. The first file creates the ClipData with an empty label and
        // later files are appended, so a folder without files yields an Intent with no ClipData.
        for (File file : folder.listFiles())
            if (file.isFile())
                if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", storage.document(file)));
                else data.getClipData().addItem(new ClipData.Item(storage.document(file)));
        return data;
    }

    void press(String text) {
        // An open dialog's buttons are matched before any view, checked as positive, negative,
        // then neutral.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL})
                if (dialog.getButton(which) != null && text.equals(dialog.getButton(which).getText().toString())) {
                    dialog.getButton(which).performClick();
                    settle();
                    return;
                }
        // Returns the first view, depth-first, whose text or content description equals the tap;
        // hidden subtrees are not searched.
        View view = find(activity.getWindow().getDecorView(), null, text);
        if (view == null) throw new AssertionError("屏幕上没有“" + text + "”");
        // A list row takes its tap through the list's item click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        // The climb stops at a clickable ancestor or at a row whose parent is an AdapterView. The
        // row gets its position from getPositionForView and an id of 0.
        if (view.isClickable()) view.performClick();
        else ((AdapterView<?>) view.getParent()).performItemClick(view,
                ((AdapterView<?>) view.getParent()).getPositionForView(view), 0);
        settle();
    }

    View find(View view, Class<?> type, String text) {
        // A hidden view and all of its children never match, so text on a hidden screen is
        // ignored.
        if (!view.isShown()) return null;
        // ?: binds looser than ||, so with a type only isInstance decides. Without one, a view
        // matches either as a TextView with equal text or by its content description; equals
        // returns false on a null description.
        if (type != null ? type.isInstance(view) : view instanceof TextView
                && text.equals(((TextView) view).getText().toString()) || text.equals(view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper until the worker has handed back everything it was given. */
    void settle() {
        // Caps the wait at 600000 ms, ten minutes.
        long end = System.currentTimeMillis() + 600000;
        // do-while idles the looper at least once, even for taps that start no job. The 20 ms
        // sleep lets the worker post results before the second idle runs them.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idle();
        } while (Jobs.current.mode != Jobs.READY && System.currentTimeMillis() < end);
    }

    void show(String step) {
        ArrayList<String> texts = new ArrayList<>();
        // Texts come out in depth-first order, joined with " | ".
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + step + "\n" + String.join(" | ", texts));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // button() turns a missing button into "", so the printed list always has three
            // entries.
            System.out.println("[对话框] " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                    + "\n" + Arrays.asList(button(dialog, AlertDialog.BUTTON_POSITIVE),
                    button(dialog, AlertDialog.BUTTON_NEGATIVE), button(dialog, AlertDialog.BUTTON_NEUTRAL)));
            // The dialog's own views, such as the report's details that finishJob sets as its view.
            texts.clear();
            // Same depth-first collection, over the dialog's own window.
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println(String.join(" | ", texts));
        }
        // Drains every activity started since the last show, printing its action and data.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("[打开] " + opened.getAction() + " " + opened.getData());
        String latest = ShadowToast.getTextOfLatestToast();
        // A toast prints only when its text differs from the one seen at the previous step, so an
        // identical toast in the next step is not repeated.
        if (latest != null && !latest.equals(toast)) System.out.println("[提示] " + latest);
        toast = latest;
    }

    String button(AlertDialog dialog, int which) {
        return dialog.getButton(which) == null ? "" : dialog.getButton(which).getText().toString();
    }

    void collect(View view, ArrayList<String> texts) {
        if (!view.isShown()) return;
        // A TextView with text adds that text. Any other shown view, or an empty TextView, adds
        // its content description in brackets instead.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null)
            texts.add("[" + view.getContentDescription() + "]");
        // A field's error follows its text, in angle brackets.
        if (view instanceof TextView && ((TextView) view).getError() != null)
            texts.add("<" + ((TextView) view).getError() + ">");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
