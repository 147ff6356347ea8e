/*
 * Runs folder scans and batch extraction as one shared instance, on a single background thread,
 * and posts their results and progress back to the main thread. scan and begin start only when
 * mode is READY. Each sets its fields from the calling thread, then queues its work on the
 * executor, and the results come back through the main handler. cancel is the one flag that abort
 * sets and that both jobs and each DocStore read. Extra passwords are kept as a JSON array in
 * preferences, and the built-in entries are always placed ahead of them.
 */
package link.acgfine.unpack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/// Process-wide owner of scan and unpack work.  Its state and progress outlive any single
/// window, which only observes it through the Listener.
final class Jobs {
    static final String SITE = "https://unpackly.example";
    static final String AD = "Cos合集就来Unpackly，无水印/无广告/原图在线查看or压缩包下载/命名规范，仓鼠党必选！";

    /**
     * draw follows structural changes such as new groups, files or a report, progress follows
     * phase or percent updates, and finishJob follows the end of every scan or batch, including
     * errors and cancellation.
     */
    interface Listener {
        void draw();

        void progress();

        void finishJob();
    }

    /**
     * Job states held in mode; scan and begin return at once unless it is READY.
     */
    static final int READY = 0;
    static final int SCAN = 1;
    static final int WORK = 2;
    /**
     * passwords() always puts these first, and custom() and save() strip them so the stored list
     * never repeats them.
     */
    static final String[] BUILTIN = {"unpackly.example", "unpackly-cc.example", "unpackly"};
    /**
     * Created lazily by get and never cleared, so it lasts as long as the process.
     */
    static Jobs current;
    final Context app;
    final SharedPreferences cfg;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the startup cleanup, scans and batches in submission order, so none of them
     * overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final List<DocStore.Group> groups = new ArrayList<>();
    final List<Uri> files = new ArrayList<>();
    Uri tree;
    Uri dest;
    String rootName = "", destName = "";
    /**
     * Shared with every DocStore the jobs create; reset to false at the start of each scan and
     * batch.
     */
    final AtomicBoolean cancel = new AtomicBoolean();
    volatile int mode = READY;
    String file = "";
    String phase = "";
    String eta = "";
    String message = "";
    /**
     * percent is -1 during a scan, meaning no determinate progress, and 0 to 99 during a batch;
     * index is the 1-based position of the archive being worked on.
     */
    int percent = -1, index, total, skipped;
    long started;
    Report report;
    Listener observer;

    /**
     * Filled only on the worker and published as report in a single main-thread post once the loop
     * ends.
     */
    static final class Report {
        int success = 0;
        boolean stopped;
        String last = "";
        Uri lastFolder;
        final ArrayList<String> failed = new ArrayList<>();
        final ArrayList<String> saved = new ArrayList<>();
        final ArrayList<String> kept = new ArrayList<>();

        /**
         * Cancellation overrides the other cases, and failures outrank kept originals; for example
         * 3 successes, 1 failure and 1 kept original reports 3 extracted and 1 skipped.
         */
        String title() {
            if (stopped)
                return "已取消 · 已完成 " + success + " 个";
            return failed.isEmpty()
                    ? kept.isEmpty()
                    ? "已解压 " + success + " 个压缩包"
                    : "已解压 " + success + " 个，部分原包未删除"
                    : "已解压 " + success + " 个，跳过 " + failed.size() + " 个";
        }

        String details() {
            // Joined as failures, then kept originals, then saved entries, each separated by a
            // blank line.
            ArrayList<String> all = new ArrayList<>(failed);

            all.addAll(kept);
            all.addAll(saved);
            return String.join("\n\n", all);
        }

        boolean ok() {
            return !stopped && failed.isEmpty() && kept.isEmpty() && success > 0;
        }
    }

    private Jobs(Context context) {
        app = context.getApplicationContext();
        cfg = app.getSharedPreferences("autoextract", Context.MODE_PRIVATE);
        // The constructor queues this before any scan or batch can exist, so on the single worker
        // it always finishes first.
        worker.execute(() -> new DocStore(app, cancel).clearOld());
    }

    /**
     * synchronized so concurrent first calls create only one instance; only the application
     * context is stored.
     */
    static synchronized Jobs get(Context context) {
        if (current == null)
            current = new Jobs(context);
        return current;
    }

    /**
     * Rounds up to whole seconds: 125.2 becomes 126, shown as 2 minutes 6 seconds, while 3725
     * shows as 1 hour 2 minutes with the seconds dropped.
     */
    static String remaining(double seconds) {
        int left = (int) Math.ceil(seconds);

        if (left < 5)
            return "不足 5 秒";
        if (left < 60)
            return "约 " + left + " 秒";
        if (left < 3600)
            return "约 " + left / 60 + " 分 " + left % 60 + " 秒";
        return "约 " + left / 3600 + " 小时 " + left % 3600 / 60 + " 分";
    }

    /**
     * Only raises the flag and updates the text; the running job stops at its next check and
     * finishes through its own posted completion, which resets mode.
     */
    void abort() {
        cancel.set(true);
        phase = "正在取消…";
        if (observer != null)
            observer.progress();
    }

    /**
     * A null treeUri scans only the selected documents. clearDestination drops the destination
     * unless nothing was loaded yet and a destination was already picked.
     */
    void scan(final Uri treeUri, final List<Uri> selected, final boolean clearDestination) {
        if (mode != READY)
            return;
        mode = SCAN;
        cancel.set(false);
        phase = "正在扫描文件夹";
        percent = -1;
        message = "";
        int count = selected == null ? 0 : selected.size();
        // Copied so later changes to the caller's list reach neither the worker nor files.
        final List<Uri> chosen = selected == null ? new ArrayList<Uri>() : new ArrayList<>(selected);

        if (treeUri == null)
            phase = "正在读取 " + count + " 个文件";
        draw();
        worker.execute(() -> {
            DocStore workerStore = new DocStore(app, cancel);
            try {
                long[] lastUpdate = {0};
                // Throttled on the worker to one update per 150 ms, then posted; posts that arrive
                // after the scan ended or was cancelled are ignored.
                DocStore.Scan result = workerStore.scan(treeUri, chosen, (text, files) -> {
                    long now = SystemClock.elapsedRealtime();

                    if (now - lastUpdate[0] < 150)
                        return;
                    lastUpdate[0] = now;
                    main.post(() -> {
                        if (mode != SCAN || cancel.get())
                            return;
                        phase = text;
                        if (observer != null)
                            observer.progress();
                    });
                });

                main.post(() -> {
                    mode = READY;
                    // A cancelled scan leaves the previous tree, files and groups untouched.
                    if (cancel.get()) {
                        draw();
                        completed();
                        return;
                    }
                    boolean initial = tree == null && files.isEmpty() && dest != null;

                    tree = treeUri;
                    files.clear();
                    files.addAll(chosen);
                    groups.clear();
                    groups.addAll(result.groups);
                    rootName = result.root;
                    skipped = result.skipped;
                    if (clearDestination && !initial) {
                        dest = null;
                        destName = "";
                    }
                    draw();
                    completed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    mode = READY;
                    // A scan that throws after cancellation shows the cancel text instead of the
                    // error reason.
                    message = cancel.get() ? "已取消扫描" : DocStore.reason(error);
                    draw();
                    completed();
                });
            }
        });
    }

    /**
     * Collects non-empty entries without duplicates, keeping their first-seen order; stored text
     * that cannot be parsed leaves nothing collected.
     */
    List<String> custom() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(cfg.getString("passwords", "[]"));

            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index);

                if (!value.isEmpty())
                    values.add(value);
            }
        } catch (Exception ignored) {
        }
        values.removeAll(Arrays.asList(BUILTIN));
        return new ArrayList<>(values);
    }

    void save(List<String> values) {
        // Removes entries from the caller's list itself, so that list must be modifiable.
        values.removeAll(Arrays.asList(BUILTIN));
        cfg.edit().putString("passwords", new JSONArray(values).toString()).apply();
    }

    List<String> passwords() {
        List<String> out = new ArrayList<>(Arrays.asList(BUILTIN));

        out.addAll(custom());
        return out;
    }

    List<DocStore.Group> selected() {
        List<DocStore.Group> out = new ArrayList<>();

        for (DocStore.Group group : groups)
            if (group.selected)
                out.add(group);
        return out;
    }

    /**
     * Captures the selection, passwords, smart flag and destination on the main thread, so
     * changing them during the batch does not affect it.
     */
    void begin(final boolean keep) {
        if (mode != READY)
            return;
        final List<DocStore.Group> source = selected();

        if (source.isEmpty())
            return;
        final List<String> choices = passwords();
        final boolean smart = cfg.getBoolean("smart", true);
        final Uri output = dest;
        mode = WORK;
        file = source.get(0).name();
        index = 1;
        total = source.size();
        percent = 0;
        cancel.set(false);
        phase = "正在准备";
        eta = "估算中…";
        started = SystemClock.elapsedRealtime();
        report = null;
        message = "";
        try {
            // If the foreground service cannot start, the batch still runs.
            app.startForegroundService(new Intent(app, BatchService.class));
        } catch (RuntimeException ignored) {
        }
        draw();
        worker.execute(() -> {
            Report scoped = new Report();
            DocStore workerStore = new DocStore(app, cancel);

            long totalBytes = 0;
            // Each group counts as at least 1 MiB, so small or unknown sizes still move the bar;
            // groups of 200 KB and 3 MiB add up to 4 MiB.
            for (DocStore.Group group : source)
                totalBytes += Math.max(group.bytes, 1048576);
            double work = Math.max(1, totalBytes);
            Set<DocStore.Group> removals = new HashSet<>();
            Set<DocStore.Group> completedOriginals = new HashSet<>();
            long[] lastUpdate = {0};
            int[] last = {0};
            String[] lastPhase = {""};
            double done = 0;
            int current = 0;

            // Cancellation is checked only between groups; the group in progress depends on
            // DocStore reading the same flag.
            while (current < source.size() && !cancel.get()) {
                DocStore.Group group = source.get(current);
                long size = Math.max(group.bytes, 1048576);

                int position = current + 1;
                double previous = done;
                try {
                    DocStore.Status status = (text, progress) -> {
                        long now = SystemClock.elapsedRealtime();

                        // Updates are skipped within 140 ms unless the phase text changed, so a
                        // new phase always shows.
                        if (now - lastUpdate[0] < 140 && text.equals(lastPhase[0]))
                            return;
                        lastUpdate[0] = now;
                        lastPhase[0] = text;
                        // Bytes finished before this group plus this group's share; previous 1
                        // MiB, size 3 MiB, progress 50 and work 4 MiB give 2.5/4, so 62, capped at
                        // 99 until the batch ends.
                        int value = (int) Math.min(99, (previous + size * (progress / 100.0)) * 100 / work);

                        // Kept as a running maximum so the bar never moves backwards.
                        last[0] = Math.max(last[0], value);
                        int finalValue = last[0];
                        main.post(() -> {
                            if (mode != WORK || cancel.get())
                                return;
                            file = group.name();
                            phase = text;
                            percent = finalValue;
                            index = position;
                            long elapsed = SystemClock.elapsedRealtime() - started;

                            // Extrapolates elapsed time linearly, so at 25% after 10 s about 30 s
                            // remain; at 0% or in the first 950 ms the estimating text stays.
                            eta = finalValue <= 0 || elapsed <= 950
                                    ? "估算中…"
                                    : remaining(elapsed / 1000.0 * (100 - finalValue) / finalValue);
                            if (observer != null)
                                observer.progress();
                            BatchService.update(position, total, finalValue, text);
                        });
                    };
                    DocStore.Done result = workerStore.unpack(group, output, smart, keep, choices, status);

                    scoped.success++;
                    scoped.lastFolder = result.folder;
                    scoped.last = result.names.get(0);
                    scoped.saved.add(group.name() + "  →  " + String.join("、", result.names));
                    // A non-null retained means the original was not fully deleted; otherwise,
                    // with keep set, the group is queued to leave the list.
                    if (result.retained != null)
                        scoped.kept.add(group.name() + "　删除未完成。" + result.retained);
                    else if (keep)
                        removals.add(group);
                    completedOriginals.add(group);
                } catch (Exception error) {
                    // Errors raised after cancellation are not counted as failures.
                    if (!cancel.get())
                        scoped.failed.add(group.name() + "　" + DocStore.reason(error));
                }
                // Advances even after a failure, so later groups keep their share of the bar.
                done += size;
                current++;
            }
            scoped.stopped = cancel.get();

            main.post(() -> {
                mode = READY;
                report = scoped;
                if (BatchService.service != null)
                    app.stopService(new Intent(app, BatchService.class));
                // mode is already READY here, which scan requires; a folder source is rescanned,
                // and the rescan's own completion calls completed. Otherwise the list is patched
                // in place and files is rebuilt from the remaining groups' parts.
                if (tree != null)
                    scan(tree, null, false);
                else {
                    for (DocStore.Group group : completedOriginals)
                        group.selected = false;
                    groups.removeAll(removals);
                    if (!removals.isEmpty()) {
                        files.clear();

                        for (DocStore.Group group : groups)
                            for (DocStore.Item item : group.parts)
                                files.add(item.uri);
                    }
                    draw();
                    completed();
                }
            });
        });
    }

    void draw() {
        if (observer != null)
            observer.draw();
    }

    void completed() {
        if (observer != null)
            observer.finishJob();
    }
}
