/*
 * Reads and writes the user's documents through the Storage Access Framework and extracts archives
 * with 7-Zip-JBinding. scan lists a picked folder tree, or the picked documents, and gathers the
 * archive files into one Group per archive, its volumes included. unpack opens a group, finds the
 * password that fits among the given ones, writes the items into the output folder under names that
 * are still free and, when asked, deletes the original volumes once every item was extracted and
 * checked. Documents that cannot be read at random positions are copied into a staging folder in
 * the cache first; clearOld empties it. Every loop reads the shared cancel flag.
 */
package link.acgfine.unpack;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;

/// Document access and archive work for Jobs; each scan or batch makes its own instance and uses
/// it on Jobs' worker thread only.
final class DocStore {
    /**
     * Reports scan progress: a line of text and the number of documents seen so far.
     */
    interface Progress {
        void update(String text, int files);
    }

    /**
     * Reports unpack progress: a line of text and a percentage from 0 to 100.
     */
    interface Status {
        void update(String text, int progress);
    }

    /**
     * The same text is thrown by Source.open when the passwords run out, by Source.password, and
     * returned by reason for WRONG_PASSWORD.
     */
    static final String WRONG = "密码错误或缺少密码";
    /** Endings of the archives that 7-Zip opens; other files are not listed. */
    static final Set<String> ARCHIVES = new HashSet<>(Arrays.asList("zip", "7z", "rar", "tar",
            "gz", "tgz", "bz2", "tbz2", "xz", "txz", "lzma", "cab", "iso", "wim", "arj", "lzh",
            "cpio"));
    /** x.part1.rar; x.7z.001 or x.zip.001; x.r00 after x.rar and x.z01 before x.zip. */
    static final Pattern PART = Pattern.compile("(.+)\\.part(\\d+)\\.rar", Pattern.CASE_INSENSITIVE),
            SPLIT = Pattern.compile("((.+)\\.([^.]+))\\.(\\d{3})"),
            OLD = Pattern.compile("(.+)\\.([rRzZ])(\\d{2})");
    /**
     * scan and names read cursors by position: 0 id, 1 display name, 2 MIME type, 3 size.
     */
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    final ContentResolver resolver;
    /**
     * Shared with the caller. Setting it stops scan loops and makes 7-Zip callbacks throw
     * "cancelled".
     */
    final AtomicBoolean cancel;
    /**
     * Made on first use by channel. Each Source deletes its own copies, and clearOld removes any
     * that remain.
     */
    final File staging;

    DocStore(Context app, AtomicBoolean cancel) {
        resolver = app.getContentResolver();
        this.cancel = cancel;
        staging = new File(app.getCacheDir(), "staging");
    }

    /**
     * One archive document found by scan.
     */
    static final class Item {
        final Uri uri;
        final String name;
        final long size;
        /** 0 for x.rar and x.zip, N + 1 for x.rNN, N for x.zNN, x.partN.rar and x.NNN. */
        final int order;

        Item(Uri uri, String name, long size, int order) {
            this.uri = uri;
            this.name = name;
            this.size = size;
            this.order = order;
        }
    }

    /**
     * One archive with all its volumes. After scan, parts are sorted by order, and unpack requires
     * the orders to run first, first + 1, … without gaps.
     */
    static final class Group {
        /** The archive's name without volume suffix and ending; a new folder gets this name. */
        final String base;
        /** For x.7z.001 the joined x.7z that 7-Zip opens; other sets open their first part, name(). */
        final String open;
        /** true for x.NNN volumes, which are read as one stream end to end. */
        final boolean joined;
        /** The order the first volume must have. */
        final int first;
        /** Path of the containing folder below the scanned one, and its document; null parent for picked documents. */
        final String folder;
        final Uri parent;
        final List<Item> parts = new ArrayList<>();
        /**
         * Sum of the parts' sizes as reported by the provider.
         */
        long bytes;
        boolean selected = true;

        /**
         * Takes base, open, joined and first from whichever volume of the set add saw first.
         */
        Group(Volume volume, String folder, Uri parent) {
            base = volume.base;
            open = volume.open;
            joined = volume.joined;
            first = volume.first;
            this.folder = folder;
            this.parent = parent;
        }

        /**
         * The first volume's name; this holds only after scan has sorted parts.
         */
        String name() {
            return parts.get(0).name;
        }

        /**
         * Three parts totalling 2048 bytes in folder "a/b" give "a/b · 2.0 KB · 3 个分卷". Picked
         * documents have folder "", so the prefix is left out.
         */
        String desc() {
            String text = size(bytes) + (parts.size() > 1 ? " · " + parts.size() + " 个分卷" : "");
            return folder.isEmpty() ? text : folder + " · " + text;
        }
    }

    /**
     * root is the picked tree's display name, "" when documents were picked instead. skipped
     * counts documents and folders that could not be read.
     */
    static final class Scan {
        final List<Group> groups = new ArrayList<>();
        String root = "";
        int skipped;
    }

    /**
     * folder is the document to show afterwards. names holds the one top-level name that was
     * written. retained lists originals that could not be deleted.
     */
    static final class Done {
        Uri folder;
        final List<String> names = new ArrayList<>();
        String retained;
    }

    /** A failure whose message is already the reason shown to the user. */
    static final class Failure extends IOException {
        /**
         * The message must already be the user-facing text, because reason returns it unchanged.
         */
        Failure(String message) {
            super(message);
        }
    }

    /**
     * key joins the volumes of one set, open is the name 7-Zip opens first, order places this
     * volume, and first is the order the set must start with.
     */
    record Volume(String key, String base, String open, int order, int first, boolean joined) {
    }

    /** Tells what a file name is as part of an archive; null when it is no archive. */
    static Volume volume(String name) {
        // PART is tried first, so "m.part2.rar" becomes key "m.part.rar", base "m", order 2, first
        // 1, instead of the plain .rar case below.
        Matcher match = PART.matcher(name);
        if (match.matches())
            return new Volume(match.group(1) + ".part.rar", match.group(1), name,
                    Integer.parseInt(match.group(2)), 1, false);
        // "x.7z.001" gives key and open "x.7z", base "x", order 1, joined. "log.txt.001" fails the
        // ending check, and since it also fails every later rule, it is not treated as an archive.
        match = SPLIT.matcher(name);
        if (match.matches() && ARCHIVES.contains(match.group(3).toLowerCase(Locale.ROOT)))
            return new Volume(match.group(1), match.group(2), match.group(1),
                    Integer.parseInt(match.group(4)), 1, true);
        // "x.r00" gets key "x.rar" and order 1, so it groups with "x.rar" (order 0), and x.r01
        // gets order 2. "x.z01" keys to "x.zip" with order 1, after "x.zip" at 0. Both kinds have
        // first 0.
        match = OLD.matcher(name);
        if (match.matches()) {
            boolean rar = match.group(2).equalsIgnoreCase("r");
            int number = Integer.parseInt(match.group(3));
            return new Volume(match.group(1) + (rar ? ".rar" : ".zip"), match.group(1), name,
                    rar ? number + 1 : number, 0, false);
        }
        // dot > 0 rejects names like ".zip". "a.tar.gz" ends in "gz" and gets base "a.tar".
        int dot = name.lastIndexOf('.');
        if (dot > 0 && ARCHIVES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)))
            return new Volume(name, name.substring(0, dot), name, 0, 0, false);
        return null;
    }

    /**
     * 1536 gives "1.5 KB". Five GiB divides 1024 twice more after the first division, giving "5.0
     * GB". unit < 3 keeps larger values in TB.
     */
    static String size(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        double value = bytes / 1024.0;
        int unit = 0;
        for (; value >= 1024 && unit < 3; unit++)
            value /= 1024;
        return String.format(Locale.ROOT, "%.1f %s", value, new String[] {"KB", "MB", "GB", "TB"}[unit]);
    }

    /** The picked folder itself, where the tree picker starts again. */
    static Uri root(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * Order matters: a Failure's own message wins, and the no-space check runs before the
     * SevenZipException case. String.valueOf turns a null message into "null", so contains never
     * sees null.
     */
    static String reason(Exception error) {
        if (error instanceof Failure)
            return error.getMessage();
        if (error instanceof SecurityException)
            return "没有访问权限";
        if (error instanceof FileNotFoundException)
            return "找不到文件";
        String text = String.valueOf(error.getMessage());
        if (text.contains("ENOSPC") || text.contains("No space"))
            return "存储空间不足";
        if (error instanceof SevenZipException)
            return "压缩包已损坏或格式不受支持";
        return "读写失败（" + error.getClass().getSimpleName() + "）";
    }

    /**
     * Maps a non-OK extraction result to the reason shown; every result not listed falls to the
     * corrupt-archive text.
     */
    static String reason(ExtractOperationResult result) {
        switch (result) {
            case WRONG_PASSWORD:
                return WRONG;
            case UNAVAILABLE:
            case UNEXPECTED_END:
                return "缺少分卷或文件不完整";
            case UNSUPPORTEDMETHOD:
                return "不支持的压缩方式";
            default:
                return "压缩包已损坏";
        }
    }

    void clearOld() {
        // listFiles returns null while the staging folder does not exist yet.
        File[] old = staging.listFiles();
        if (old != null)
            for (File file : old)
                file.delete();
    }

    /**
     * With no tree, each picked document is queried for its name and size. With a tree, folders
     * are walked iteratively. Either way add keeps only archive names, and the groups are sorted
     * at the end. A cancel stops the walk but still returns what was found.
     */
    Scan scan(Uri treeUri, List<Uri> chosen, Progress progress) {
        Scan scan = new Scan();
        Map<String, Group> groups = new LinkedHashMap<>();
        int seen = 0;
        if (treeUri == null) {
            for (Uri uri : chosen) {
                if (cancel.get())
                    break;
                progress.update("正在读取 " + uri.getLastPathSegment(), seen);
                // A null projection returns all columns. A missing name or size column falls back
                // to the URI's last segment or to 0.
                try (Cursor row = resolver.query(uri, null, (Bundle) null, null)) {
                    if (row == null || !row.moveToFirst()) {
                        scan.skipped++;
                        continue;
                    }
                    int name = row.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
                    int size = row.getColumnIndex(Document.COLUMN_SIZE);
                    // seen counts every document read, archive or not.
                    seen++;
                    add(groups, "", null, uri, name < 0 ? uri.getLastPathSegment() : row.getString(name),
                            size < 0 ? 0 : row.getLong(size));
                } catch (RuntimeException e) {
                    scan.skipped++;
                }
            }
        } else {
            String top = DocumentsContract.getTreeDocumentId(treeUri);
            // Only the root's display name is read here, for the progress text and scan.root.
            try (Cursor row = resolver.query(root(treeUri), COLUMNS, (Bundle) null, null)) {
                if (row != null && row.moveToFirst())
                    scan.root = row.getString(1);
            }
            ArrayDeque<String[]> folders = new ArrayDeque<>();
            // Stack entries are {document id, path below the root}; the root's path is "". Popping
            // the last pushed folder makes the walk depth-first, and the final sort makes that
            // order irrelevant.
            folders.push(new String[] {top, ""});
            while (!folders.isEmpty() && !cancel.get()) {
                String[] folder = folders.pop();
                progress.update("正在扫描 " + (folder[1].isEmpty() ? scan.root : folder[1])
                        + " · 已找到 " + seen + " 个文件", seen);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, folder[0]);
                try (Cursor rows = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(
                        treeUri, folder[0]), COLUMNS, (Bundle) null, null)) {
                    // A null cursor counts the whole folder as skipped.
                    if (rows == null) {
                        scan.skipped++;
                        continue;
                    }
                    while (rows.moveToNext()) {
                        String name = rows.getString(1);
                        if (Document.MIME_TYPE_DIR.equals(rows.getString(2))) {
                            // Child paths join names with "/", e.g. "a" then "a/b".
                            folders.push(new String[] {rows.getString(0),
                                    folder[1].isEmpty() ? name : folder[1] + "/" + name});
                            continue;
                        }
                        seen++;
                        add(groups, folder[1], parent, DocumentsContract.buildDocumentUriUsingTree(
                                treeUri, rows.getString(0)), name, rows.getLong(3));
                    }
                } catch (RuntimeException e) {
                    // A folder whose listing throws is skipped while the walk goes on.
                    scan.skipped++;
                }
            }
        }
        for (Group group : groups.values()) {
            // Sorting by order puts the first volume at parts.get(0), which name() and unpack's
            // gap check rely on.
            group.parts.sort(Comparator.comparingInt(item -> item.order));
            scan.groups.add(group);
        }
        // Groups are ordered by folder, then by first-volume name, both ignoring case; the root
        // folder "" sorts first.
        scan.groups.sort(Comparator.comparing((Group group) -> group.folder, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Group::name, String.CASE_INSENSITIVE_ORDER));
        return scan;
    }

    void add(Map<String, Group> groups, String folder, Uri parent, Uri uri, String name, long size) {
        Volume volume = volume(name);
        if (volume == null)
            return;
        // The folder prefix keeps same-named archives in different folders apart, and lowercasing
        // joins "X.R00" with "x.rar".
        String key = folder + "/" + volume.key.toLowerCase(Locale.ROOT);
        // Picked documents from different folders can share a name; the second one starts a group
        // of its own.
        while (groups.containsKey(key) && groups.get(key).parts.stream()
                .anyMatch(item -> item.name.equalsIgnoreCase(name)))
            key += "/";
        // If key "/x.rar" already holds "x.rar", a second "x.rar" moves on to "/x.rar/" and, if
        // needed, "/x.rar//".
        Group group = groups.computeIfAbsent(key, next -> new Group(volume, folder, parent));
        group.parts.add(new Item(uri, name, size, volume.order));
        group.bytes += size;
    }

    Done unpack(Group group, Uri output, boolean smart, boolean keep, List<String> passwords,
                Status status) throws Exception {
        // Output goes to the chosen folder's root, or else beside the archive; picked documents
        // have no parent, so they need an output.
        Uri base = output != null ? root(output) : group.parent;
        if (base == null)
            throw new Failure("未选择解压位置");
        // Parts x.7z.001, .002 and .004 fail at index 2, which expects order 3. A lone x.r00
        // without x.rar fails too, because first is 0 and its order is 1.
        for (int index = 0; index < group.parts.size(); index++)
            if (group.parts.get(index).order != group.first + index)
                throw new Failure("缺少分卷");
        status.update("正在打开", 0);
        Done done;
        // The archive is closed in the inner finally before Source.close releases the descriptors
        // and staged copies it reads through.
        try (Source source = new Source(group, passwords)) {
            IInArchive archive = source.open();
            try {
                String password = source.password(archive, status);
                done = new Writer(archive, base, password, smart, group, status).run();
            } finally {
                archive.close();
            }
        }
        // Reached only after Writer.run returned without throwing, so deletion follows a complete
        // extraction. A part that cannot be deleted is reported in retained and does not fail the
        // job.
        if (keep) {
            status.update("正在删除原包", 100);
            List<String> left = new ArrayList<>();
            for (Item part : group.parts) {
                try {
                    if (!DocumentsContract.deleteDocument(resolver, part.uri))
                        left.add(part.name);
                } catch (Exception e) {
                    left.add(part.name);
                }
            }
            if (!left.isEmpty())
                done.retained = String.join("、", left) + " 未能删除";
        }
        return done;
    }

    /** Names of the documents in a folder, to find free ones. */
    Set<String> names(Uri folder) {
        Set<String> names = new HashSet<>();
        // Lists the folder's children through its own tree URI; a null cursor leaves the set
        // empty.
        try (Cursor rows = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getDocumentId(folder)), COLUMNS, (Bundle) null, null)) {
            while (rows != null && rows.moveToNext())
                names.add(rows.getString(1));
        }
        return names;
    }

    /** "a.txt" becomes "a (1).txt" and a folder "a" becomes "a (1)" while the name is taken. */
    static String free(Set<String> taken, String name, boolean folder) {
        // With taken {a.txt, a (1).txt}, "a.txt" becomes "a (2).txt". Folders ignore dots, so
        // "v1.2" becomes "v1.2 (1)". dot > 0 makes ".hidden" become ".hidden (1)".
        int dot = folder ? -1 : name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, end = dot > 0 ? name.substring(dot) : "";
        String value = name;
        for (int number = 1; taken.contains(value); number++)
            value = stem + " (" + number + ")" + end;
        return value;
    }

    /** Opens the group's volumes for 7-Zip, and answers its requests for volumes and a password. */
    final class Source implements IArchiveOpenCallback, IArchiveOpenVolumeCallback,
            ICryptoGetTextPassword, Closeable {
        final Group group;
        final List<String> passwords;
        /**
         * Every descriptor and staged copy made for the current attempt; close releases them.
         */
        final List<ParcelFileDescriptor> opened = new ArrayList<>();
        final List<File> staged = new ArrayList<>();
        /**
         * The volume name reported to 7-Zip through getProperty. open sets it to the first volume,
         * and getStream sets it to each volume it hands out.
         */
        String name;
        /**
         * The first volume name 7-Zip requested that the group lacks.
         */
        String missing;
        /**
         * Whether 7-Zip asked for a password during the current open attempt.
         */
        boolean asked;
        /**
         * The password being tried. After open it points at the one that opened encrypted headers.
         */
        int index;

        Source(Group group, List<String> passwords) {
            this.group = group;
            this.passwords = passwords;
        }

        /** Tries the passwords in order while the archive's headers are encrypted and refuse it. */
        IInArchive open() throws Exception {
            // Each attempt resets asked and name. A failure closes that attempt's files, then
            // throws Failure for a missing volume. It rethrows the original error when no password
            // was asked for or the job was cancelled, and otherwise moves to the next password.
            // With three passwords that all fail, index reaches 3 and WRONG is thrown; with none,
            // the first failure throws WRONG.
            while (true) {
                asked = false;
                name = group.joined ? group.open : group.name();
                try {
                    // A joined set is handed over as one concatenated stream. Otherwise only the
                    // first part is opened, and 7-Zip asks for the others through getStream.
                    return SevenZip.openInArchive(null, group.joined
                            ? new Joined(group.parts) : new Joined(group.parts.subList(0, 1)), this);
                } catch (SevenZipException error) {
                    close();
                    if (missing != null)
                        throw new Failure("缺少分卷 " + missing);
                    if (!asked || cancel.get())
                        throw error;
                    if (++index >= passwords.size())
                        throw new Failure(WRONG);
                }
            }
        }

        /**
         * Finds the password for the items' data by extracting the smallest encrypted file with
         * each one, an empty or unsized one only when no other is encrypted, since a wrong password
         * can pass on an empty file; null when nothing is encrypted.
         */
        String password(IInArchive archive, Status status) throws Exception {
            int test = -1;
            long least = Long.MAX_VALUE;
            for (int item = 0; item < archive.getNumberOfItems(); item++) {
                Object size = archive.getProperty(item, PropID.SIZE);
                // Missing or zero sizes count as Long.MAX_VALUE - 1. Such items lose to any sized
                // encrypted file, yet still beat the starting least, so one of them is chosen when
                // nothing else is encrypted.
                long bytes = size instanceof Long && (Long) size > 0 ? (Long) size : Long.MAX_VALUE - 1;
                if (Boolean.TRUE.equals(archive.getProperty(item, PropID.ENCRYPTED))
                        && !Boolean.TRUE.equals(archive.getProperty(item, PropID.IS_FOLDER)) && bytes < least) {
                    test = item;
                    least = bytes;
                }
            }
            // Nothing encrypted: the password that opened encrypted headers is returned, or null
            // if none was needed.
            if (test < 0)
                return asked ? passwords.get(index) : null;
            status.update("正在验证密码", 0);
            // When the headers already needed a password, the earlier ones failed on them and are
            // not retried.
            for (int choice = asked ? index : 0; choice < passwords.size(); choice++) {
                try {
                    // The data is discarded; the stream only reports each chunk as written and
                    // checks the cancel flag.
                    if (archive.extractSlow(test, data -> {
                        if (cancel.get())
                            throw new SevenZipException("cancelled");
                        return data.length;
                    }, passwords.get(choice)) == ExtractOperationResult.OK)
                        return passwords.get(choice);
                } catch (SevenZipException wrong) {
                    if (cancel.get())
                        throw wrong;
                }
            }
            throw new Failure(WRONG);
        }

        @Override public String cryptoGetTextPassword() {
            asked = true;
            // Returns "" once the list is used up or when it is empty.
            return index < passwords.size() ? passwords.get(index) : "";
        }

        @Override public Object getProperty(PropID id) {
            // Only NAME is answered; every other property is null.
            return id == PropID.NAME ? name : null;
        }

        @Override public IInStream getStream(String file) throws SevenZipException {
            for (Item part : group.parts) {
                // Volume names match ignoring case, and each is opened as a single-part stream. An
                // unknown name is recorded in missing, and the null return makes the open fail.
                if (part.name.equalsIgnoreCase(file)) {
                    name = file;
                    return new Joined(List.of(part));
                }
            }
            missing = file;
            return null;
        }

        @Override public void setTotal(Long files, Long bytes) {
        }

        @Override public void setCompleted(Long files, Long bytes) throws SevenZipException {
            // Lets a cancel abort a long open.
            if (cancel.get())
                throw new SevenZipException("cancelled");
        }

        /**
         * The lists are cleared, so calling close again, after a failed attempt and at the end,
         * does nothing twice.
         */
        @Override public void close() {
            for (ParcelFileDescriptor descriptor : opened) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
            opened.clear();
            for (File file : staged)
                file.delete();
            staged.clear();
        }

        /** Opens a document for reading; one that cannot seek is read from a staged copy. */
        FileChannel channel(Item part) throws IOException {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(part.uri, "r");
            if (descriptor == null)
                throw new FileNotFoundException(part.name);
            // A negative stat size means the descriptor cannot be read at arbitrary positions, so
            // the whole document is copied into a temp file and that file is opened instead.
            // Recording the copy in staged lets close delete it.
            if (descriptor.getStatSize() < 0) {
                staging.mkdirs();
                File copy = File.createTempFile("part", ".tmp", staging);
                staged.add(copy);
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                     OutputStream out = new FileOutputStream(copy)) {
                    in.transferTo(out);
                }
                descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // The descriptor stays open in opened until close, because the channel reads through
            // it.
            opened.add(descriptor);
            return new FileInputStream(descriptor.getFileDescriptor()).getChannel();
        }

        /** The given volumes read as one stream, end to end. */
        final class Joined implements IInStream {
            final FileChannel[] channels;
            final long[] sizes;
            /**
             * position is the offset into the concatenation of all parts, and size is their total
             * length.
             */
            long position, size;

            Joined(List<Item> parts) throws SevenZipException {
                channels = new FileChannel[parts.size()];
                sizes = new long[parts.size()];
                try {
                    for (int part = 0; part < channels.length; part++) {
                        channels[part] = channel(parts.get(part));
                        sizes[part] = channels[part].size();
                        size += sizes[part];
                    }
                } catch (IOException error) {
                    // Wrapping lets an I/O failure reach 7-Zip as its own exception type.
                    throw new SevenZipException(error);
                }
            }

            @Override public long seek(long offset, int origin) {
                // With size 300, seek(-10, SEEK_END) gives 290. Nothing is clamped, and reading
                // past the end returns 0.
                position = (origin == SEEK_SET ? 0 : origin == SEEK_CUR ? position : size) + offset;
                return position;
            }

            @Override public int read(byte[] data) throws SevenZipException {
                long at = position;
                // Subtracting each earlier part's size finds the part holding position. With sizes
                // {100, 100} and position 150, part 1 is read from offset 50. A read stops at a
                // part's end, and 7-Zip asks again for the rest.
                for (int part = 0; part < channels.length; at -= sizes[part++]) {
                    if (at >= sizes[part])
                        continue;
                    try {
                        // A channel's -1 at end of file becomes 0.
                        int count = Math.max(0, channels[part].read(ByteBuffer.wrap(data), at));
                        position += count;
                        return count;
                    } catch (IOException error) {
                        throw new SevenZipException(error);
                    }
                }
                return 0;
            }

            /**
             * The descriptors behind the channels are closed by Source.close.
             */
            @Override public void close() {
            }
        }
    }

    /**
     * Writes an opened archive's items into the output folder. In smart mode an archive whose items
     * all lie under one top name is written straight into the output, otherwise into a new folder
     * named like the archive; the top-level name gets a free name either way.
     */
    final class Writer implements IArchiveExtractCallback, ICryptoGetTextPassword {
        final IInArchive archive;
        final String password;
        final Status status;
        /**
         * Each item's path split into components.
         */
        final String[][] paths;
        final boolean[] folders;
        /**
         * Folders already created, keyed by their original path components joined with "/".
         */
        final Map<String, Uri> made = new HashMap<>();
        final Done done = new Done();
        /**
         * true when items are written directly into the output rather than into a new folder.
         */
        final boolean straight;
        /**
         * root holds depth-0 items. created is the document deleted if extraction fails.
         */
        Uri root, created;
        OutputStream out;
        /**
         * The first non-OK result, which run turns into a Failure after extract returns.
         */
        ExtractOperationResult failed;
        long total;

        Writer(IInArchive archive, Uri base, String password, boolean smart, Group group,
               Status status) throws Exception {
            this.archive = archive;
            this.password = password;
            this.status = status;
            int count = archive.getNumberOfItems();
            paths = new String[count][];
            folders = new boolean[count];
            Set<String> tops = new LinkedHashSet<>();
            for (int item = 0; item < count; item++) {
                String path = archive.getStringProperty(item, PropID.PATH);
                // Splitting on "/" and "\" and dropping "", "." and ".." turns "../a/./b" into [a,
                // b]. An item with no path, or none left, is named after group.base.
                List<String> parts = new ArrayList<>(Arrays.asList(String.valueOf(path).split("[/\\\\]")));
                parts.removeIf(part -> part.isEmpty() || part.equals(".") || part.equals(".."));
                if (path == null || parts.isEmpty())
                    parts = List.of(group.base);
                paths[item] = parts.toArray(new String[0]);
                folders[item] = Boolean.TRUE.equals(archive.getProperty(item, PropID.IS_FOLDER));
                tops.add(paths[item][0]);
            }
            // Items "book/1.jpg" and "book/2.jpg" share one top, so in smart mode they go straight
            // into the output. Items "1.jpg" and "2.jpg" go into a new folder named after the
            // archive.
            straight = smart && tops.size() == 1;
            Set<String> taken = names(base);
            if (straight) {
                String top = tops.iterator().next();
                boolean folder = false;
                // The top is a folder if any item is a folder or lies deeper. That decides whether
                // free keeps an extension, and it leaves done.folder for run to fill in.
                for (int item = 0; item < count; item++)
                    folder |= folders[item] || paths[item].length > 1;
                root = base;
                done.folder = folder ? null : base;
                done.names.add(free(taken, top, folder));
            } else {
                done.names.add(free(taken, group.base, true));
                // The new folder exists before extraction and is marked for deletion on failure.
                root = created = create(base, done.names.get(0), true);
                done.folder = root;
            }
        }

        Done run() throws Exception {
            int[] all = new int[paths.length];
            for (int item = 0; item < all.length; item++)
                all[item] = item;
            try {
                // Every item is extracted in one pass, with the test flag off.
                archive.extract(all, false, this);
                if (failed != null)
                    throw new Failure(reason(failed));
            } catch (Exception error) {
                // On any failure the open stream is closed, and the top folder or file this run
                // created is deleted.
                closeOut();
                if (created != null) {
                    try {
                        DocumentsContract.deleteDocument(resolver, created);
                    } catch (Exception ignored) {
                    }
                }
                throw error;
            }
            if (done.folder == null)
                done.folder = made.get(paths[0][0]);
            return done;
        }

        Uri create(Uri parent, String name, boolean folder) throws IOException {
            Uri uri = DocumentsContract.createDocument(resolver, parent,
                    folder ? Document.MIME_TYPE_DIR : "application/octet-stream", name);
            // A null from createDocument becomes an IOException, which getStream wraps for 7-Zip.
            if (uri == null)
                throw new IOException("cannot create " + name);
            return uri;
        }

        /** The document for the first depth names of path, made when missing. */
        Uri folder(String[] path, int depth) throws IOException {
            if (depth == 0)
                return root;
            // Parents are made first by recursion, and each folder is created once and then reused
            // from made.
            String key = String.join("/", Arrays.asList(path).subList(0, depth));
            Uri uri = made.get(key);
            if (uri == null) {
                uri = create(folder(path, depth - 1), name(path, depth), true);
                made.put(key, uri);
                // In straight mode the top folder is what a failure deletes.
                if (straight && depth == 1)
                    created = uri;
            }
            return uri;
        }

        String name(String[] path, int depth) {
            // If "book" is taken, the top becomes "book (1)", and "book/1.jpg" is written into
            // "book (1)".
            return straight && depth == 1 ? done.names.get(0) : path[depth - 1];
        }

        @Override public ISequentialOutStream getStream(int item, ExtractAskMode mode) throws SevenZipException {
            // Only EXTRACT writes; other modes get no stream.
            if (mode != ExtractAskMode.EXTRACT)
                return null;
            try {
                String[] path = paths[item];
                // Folder items are created even when empty, and the null return tells 7-Zip there
                // is no data.
                if (folders[item]) {
                    folder(path, path.length);
                    return null;
                }
                Uri file = create(folder(path, path.length - 1), name(path, path.length), false);
                // A lone top-level file written straight into the output is what a failure
                // deletes.
                if (straight && path.length == 1)
                    created = file;
                out = resolver.openOutputStream(file);
            } catch (IOException | RuntimeException error) {
                throw new SevenZipException(error);
            }
            return data -> {
                if (cancel.get())
                    throw new SevenZipException("cancelled");
                try {
                    // Writes to the field out, the same stream setOperationResult closes after the
                    // item.
                    out.write(data);
                } catch (IOException error) {
                    throw new SevenZipException(error);
                }
                return data.length;
            };
        }

        @Override public void prepareOperation(ExtractAskMode mode) {
        }

        @Override public void setOperationResult(ExtractOperationResult result) throws SevenZipException {
            // Each item's stream is closed when it ends. Only the first failure is kept;
            // extraction continues, and run throws afterwards.
            closeOut();
            if (result != ExtractOperationResult.OK && failed == null)
                failed = result;
        }

        void closeOut() {
            if (out == null)
                return;
            try {
                out.close();
            } catch (IOException ignored) {
            }
            // Clearing out makes a later closeOut do nothing.
            out = null;
        }

        @Override public void setTotal(long value) {
            total = value;
        }

        @Override public void setCompleted(long value) throws SevenZipException {
            if (cancel.get())
                throw new SevenZipException("cancelled");
            // Math.max(1, total) avoids dividing by zero before setTotal or when total is 0. With
            // value 50 and total 200 this reports 25.
            status.update("正在解压", (int) (value * 100 / Math.max(1, total)));
        }

        @Override public String cryptoGetTextPassword() {
            // With no password, "" is answered.
            return password == null ? "" : password;
        }
    }
}
