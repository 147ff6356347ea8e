/*
 * Builds the app's only screen in code, with no layout resources: a header, then either the
 * settings page, the progress view of a running job, or the picker with the list of found archive
 * groups and a footer with the extract buttons. Scan and extraction state lives in a shared Jobs
 * object that onCreate obtains. The activity sets itself as its observer in onStart and clears it
 * in onStop and onDestroy, and implements draw, progress and finishJob as its listener callbacks.
 * Archives arrive through share intents or the system document pickers, whose results go to
 * jobs.scan. Each redraw throws away and rebuilds the whole view tree, keeping only the list
 * scroll position and the password draft.
 */
package link.acgfine.unpack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MainActivity extends Activity implements Jobs.Listener {
    /**
     * FULL and AUTO equal the MATCH_PARENT and WRAP_CONTENT layout constants; add passes them
     * through unscaled because it converts only positive sizes. FOLDER, FILES and OUTPUT are the
     * request codes that pick sends and onActivityResult tells apart.
     */
    static final int FULL = -1, AUTO = -2, FOLDER = 101, FILES = 102, OUTPUT = 103, RW = 3;
    Jobs jobs;
    FrameLayout root;
    LinearLayout body;
    ListView list;
    FilesAdapter adapter;
    ProgressBar bar;
    TextView counter, pickAll, go, del, progressTitle, progressDetail, progressStatus,
            progressPercent, time;
    EditText input;
    LinearLayout ownRows;
    /**
     * settings selects the settings page in draw. tiny and shortWide are screen-size classes fixed
     * in onCreate and read by every builder to shrink heights and rearrange rows.
     */
    boolean dark, shortWide, settings, tiny;
    float dens;
    /**
     * Colors are filled by palette. oldPos and oldY carry the list scroll position across redraws.
     * pending holds an extract action (1 plain, 2 with delete) that is waiting for an output
     * folder to be picked, or 0 when nothing waits.
     */
    int bg, card, ink, sub, muted, line, blue, bgBlue, tintBlue, danger, subRed, onBlue, oldPos,
            oldY, pending;
    /**
     * Unsaved password text carried through recreation; showSettings puts it back into the field
     * and then empties it.
     */
    String draft = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        dens = getResources().getDisplayMetrics().density;
        // Must run before any view is built, because every builder reads the color fields it sets.
        palette();
        jobs = Jobs.get(this);
        // pending survives recreation, so a picker result that arrives in a recreated activity can
        // still resume the waiting action.
        if (saved != null) {
            settings = saved.getBoolean("settings");
            pending = saved.getInt("pending");
            draft = saved.getString("draft", "");
        }
        Configuration cfg = getResources().getConfiguration();
        // Example: a 640dp-tall screen is tiny; a 400dp-tall, 800dp-wide landscape phone is both
        // tiny and shortWide.
        tiny = cfg.screenHeightDp < 655;
        shortWide = cfg.screenHeightDp < 415 && cfg.screenWidthDp >= 460;
        Window win = getWindow();
        win.setStatusBarColor(bg);
        win.setNavigationBarColor(card);
        // The window draws edge to edge; the insets listener below turns system bar, cutout and
        // keyboard insets back into padding on root.
        if (Build.VERSION.SDK_INT >= 30) win.setDecorFitsSystemWindows(false);
        // Light mode adds the light status and navigation bar flags so the system icons draw dark
        // on the pale background.
        int flags = dark
                ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        win.getDecorView().setSystemUiVisibility(flags);
        root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets in = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(in.left, in.top, in.right, in.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            // The body stays centered and capped at 680dp. At density 2 with no side insets on a
            // 1600px-wide window, width is min(1360, 1600) = 1360px. Layout is requested only when
            // the width changes, which keeps repeated inset passes from triggering endless
            // relayouts.
            int width = Math.min(dp(680), v.getWidth() - v.getPaddingLeft()
                    - v.getPaddingRight());
            if (width > 0 && body != null && body.getLayoutParams().width != width) {
                body.getLayoutParams().width = width;
                body.requestLayout();
            }
            return insets;
        });
        body = column();
        // Width used before the first inset pass arrives: the screen width, capped the same way.
        int page = Math.min(getResources().getDisplayMetrics().widthPixels, dp(680));
        root.addView(body, new FrameLayout.LayoutParams(page, -1, Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // The launch intent is handled only on a fresh start. After recreation the same intent
        // comes back from getIntent, and handling it again would rescan the shared files.
        if (saved == null) handle(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws unless the settings page with its live input field is still built, so text typed
        // before a stop and start is kept.
        jobs.observer = this;
        if (!settings || input == null) draw();
        // When no job runs, this shows any message, skipped count or report that Jobs produced
        // while no observer was set.
        if (jobs.mode == Jobs.READY) finishJob();
    }

    @Override
    protected void onStop() {
        // Clears the observer only if it still points here, so a newer instance that already
        // registered is not unhooked.
        if (jobs.observer == this) jobs.observer = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (jobs.observer == this) jobs.observer = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("settings", settings);
        out.putInt("pending", pending);
        // The draft is saved only while the settings field exists; otherwise draft is left out and
        // restores as an empty string.
        if (settings && input != null) out.putString("draft", input.getText().toString());
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves settings, then while a job runs asks to cancel it, and only when idle
        // leaves the activity.
        if (settings) {
            leaveSettings();
            return;
        }
        if (jobs.mode != Jobs.READY) {
            cancelPrompt();
            return;
        }
        super.onBackPressed();
    }

    private void handle(Intent intent) {
        // Shares that arrive while a job runs are dropped.
        if (intent == null || jobs.mode != Jobs.READY) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> files = fromIntent(intent);
            if (!files.isEmpty()) {
                settings = false;
                jobs.scan(null, files, true);
            }
        }
    }

    /**
     * Collects URIs from the intent data, the clip data and EXTRA_STREAM (a single Uri for SEND, a
     * list for SEND_MULTIPLE). The LinkedHashSet drops a URI that appears in several of these
     * places while keeping first-seen order. Clip items without a URI add null, which the final
     * filter removes along with every non-content scheme.
     */
    ArrayList<Uri> fromIntent(Intent intent) {
        LinkedHashSet<Uri> set = new LinkedHashSet<>();
        if (intent.getData() != null) set.add(intent.getData());
        if (intent.getClipData() != null)
            for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                set.add(intent.getClipData().getItemAt(i).getUri());
        Parcelable one = Intent.ACTION_SEND.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
        if (one instanceof Uri) set.add((Uri) one);
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) set.addAll(many);
        }
        set.removeIf(uri -> uri == null || !"content".equals(uri.getScheme()));
        return new ArrayList<>(set);
    }

    @Override
    public void draw() {
        // Callbacks can arrive after the activity has begun finishing; building views then would
        // be wasted.
        if (isFinishing() || isDestroyed()) return;
        if (list != null) {
            // Captures the scroll before the old list is discarded; showFiles restores it.
            oldPos = list.getFirstVisiblePosition();
            oldY = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        }
        // Drops references to views of the previous tree. A null input also tells onStart that the
        // settings page has to be rebuilt.
        list = null;
        input = null;
        body.removeAllViews();
        header();
        // Settings takes priority over the progress view, and the picker shows only when no job
        // runs.
        if (settings) showSettings();
        else if (jobs.mode != Jobs.READY) showProgress();
        else {
            choose();
            showFiles();
            footer();
        }
    }

    void header() {
        // Arguments after the child are width and height in dp (or FULL/AUTO), margins left, top,
        // right and bottom in dp, and weight.
        LinearLayout head = add(body, row(), FULL, tiny ? 44 : 62, 12, 0, 8, 0, 0);
        if (settings)
            add(head, iconButton("back", "返回", ink, v -> leaveSettings()), 44, 44);
        else add(head, icon("logo", blue), 32, 32, 6, 0, 10, 0, 0);
        TextView title = single(settings ? "设置" : "自动解压", shortWide ? 18 : 21, ink, true);
        // On short wide screens the title only wraps its text so the banner fits in the same row;
        // elsewhere the title takes the remaining width.
        if (shortWide && !settings) add(head, title, AUTO, FULL);
        else grow(head, title, FULL);
        if (!settings) {
            // The banner sits inside the header row on short wide screens, otherwise on its own
            // full-width row below.
            LinearLayout ad = shortWide ? add(head, row(), 0, 32, 14, 0, 6, 0, 1)
                    : add(body, row(), FULL, tiny ? 33 : 39, 16, 0, 16, 0, 0);
            tap(ad, bgBlue, 11, 0, this::advertise);
            ad.setContentDescription("Cos合集就来Gallery，无水印/无广告/原图在线查看or压缩包下载"
                    + "/命名规范，仓鼠党必选！，点击复制并打开 https://gallery.example");
            add(ad, icon("ad", blue), 17, 17, 12, 0, 9, 0, 0);
            Ticker ticker = add(ad, new Ticker(this, blue), 0, FULL, 0, 0, 12, 0, 1);
            // Pause the ticker while the banner is pressed or dragged.
            ad.setOnTouchListener((v, event) -> {
                // hold gets true on down and move and false on up or cancel. Returning false
                // leaves the event unconsumed, so the ripple and the click still run.
                ticker.hold(event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE);
                return false;
            });
            // The settings button appears only when idle, so settings cannot be opened during a
            // job.
            if (jobs.mode == Jobs.READY)
                add(head, iconButton("gear", "设置", ink, v -> {
                    settings = true;
                    draw();
                }), 46, 44);
        }
    }

    void advertise(View view) {
        try {
            copy("https://gallery.example");
            // Android 13 and later shows its own clipboard confirmation, so the toast is shown
            // only on older versions.
            if (Build.VERSION.SDK_INT < 33) toast("已复制网址");
        } catch (Exception e) {
            toast("未能复制网址");
        }
        // A separate try keeps a failed copy from stopping the browser launch.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example")));
        } catch (Exception e) {
            toast("未找到可打开网址的浏览器");
        }
    }

    void choose() {
        LinearLayout actions = add(body, row(), FULL, tiny ? 48 : 74, 16, tiny ? 6 : 14, 16, 0, 0);
        // i = 0 builds the folder button and i = 1 the archive button; the inner margins of 5dp
        // each leave a 10dp gap between them.
        for (int i = 0; i < 2; i++) {
            boolean folder = i == 0;
            LinearLayout button = add(actions, row(), 0, FULL, folder ? 0 : 5, 0, folder ? 5 : 0, 0,
                    1);
            button.setGravity(Gravity.CENTER);
            tap(button, card, 16, line, v -> pick(folder ? FOLDER : FILES));
            add(button, icon(folder ? "folder" : "zip", blue), folder ? 30 : 26, 29, 0, 0, 8, 0, 0);
            TextView caption = single(folder ? "选择文件夹" : "选择压缩包", 15, ink, true);
            caption.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
            add(button, caption, AUTO, FULL);
        }
        LinearLayout direction;
        if (shortWide) {
            direction = add(actions, row(), 0, FULL, 10, 0, 0, 0, 1.15f);
            tap(direction, card, 14, line, v -> destination());
            add(direction, icon("where", sub), 19, 19, 14, 0, 0, 0, 0);
        } else {
            direction = add(body, row(), FULL, tiny ? 42 : 52, 16, 9, 16, 0, 0);
            tap(direction, card, 14, line, v -> destination());
            add(direction, icon("where", sub), 19, 19, 14, 0, 8, 0, 0);
            add(direction, single("解压位置", 14, ink, false), AUTO, FULL);
        }
        // Shows the picked output folder; if files were picked without a folder tree it asks for
        // an output folder; otherwise it reports extraction next to the source files.
        String where = jobs.dest != null ? jobs.destName
                : jobs.tree == null && !jobs.files.isEmpty() ? "选择输出文件夹" : "原文件所在目录";
        direction.setContentDescription("解压位置，" + where);
        TextView place = grow(direction, single(where, 13, sub, false), FULL);
        place.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        pad(place, 8, 0);
        add(direction, icon("chev", muted), 15, 15, 0, 0, 12, 0, 0);
    }

    void destination() {
        // Resetting to the source location is offered only when both an output folder and a
        // scanned tree exist. With files alone there is no source folder to fall back on, so it
        // goes straight to the folder picker.
        if (jobs.dest != null && jobs.tree != null) {
            dialog().setTitle("解压位置").setItems(new String[] {"原文件所在目录", "选择其他文件夹"},
                    (d, which) -> {
                if (which == 0) {
                    jobs.dest = null;
                    jobs.destName = "";
                    draw();
                } else pick(OUTPUT);
            }).show();
        } else pick(OUTPUT);
    }

    void pick(int code) {
        // FOLDER and OUTPUT open the tree picker; FILES opens the document picker with multiple
        // selection and any MIME type.
        boolean tree = code != FILES;
        Intent intent = new Intent(tree ? Intent.ACTION_OPEN_DOCUMENT_TREE
                : Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (tree) intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        else {
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // When a folder was scanned, the tree picker starts at the location that DocStore.root
        // gives for it.
        if (tree && jobs.tree != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocStore.root(jobs.tree));
        try {
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            // Clears the waiting action so it cannot resume on some later result when no picker
            // could open.
            pending = 0;
            toast("系统文件管理器不可用");
        }
    }

    @Override
    protected void onActivityResult(int requested, int result, Intent data) {
        super.onActivityResult(requested, result, data);
        // The waiting action is taken and cleared first, so it is used up even when the pick is
        // cancelled.
        int action = pending;
        pending = 0;
        if (result != RESULT_OK || data == null || jobs.mode != Jobs.READY) return;
        Uri uri = data.getData();
        // A new selection shows its list from the top.
        oldPos = 0;
        oldY = 0;
        if (requested == FILES) {
            List<Uri> picked = fromIntent(data);
            if (!picked.isEmpty()) jobs.scan(null, picked, true);
            return;
        }
        // Folder and output results must be tree URIs; anything else is ignored.
        if (uri == null || !DocumentsContract.isTreeUri(uri)) return;
        if (requested == FOLDER) jobs.scan(uri, null, true);
        else if (requested == OUTPUT) {
            jobs.dest = uri;
            jobs.destName = folderName(uri);
            // When the folder pick came from request, the parked extract action is resumed now
            // that a destination exists.
            if (action != 0) request(action);
            else draw();
        }
    }

    /**
     * Takes the text after the last '/' or ':' in the tree document id. Examples:
     * "vol:Download/Comics" gives "Comics", "vol:Books" gives "Books", and "vol:" gives an empty
     * name.
     */
    final String folderName(Uri uri) {
        if (uri == null) return "";
        String id = DocumentsContract.getTreeDocumentId(uri);
        return id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
    }

    void showFiles() {
        // True once a source exists, either a scanned folder or picked files.
        boolean source = jobs.tree != null || !jobs.files.isEmpty();
        if (source || !jobs.groups.isEmpty()) {
            LinearLayout action = add(body, row(), FULL, tiny ? 38 : 54, 19, 0, 12, 0, 0);
            counter = grow(action, single("", 14, sub, true), FULL);
            if (jobs.tree != null)
                add(action, iconButton("refresh", "重新扫描", sub, v ->
                                jobs.scan(jobs.tree, null, false)), 40,
                        40);
            pickAll = add(action, action("全选", blue, 0, v -> {
                // If every group is selected the button clears them all; otherwise it selects all.
                boolean all = jobs.selected().size() == jobs.groups.size();
                for (DocStore.Group group : jobs.groups) group.selected = !all;
                if (adapter != null) adapter.notifyDataSetChanged();
                count();
            }), 86, 40);
        } else {
            counter = null;
            pickAll = null;
        }
        if (jobs.groups.isEmpty()) {
            LinearLayout empty = add(body, column(), FULL, 0, 16, 0, 16, 0, 1);
            empty.setGravity(Gravity.CENTER);
            // Estimates the free height in dp for the illustration. With a 700dp screen, not tiny,
            // and a source: 700 - 525 - 55 = 120, so the icon is capped at 110dp. With 680dp: 680
            // - 525 - 55 = 100, giving a 100dp icon. Below 65 the icon is left out.
            int free = getResources().getConfiguration().screenHeightDp
                    - (tiny ? 410 : 525) - (source ? 55 : 0);
            if (!shortWide && free >= 65)
                add(empty, icon("empty", blue), Math.min(110, free), Math.min(110, free));
            add(empty, text(source ? "未发现压缩包" : "尚未选择文件", 17, ink, true), AUTO, AUTO, 0, 7, 0,
                    0, 0);
            TextView tip = text(source ? "可以更换目录或直接选择压缩包"
                    : "选择文件夹可自动扫描所有子文件夹", 13, sub, false);
            tip.setGravity(Gravity.CENTER);
            // The hint shows on screens at least 420dp tall, or on short wide screens before any
            // source is chosen.
            if (getResources().getConfiguration().screenHeightDp >= 420
                    || (shortWide && !source)) add(empty, tip, AUTO, AUTO, 0, 7, 0, 0, 0);
            return;
        }
        list = add(body, new ListView(this), FULL, 0, 16, 0, 16, 0, 1);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(7));
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, dp(10));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter = new FilesAdapter());
        list.setOnItemClickListener((parent, view, position, id) -> {
            jobs.groups.get(position).selected = !jobs.groups.get(position).selected;
            adapter.notifyDataSetChanged();
            count();
        });
        // Clamps the saved position to the last item. With oldPos 12 and 5 groups the list opens
        // at item 4. groups is not empty here, so the index is never negative.
        list.setSelectionFromTop(Math.min(oldPos, jobs.groups.size() - 1), oldY);
    }

    void count() {
        // Needs go and del, which footer creates before calling this, because both are written
        // without a null check; pickAll is set whenever counter is.
        int chosen = jobs.selected().size();
        int total = jobs.groups.size();
        if (counter != null) {
            counter.setText(chosen == 0 ? total + " 个压缩包" : "已选 " + chosen + " / " + total);
            // Shows the deselect label only when every group is chosen and at least one exists.
            pickAll.setText(chosen == total && chosen != 0 ? "取消全选" : "全选");
            pickAll.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        }
        // The "smart" preference defaults to true here, matching its switch in settings.
        boolean smart = jobs.cfg.getBoolean("smart", true);
        go.setText(smart ? "智能解压" : "解压到同名文件夹");
        del.setText(smart ? "智能解压并删除" : "同名解压并删除");
        for (TextView button : new TextView[] {go, del}) {
            button.setEnabled(chosen > 0);
            // Disabled buttons are dimmed to 47% opacity.
            button.setAlpha(chosen > 0 ? 1f : 0.47f);
        }
    }

    void footer() {
        LinearLayout bottom = add(body, row(), FULL, tiny ? 61 : 80);
        bottom.setBackgroundColor(card);
        pad(bottom, 16, 0);
        go = add(bottom, action("智能解压", onBlue, blue, v -> request(1)), 0, tiny ? 45 : 50,
                0, 0, 5, 0, 1);
        del = add(bottom, action("智能解压并删除", danger, subRed,
                v -> request(2)), 0, tiny ? 45 : 50, 5, 0, 0, 0, 1.12f);
        count();
    }

    /**
     * Action 1 extracts and action 2 extracts and then deletes the originals. With no output
     * folder and no scanned tree (files only), the action is parked in pending while the output
     * picker runs, and onActivityResult resumes it.
     */
    void request(int action) {
        if (jobs.mode != Jobs.READY) return;
        List<DocStore.Group> chosen = jobs.selected();
        if (chosen.isEmpty()) return;
        if (jobs.dest == null && jobs.tree == null) {
            pending = action;
            pick(OUTPUT);
            return;
        }
        pending = 0;
        if (action == 1) {
            jobs.begin(false);
            return;
        }
        int files = 0;
        // Counts every volume of the chosen groups. Example: two groups, one with three volumes
        // and one single file, give files = 4, which is more than 2, so the message mentions the
        // split volumes.
        for (DocStore.Group group : chosen) files += group.parts.size();
        String message = "选中 " + chosen.size() + " 个压缩包"
                + (files > chosen.size() ? "（共 " + files + " 个文件，包含分卷）" : "") + "。"
                + "每个包成功解压并校验后，才会删除对应原包及其全部分卷。\n\n"
                + "删除可能不经过回收站，永久删除无法撤销。";
        // Delete always goes through this confirmation. The positive button is recolored after
        // show, because the dialog's buttons exist only once it is shown.
        dialog().setTitle("确认删除原包").setMessage(message).setNegativeButton("取消", null)
                .setPositiveButton("解压并删除", (d, i) -> jobs.begin(true)).show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(danger);
    }

    /**
     * Adds a section caption and returns the rounded card below it that the rows go into.
     */
    LinearLayout group(LinearLayout parent, String title) {
        add(parent, text(title, 13, sub, true), FULL, AUTO, 5, 17, 0, 8, 0);
        LinearLayout box = add(parent, column(), FULL, AUTO);
        box.setBackground(shape(card, 16, line));
        return box;
    }

    void showSettings() {
        ScrollView scroll = add(body, new ScrollView(this), FULL, 0, 16, 0, 16, 0, 1);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout box = column();
        scroll.addView(box);
        // The focusable container takes focus so the password field does not grab it and bring up
        // the keyboard on opening.
        box.setFocusableInTouchMode(true);
        box.requestFocus();
        LinearLayout builtIn = group(box, "内置密码");
        // Built-in passwords get a lock icon and no remove button.
        for (String value : Jobs.BUILTIN) pass(builtIn, value, true);
        LinearLayout custom = group(box, "自定义密码");
        ownRows = add(custom, column(), FULL, AUTO);
        showCustom();
        LinearLayout editor = add(custom, row(), FULL, AUTO);
        pad(editor, 5, 5);
        input = grow(editor, new EditText(this), 50);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setTextSize(15);
        input.setHint("输入解压密码");
        input.setBackground(null);
        pad(input, 11, 0);
        input.setSingleLine(true);
        // The visible-password variation shows the text and turns off suggestions. Together with
        // the IME and autofill flags below, this keeps the keyboard and autofill from learning or
        // offering what is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(512)});
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The restored draft is applied once and then cleared, so a later settings visit starts
        // empty.
        input.setText(draft);
        input.setSelection(input.length());
        draft = "";
        // Done on the keyboard saves, and returning true consumes the action.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                savePass();
                return true;
            }
            return false;
        });
        add(editor, action("添加", blue, bgBlue, v -> savePass()), 65, 42, 0, 0, 4, 0, 0);
        add(box, text("自定义密码以明文保存在本机", 12, sub, false), FULL, AUTO, 5, 8, 0, 2, 0);
        LinearLayout decode = group(box, "解压");
        // The keys "smart" (default true) and "close" (default false) must match the reads in
        // count and finishJob.
        pref(decode, "智能解压", "smart", true);
        divider(decode);
        pref(decode, "全部成功后自动关闭", "close", false);
        LinearLayout info = add(box, row(), FULL, 54, 0, 12, 0, 22, 0);
        pad(info, 15, 0);
        grow(info, text("7-Zip 开源许可", 14, sub, false), FULL);
        add(info, icon("chev", muted), 16, 16);
        tap(info, card, 14, line, v -> license());
    }

    void pref(LinearLayout parent, String title, String key, boolean fallback) {
        LinearLayout row = add(parent, row(), FULL, AUTO);
        pad(row, 15, 4);
        row.setMinimumHeight(dp(56));
        grow(row, text(title, 15, ink, false), AUTO);
        Switch toggle = add(row, new Switch(this), AUTO, 44);
        toggle.setContentDescription(title);
        toggle.setChecked(jobs.cfg.getBoolean(key, fallback));
        int off = dark ? 0xff626c7c : 0xffa7b2c4;
        int color = toggle.isChecked() ? blue : off;
        // The track and thumb drawables are captured by the listener and recolored in place on
        // each change, so nothing is rebuilt.
        GradientDrawable track = shape(color, 13, 0);
        track.setSize(dp(46), dp(24));
        toggle.setSplitTrack(false);
        toggle.setTrackTintList(null);
        toggle.setThumbTintList(null);
        toggle.setTrackDrawable(track);
        toggle.setSwitchMinWidth(dp(46));
        GradientDrawable thumb = shape(card, 12, 0);
        thumb.setSize(dp(24), dp(24));
        thumb.setStroke(dp(3), color);
        toggle.setThumbDrawable(thumb);
        toggle.setOnCheckedChangeListener((button, checked) -> {
            track.setColor(checked ? blue : off);
            thumb.setStroke(dp(3), checked ? blue : off);
            // Written as soon as the switch changes; apply saves asynchronously.
            jobs.cfg.edit().putBoolean(key, checked).apply();
        });
        // Tapping anywhere on the row flips the switch and so runs the same listener.
        tap(row, 0, 16, 0, v -> toggle.toggle());
    }

    void leaveSettings() {
        // Text left in the field prompts save, discard or cancel. Save closes the page only if
        // savePass accepts the value; on rejection the page stays open with the field's error.
        if (input != null && input.length() > 0) {
            dialog().setTitle("保存新密码？").setNegativeButton("不保存", (d, i) -> closeSettings())
                    .setPositiveButton("保存", (d, i) -> {
                        if (savePass()) closeSettings();
                    }).setNeutralButton("取消", null).show();
        } else closeSettings();
    }

    void closeSettings() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        settings = false;
        draft = "";
        draw();
    }

    /**
     * Rejects empty input and values already in jobs.passwords, setting an error on the field.
     * Otherwise it appends to the list from jobs.custom, stores it with jobs.save, clears the
     * field and rebuilds the rows. It returns true only when the value was stored.
     */
    boolean savePass() {
        String value = input.getText().toString();
        if (value.isEmpty()) input.setError("请输入密码");
        else if (jobs.passwords().contains(value)) input.setError("已在密码列表中");
        else {
            List<String> values = jobs.custom();
            values.add(value);
            jobs.save(values);
            input.setText("");
            showCustom();
            return true;
        }
        return false;
    }

    void showCustom() {
        // Rebuilds all custom rows from storage. The trailing divider separates the last one from
        // the editor row that follows.
        ownRows.removeAllViews();
        for (String value : jobs.custom()) pass(ownRows, value, false);
        if (ownRows.getChildCount() > 0) divider(ownRows);
    }

    void pass(LinearLayout rows, String value, boolean builtIn) {
        // A divider goes before each row except the first in its container.
        if (rows.getChildCount() > 0) divider(rows);
        LinearLayout row = add(rows, row(), FULL, AUTO);
        row.setMinimumHeight(dp(55));
        if (builtIn) add(row, icon("lock", muted), 18, 18, 15, 0, 0, 0, 0);
        TextView password = add(row, text(value, 16, ink, false), 0, AUTO, builtIn ? 10 : 16, 9, 0,
                9, 1);
        password.setTextIsSelectable(true);
        add(row, iconButton("copy", "复制密码", blue,
                v -> {
            copy(value);
            if (Build.VERSION.SDK_INT < 33) toast("已复制");
        }), 46, 46, 0, 0, builtIn ? 6 : 0, 0, 0);
        // Removal is by value, and List.remove drops the first equal entry; savePass keeps
        // duplicates out of the list.
        if (!builtIn) add(row, iconButton("delete", "移除密码", danger,
                        v -> dialog().setTitle("移除密码？").setMessage("此密码将从本机的自定义密码列表中删除。")
                                .setNegativeButton("取消", null).setPositiveButton("移除", (d, i) -> {
                            List<String> values = jobs.custom();
                            values.remove(value);
                            jobs.save(values);
                            showCustom();
                        }).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(danger)), 46,
                46, 0, 0, 5, 0, 0);
    }

    void copy(String value) {
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("自动解压", value));
    }

    /**
     * Reads the bundled license text as UTF-8, one line at a time, adding a newline after each. A
     * read failure shows a toast and no dialog.
     */
    void license() {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("7zip/7zip-License.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) text.append(line).append('\n');
        } catch (IOException e) {
            toast("无法读取许可");
            return;
        }
        dialog().setTitle("7-Zip 26.06").setMessage(text.toString()).setPositiveButton("关闭", null)
                .show();
    }

    @Override
    public void progress() {
        // Returns when the progress views are not built, as when another page is showing.
        if (progressTitle == null) return;
        boolean scan = jobs.mode == Jobs.SCAN;
        progressTitle.setText(scan ? "正在扫描" : jobs.phase);
        progressDetail.setText(scan ? jobs.phase : jobs.file);
        progressStatus.setText(scan ? "" : jobs.index + " / " + jobs.total);
        progressPercent.setText(scan ? "" : jobs.percent + "%");
        // Spins while scanning or before any progress: percent 0 is indeterminate, and 37 fills 37
        // of the 100 steps.
        bar.setIndeterminate(scan || jobs.percent <= 0);
        if (!scan) bar.setProgress(jobs.percent, true);
        time.setText(scan ? "" : "预计剩余时间　" + jobs.eta);
    }

    void showProgress() {
        boolean scan = jobs.mode == Jobs.SCAN;
        LinearLayout box = add(body, column(), FULL, 0, 18, 6, 18, 6, 1);
        box.setGravity(Gravity.CENTER);
        // The icon is left out on tiny screens to save height.
        if (!tiny) add(box, icon(scan ? "folder" : "zip", blue), 58, 62, 0, 0, 0, 18, 0);
        progressTitle = add(box, text("", 19, ink, true), AUTO, AUTO);
        progressDetail = add(box, text("", 14, sub, false), FULL, AUTO, 0, 8, 0, 10, 0);
        progressDetail.setGravity(Gravity.CENTER);
        progressDetail.setMaxLines(2);
        progressDetail.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout counts = add(box, row(), FULL, 33);
        progressStatus = grow(counts, text("", 13, sub, false), FULL);
        progressPercent = add(counts, text("", 14, blue, true), AUTO, FULL);
        bar = add(box, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal), FULL, 12);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(blue));
        bar.setIndeterminateTintList(ColorStateList.valueOf(blue));
        time = add(box, text("", 13, sub, false), AUTO, 36);
        add(body, action(scan ? "停止扫描" : "取消解压", blue, bgBlue, v -> cancelPrompt()), FULL, 50,
                16, 0, 16, 16, 0);
        // Fills the new views with the current state at once instead of waiting for the next
        // update.
        progress();
    }

    void cancelPrompt() {
        // A scan stops at once; extraction asks first, because the dialog warns that the running
        // task is stopped while finished results are kept.
        if (jobs.mode == Jobs.SCAN) jobs.abort();
        else dialog().setTitle("取消解压？").setMessage("已完成的结果会保留，正在解压的任务将停止。")
                .setNegativeButton("继续", null).setPositiveButton("取消解压", (d, i) -> jobs.abort()).show();
    }

    @Override
    public void finishJob() {
        if (!jobs.message.isEmpty()) {
            toast(jobs.message);
            jobs.message = "";
        }
        if (jobs.skipped > 0) {
            toast("有 " + jobs.skipped + " 个项目无法读取");
            jobs.skipped = 0;
        }
        Jobs.Report report = jobs.report;
        if (report == null || isFinishing() || isDestroyed()) return;
        jobs.report = null;
        if (report.ok() && jobs.cfg.getBoolean("close", false)) {
            finish();
            return;
        }
        // The details text sits in a scroll view so a long report stays readable inside the
        // dialog.
        TextView details = text(report.details(), 14, dark ? 0xffe4e8ef : 0xff364457, false);
        pad(details, 22, 15);
        details.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(details);
        AlertDialog.Builder builder = dialog().setTitle(report.title()).setView(scroll)
                .setPositiveButton("完成", null);
        // The open-folder button appears only when the report names a folder, and read permission
        // on it is passed to the viewer.
        if (report.lastFolder != null)
            builder.setNeutralButton("打开文件夹",
                    (d, i) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(report.lastFolder,
                            DocumentsContract.Document.MIME_TYPE_DIR).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception e) {
                    toast("请在文件管理器中打开解压位置");
                }
            });
        builder.show();
    }

    AlertDialog.Builder dialog() {
        // Dialog theme follows dark mode, so it matches the palette.
        return new AlertDialog.Builder(this, dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    void palette() {
        // Dark mode comes from the night bit of the current configuration and picks between the
        // two color sets below.
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        bg = dark ? 0xff101318 : 0xfff4f6fa;
        card = dark ? 0xff1c2129 : 0xffffffff;
        ink = dark ? 0xfff0f4fd : 0xff162037;
        sub = dark ? 0xffbdc6d5 : 0xff54637b;
        muted = dark ? 0xff99a6b9 : 0xff77849b;
        line = dark ? 0xff303846 : 0xffe4e9f1;
        blue = dark ? 0xff93bfff : 0xff155ec5;
        bgBlue = dark ? 0xff1c304c : 0xffe6f0ff;
        tintBlue = dark ? 0xff203047 : 0xffeff6ff;
        danger = dark ? 0xffffaaa8 : 0xffac3028;
        subRed = dark ? 0xff462627 : 0xffffeeeb;
        onBlue = dark ? 0xff0c2440 : 0xffffffff;
    }

    LinearLayout row() {
        return box(LinearLayout.HORIZONTAL);
    }

    LinearLayout column() {
        LinearLayout layout = box(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.TOP);
        return layout;
    }

    /**
     * Children are centered vertically by default; column switches to top gravity.
     */
    LinearLayout box(int direction) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(direction);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(String value, int sp, int color, boolean medium) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        result.setIncludeFontPadding(false);
        result.setGravity(Gravity.CENTER_VERTICAL);
        // The medium family is paired with fake bold so the weight also shows where that family is
        // not distinct.
        result.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        if (medium) result.getPaint().setFakeBoldText(true);
        result.setLineSpacing(dp(2), 1);
        return result;
    }

    TextView single(String value, int sp, int color, boolean medium) {
        TextView result = text(value, sp, color, medium);
        result.setSingleLine(true);
        result.setEllipsize(TextUtils.TruncateAt.END);
        return result;
    }

    TextView action(String value, int color, int fill, View.OnClickListener click) {
        TextView button = single(value, 15, color, true);
        button.setGravity(Gravity.CENTER);
        // Text shrinks from 15sp down to 11sp in 1sp steps so long labels fit the button.
        button.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        pad(button, 6, 0);
        tap(button, fill, 14, 0, click);
        return button;
    }

    FrameLayout iconButton(String kind, String label, int color, View.OnClickListener click) {
        FrameLayout holder = new FrameLayout(this);
        holder.setContentDescription(label);
        // The gear glyph is drawn at 23dp, other icons at 20dp.
        int size = dp(kind.equals("gear") ? 23 : 20);
        holder.addView(icon(kind, color),
                new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        tap(holder, 0, 24, 0, click);
        return holder;
    }

    Art icon(String kind, int color) {
        return new Art(this, kind, color);
    }

    void divider(LinearLayout parent) {
        View view = new View(this);
        view.setBackgroundColor(line);
        // The line is at least 1px thick: density 1 gives round(0.6) = 1px, density 3 gives 2px.
        add(parent, view, FULL, 1, 15, 0, 15, 0, 0).getLayoutParams().height = Math.max(1,
                dp(0.6f));
    }

    final int dp(float value) {
        // Rounds to the nearest pixel; 680dp at density 2.75 is 1870px.
        return Math.round(value * dens);
    }

    void pad(View view, int horizontal, int vertical) {
        int h = dp(horizontal);
        int v = dp(vertical);
        view.setPadding(h, v, h, v);
    }

    <T extends View> T grow(LinearLayout parent, T child, int height) {
        return add(parent, child, 0, height, 0, 0, 0, 0, 1);
    }

    <T extends View> T add(LinearLayout parent, T child, int width, int height) {
        return add(parent, child, width, height, 0, 0, 0, 0, 0);
    }

    <T extends View> T add(LinearLayout parent, T child, int width, int height, int left,
                           int top, int right, int bottom, float weight) {
        // Only positive sizes are scaled. 0 stays 0 for weighted children, and -1 and -2 pass
        // through as MATCH_PARENT and WRAP_CONTENT.
        int w = width > 0 ? dp(width) : width;
        int h = height > 0 ? dp(height) : height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        parent.addView(child, params);
        return child;
    }

    void tap(View view, int fill, int radius, int stroke, View.OnClickListener click) {
        // The mask uses the same corner radius, so the ripple stays inside the rounded shape; a
        // fill of 0 leaves the view transparent under the ripple.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x33ffffff : 0x221069df),
                shape(fill, radius, stroke), shape(0xffffffff, radius, 0)));
        view.setOnClickListener(click);
        view.setFocusable(true);
    }

    GradientDrawable shape(int fill, float radius, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setCornerRadius(dp(radius));
        value.setColor(fill);
        // A stroke color of 0 means no border; the border is at least 1px wide.
        if (stroke != 0) value.setStroke(Math.max(1, dp(0.7f)), stroke);
        return value;
    }

    /**
     * Reads jobs.groups directly with no copy, so every change to the groups or their selection
     * needs notifyDataSetChanged, as the click handlers do.
     */
    final class FilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobs.groups.size();
        }

        @Override
        public Object getItem(int position) {
            return jobs.groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View reuse, ViewGroup parent) {
            DocStore.Group group = jobs.groups.get(position);
            LinearLayout row = (LinearLayout) reuse;
            // Rows are built once and then reused; the child order icon, text column, checkbox is
            // what the index lookups below rely on.
            if (row == null) {
                row = row();
                pad(row, 13, 11);
                row.setMinimumHeight(dp(69));
                add(row, icon("zip", blue), 31, 36);
                LinearLayout text = add(row, column(), 0, AUTO, 11, 0, 9, 0, 1);
                TextView title = add(text, text("", 14, ink, true), FULL, AUTO);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                add(text, single("", 12, sub, false), FULL, AUTO, 0, 4, 0, 0, 0);
                CheckBox check = add(row, new CheckBox(MainActivity.this), 32, 38);
                // The checkbox ignores taps, so they reach the list's item click, which toggles
                // the selection.
                check.setClickable(false);
                check.setFocusable(false);
                check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Checked boxes are tinted blue and unchecked ones muted.
                check.setButtonTintList(new ColorStateList(new int[][] {
                        new int[] {android.R.attr.state_checked}, new int[0]
                }, new int[] {blue, muted}));
            }
            LinearLayout text = (LinearLayout) row.getChildAt(1);
            ((TextView) text.getChildAt(0)).setText(group.name());
            ((TextView) text.getChildAt(1)).setText(group.desc());
            ((CheckBox) row.getChildAt(2)).setChecked(group.selected);
            // The selected state goes into the row description because the checkbox is hidden from
            // accessibility.
            row.setContentDescription(group.name() + "，" + group.desc()
                    + (group.selected ? "，已选中" : "，未选中"));
            // The background is rebuilt on each bind so a reused row never keeps the previous
            // item's selection colors.
            row.setBackground(shape(group.selected ? tintBlue : card, 14,
                    group.selected ? blue : line));
            return row;
        }
    }
}
