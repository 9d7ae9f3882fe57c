// Build step (run by exec-maven-plugin in generate-sources, as `java src/build/Resources.java <basedir>`):
// unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and links
// src/main/res with the AARs' res through Debian's aapt v1 so that every resource gets the id that the
// hand-written R.java files give. aapt v1 wants attr as type 1, while those R files have anim at 0x7f01
// and attr at 0x7f04: the two types are linked exchanged and exchanged back in the binary output.
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs once per build as a single-file program: main performs the steps in order, and the static
 * helpers below only list, unpack, delete, run aapt or rewrite bytes.
 */
public class Resources {
    /**
     * Passed as -I to both links, so android: attributes and framework resources resolve against
     * this APK.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Packages whose R classes are hand-written: their AARs are not added to --extra-packages, and
     * any R.java aapt still generates for them is deleted in step 6.
     */
    static final Set<String> OWN_R = Set.of("com.fenvirix.midian", "androidx.fragment", "androidx.cardview");
    /**
     * Set at the start of main; every other path is resolved against them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path aapt = target.resolve("aapt");
        // createDirectories returns the path, so both output folders exist before any unzip writes
        // into them.
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        // 1. Unpack the AARs: classes to target/classes (compile scope) or target/test-classes (the rest).
        Set<String> main = names(target.resolve("aar/main"));
        // Res folders of compile-scope AARs, later given to aapt as further -S after src/main/res.
        List<Path> resDirs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        // Every AAR is listed in aar/test; those whose name also appears in aar/main are compile
        // scope. names() is sorted, so resDirs has the same order every run.
        for (String aar : names(target.resolve("aar/test"))) {
            Path dir = target.resolve("aar/x/" + aar.replace(".aar", ""));
            unzip(target.resolve("aar/test/" + aar), dir);
            Path out = main.contains(aar) ? classes : testClasses;
            // unzip overwrites existing files, so a later jar wins when two hold the same class.
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), out);
            if (Files.isDirectory(dir.resolve("libs")))
                for (String jar : names(dir.resolve("libs"))) unzip(dir.resolve("libs/" + jar), out);
            // Test-only AARs contribute classes only: no res folder and no extra R package.
            if (!main.contains(aar)) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res);
                try (Stream<Path> s = Files.walk(res)) {
                    // Only files directly inside a folder whose name starts with values, e.g.
                    // values or values-v21.
                    for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                        String xml = Files.readString(p);
                        // Rewrites each self-closing id element, e.g. <id name="tag"/> becomes
                        // <item type="id" name="tag"/>; the file is written only when something
                        // changed.
                        String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        if (!fixed.equals(xml)) Files.writeString(p, fixed);
                    }
                }
            }
            // A non-empty R.txt marks an AAR with resources; its manifest package then gets a
            // generated R class in step 5 unless it is in OWN_R.
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // The first package="..." in the AAR manifest; when none is found nothing is
                // added.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !OWN_R.contains(m.group(1))) extraPackages.add(m.group(1));
            }
        }

        // 2. The manifest for aapt, less the attributes that API 29's framework doesn't know.
        Files.createDirectories(aapt);
        // A copy, so removing attributes below never alters src/main/AndroidManifest.xml.
        Path manifest = aapt.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml")));
        // The app's res comes first, then each AAR's res in resDirs order.
        List<String> resArgs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { resArgs.add("-S"); resArgs.add(r.toString()); }
        Path pass1 = aapt.resolve("pass1.ap_");
        // Each time aapt reports an android: attribute of the manifest as unknown, that attribute
        // is removed and the link runs again; the loop ends on success or on any other error.
        while (true) {
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString(),
                    "-I", FRAMEWORK, "-F", pass1.toString()));
            cmd.addAll(resArgs);
            // Exit code is ignored here; success is judged by the output file and the error text
            // below.
            String out = run(cmd, false);
            Matcher m = Pattern.compile("AndroidManifest.xml:\\d+: error: No resource identifier found for attribute '(\\w+)' in package 'android'").matcher(out);
            if (m.find()) {
                // Removes every occurrence of the named attribute together with the whitespace
                // before it; the name comes from \w+, so it is safe to splice into the pattern.
                Files.writeString(manifest, Files.readString(manifest).replaceAll("\\s+android:" + m.group(1) + "=\"[^\"]*\"", ""));
                continue;
            }
            // -f overwrites pass1, but any output containing ERROR or error: still fails the
            // build.
            if (!Files.exists(pass1) || out.contains("ERROR") || out.contains("error:")) throw new IllegalStateException(out);
            break;
        }

        // 3. Which resources exist, under their real names (styles keep their dots).
        Map<String, String> real = new HashMap<>();
        // Each spec line yields one entry keyed by type and name with dots as underscores, the
        // form R field names take; e.g. style/Theme.App gives key style/Theme_App and value
        // Theme.App.
        Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ [\\w.]+:(\\w+)/([\\w.]+):").matcher(run(List.of("aapt", "dump", "resources", pass1.toString()), true));
        while (dm.find()) real.put(dm.group(1) + "/" + dm.group(2).replace('.', '_'), dm.group(2));

        // 4. Pin every field of the hand-written R files whose resource exists, anim and attr exchanged.
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Type/name pairs already written, so a resource listed in several R.java files is pinned
        // once, with the id from the first file.
        Set<String> pinned = new HashSet<>();
        try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
            // Sorted so the file that wins for a duplicate is the same every run.
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList())) {
                String src = Files.readString(r);
                // Each nested static final class up to the first line starting with a closing
                // brace; group 1 is the type name, group 2 the body, matched lazily across lines.
                Matcher cm = Pattern.compile("(?:static\\s+final|final\\s+static)\\s+class\\s+(\\w+)\\s*\\{(.*?)\\n\\s*\\}", Pattern.DOTALL).matcher(src);
                while (cm.find()) {
                    String type = cm.group(1);
                    // styleable holds arrays and indices rather than resource ids.
                    if (type.equals("styleable") || type.equals("R")) continue;
                    // int fields with a hex or decimal literal; int[] fields do not match because
                    // of the bracket after int.
                    Matcher fm = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(cm.group(2));
                    while (fm.find()) {
                        String name = real.get(type + "/" + fm.group(1));
                        // Skipped when pass 1 has no such resource or it is already pinned.
                        if (name == null || !pinned.add(type + "/" + name)) continue;
                        // Long.decode accepts hex above Integer.MAX_VALUE; intValue then keeps the
                        // low 32 bits.
                        int id = Long.decode(fm.group(2)).intValue();
                        // The id is written exchanged, e.g. an anim field 0x7f010003 is pinned as
                        // 0x7f040003, so anim links as type 4 and attr as type 1.
                        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, swap(id)));
                        if (type.equals("id")) pub.append(String.format("  <item type=\"id\" name=\"%s\"/>\n", name));
                    }
                }
            }
        }
        // The pins folder is its own -S resource folder holding values/public.xml.
        Path pins = aapt.resolve("pins/values");
        Files.createDirectories(pins);
        Files.writeString(pins.resolve("public.xml"), pub.append("</resources>\n").toString());

        // 5. Link again with the pins, generating the R classes of the AARs' packages.
        Path rDir = aapt.resolve("r");
        // Cleared so R.java files from earlier runs, e.g. of a package no longer listed, do not
        // remain.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path pass2 = aapt.resolve("pass2.ap_");
        // -m creates package folders under -J; with no extra packages the argument is an empty
        // string.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-F", pass2.toString(), "-m", "-J", rDir.toString(), "--extra-packages", String.join(":", extraPackages),
                "-S", aapt.resolve("pins").toString()));
        cmd.addAll(resArgs);
        String out = run(cmd, false);
        // Unlike pass 1, only error: is checked here.
        if (!Files.exists(pass2) || out.contains("error:")) throw new IllegalStateException(out);

        // 6. Exchange the two types back: in the package, every compiled XML and the R classes.
        swapApk(pass2, aapt.resolve("resources.ap_"));
        try (Stream<Path> s = Files.walk(rDir)) {
            for (Path p : s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
                // Package from the folder path, e.g. r/androidx/core/R.java gives androidx.core.
                String pkg = rDir.relativize(p.getParent()).toString().replace(File.separatorChar, '.');
                if (OWN_R.contains(pkg)) { Files.delete(p); continue; }
                // Only lower-case literals 0x7f01 or 0x7f04 followed by four hex digits are
                // exchanged, as swap() does: 0x7f010002 becomes 0x7f040002 and back.
                Matcher m = Pattern.compile("0x7f0([14])([0-9a-f]{4})").matcher(Files.readString(p));
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
                m.appendTail(sb);
                Files.writeString(p, sb.toString());
            }
        }

        // 7. Where Robolectric finds the manifest and the resources.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + aapt.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.fenvirix.midian\n");
    }

    /**
     * Exchanges the high 16 bits 0x7f01 and 0x7f04 and keeps the entry index; any other id is
     * returned as is, and applying it twice restores the id, e.g. 0x7f040010 becomes 0x7f010010.
     */
    static int swap(int id) {
        int high = id >>> 16;
        if (high == 0x7f01) return (0x7f04 << 16) | (id & 0xffff);
        if (high == 0x7f04) return (0x7f01 << 16) | (id & 0xffff);
        return id;
    }

    /**
     * valueAt is the start of an 8-byte typed value: the type byte at offset 3 and the 32-bit data
     * at offset 4. Only the four listed types have their data passed through swap; any other type
     * keeps its data.
     */
    static void swapValue(ByteBuffer b, int valueAt) {
        int dataType = b.get(valueAt + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(valueAt + 4, swap(b.getInt(valueAt + 4)));
    }

    /**
     * Type ids 1 and 4 exchange; every other byte is returned unchanged.
     */
    static byte swapType(byte t) {
        return t == 1 ? 4 : t == 4 ? 1 : t;
    }

    /**
     * Walks top-level chunks from the end of the table header, each advanced by its size at offset
     * 4; only chunks of type 0x0200 are handed to swapPackage.
     */
    static void swapArsc(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) swapPackage(b, pos);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        // The int at offset 268 of the package header locates the type-name string pool relative
        // to the package start.
        int typeStrings = pkg + b.getInt(pkg + 268);
        int headerSize = b.getShort(typeStrings + 2) & 0xffff;
        // After the pool header lies the string offset array; type ids start at 1, so entry 0
        // names type 1 and entry 3, 12 bytes on, names type 4. Exchanging the two offsets
        // exchanges those names.
        int first = typeStrings + headerSize, fourth = first + 12;
        int offset = b.getInt(first);
        b.putInt(first, b.getInt(fourth));
        b.putInt(fourth, offset);
        // Walks the chunks inside the package: 0x0202 chunks carry their type id at byte 8, 0x0201
        // chunks are rewritten by swapTypeChunk.
        int end = pkg + b.getInt(pkg + 4);
        int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0202) b.put(pos + 8, swapType(b.get(pos + 8)));
            if (type == 0x0201) swapTypeChunk(b, pos);
            pos += size;
        }
    }

    /**
     * Exchanges the chunk's type id, then visits each entry through the offset array after the
     * header; an offset of -1 means no entry in this configuration.
     */
    static void swapTypeChunk(ByteBuffer b, int chunk) {
        b.put(chunk + 8, swapType(b.get(chunk + 8)));
        int count = b.getInt(chunk + 12), entries = chunk + b.getInt(chunk + 16);
        int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(offsets + 4 * i);
            if (off == -1) continue;
            int entry = entries + off;
            int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
            // Flag bit 1 clear: a single value follows the entry header. Set: the int at entry+8
            // is a parent id, entry+12 the map count, and each 12-byte map is a 4-byte name id
            // followed by a value.
            if ((flags & 1) == 0) { swapValue(b, entry + entrySize); continue; }
            b.putInt(entry + 8, swap(b.getInt(entry + 8)));
            int maps = b.getInt(entry + 12), map = entry + entrySize;
            for (int j = 0; j < maps; j++, map += 12) {
                b.putInt(map, swap(b.getInt(map)));
                swapValue(b, map + 4);
            }
        }
    }

    /**
     * Walks compiled XML chunks: 0x0180 holds 4-byte resource ids after its header, all exchanged;
     * 0x0102 holds attributes whose typed value sits at offset 12 of each; 0x0104 holds one typed
     * value at header+4.
     */
    static void swapXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180)
                for (int i = pos + header; i < pos + size; i += 4) b.putInt(i, swap(b.getInt(i)));
            if (type == 0x0102) {
                int ext = pos + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            }
            if (type == 0x0104) swapValue(b, pos + header + 4);
            pos += size;
        }
    }

    /**
     * Copies each entry in order with its name and method, after rewriting resources.arsc or a
     * compiled XML (first short 0x0003, header size 8) in place in its byte array.
     */
    static void swapApk(Path in, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(in.toFile()); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapArsc(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003 && b.getShort(2) == 8) swapXml(b);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zos.putNextEntry(n);
                zos.write(data);
                zos.closeEntry();
            }
        }
    }

    /**
     * A missing folder gives an empty set, so with no aar/main every AAR counts as test scope.
     * Names are sorted and limited to .aar and .jar.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar") || n.endsWith(".jar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Skips directories, module-info.class and versioned META-INF entries, and any entry whose
     * normalized path would lie outside dir. Existing files are overwritten, so the last archive
     * unpacked wins.
     */
    static void unzip(Path zipFile, Path dir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("module-info.class") || e.getName().startsWith("META-INF/versions/")) continue;
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse order deletes each file before the folder that holds it.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Standard output and error are merged and read fully before waitFor, so the child cannot
     * block on a full pipe. mustSucceed throws on a non-zero exit; otherwise non-blank output is
     * printed, and it is returned either way.
     */
    static String run(List<String> cmd, boolean mustSucceed) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 && mustSucceed) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
        if (!out.isBlank() && !mustSucceed) System.out.println(out);
        return out;
    }
}
