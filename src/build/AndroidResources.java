/*
 * Runs as a standalone build step. main parses "--key value" pairs, explodes each listed AAR into
 * a cached work folder and copies its jar classes into the main or test class folder. It also
 * collects resource folders, asset folders and library package names for one aapt package run.
 * explode and unpackClasses each leave a stamp file, so repeated builds skip work already done;
 * explode also passes the AAR's value XML through sanitizeValues before stamping. The aapt run is
 * skipped when the saved command line matches and no input is newer than the APK; otherwise gen is
 * wiped and rebuilt, and the command stamp is written only after aapt exits with 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Build step run by the pom (maven-antrun-plugin, java task with sourcefile) in generate-sources.
 *
 * 1. Every AAR listed in --main-aars (a path list written by dependency:build-classpath with
 *    includeTypes=aar) is unzipped to --work/NAME/; its classes.jar and libs/*.jar are unpacked
 *    into --classes (target/classes), so javac and surefire see them.
 * 2. Same for --test-aars into --test-classes (target/test-classes).
 * 3. One aapt (v1) run compiles the app's res/ plus every main AAR's res/ (app first, then the
 *    AARs in Maven's dependency order; with several -S the first definition wins) and the assets
 *    (--assets, then AAR assets/) into --apk, and writes R.java for the app package and, via
 *    --extra-packages, for every AAR package that has resources (non-empty R.txt).
 *
 * Usage: java AndroidResources.java --key value ...
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        // Arguments are read two at a time and the leading "--" is stripped, so "--res src/res"
        // stores res -> src/res. A trailing key with no value is ignored, and a repeated key keeps
        // its last value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Path work = Paths.get(req(o, "work"));
        Path classes = Paths.get(req(o, "classes"));
        Path testClasses = Paths.get(req(o, "test-classes"));
        Path manifest = Paths.get(req(o, "manifest"));
        Path appRes = Paths.get(req(o, "res"));
        Path gen = Paths.get(req(o, "gen"));
        Path apk = Paths.get(req(o, "apk"));
        // Only aapt is optional among the tool settings; without it the bare name "aapt" is
        // started, which ProcessBuilder looks up on the PATH.
        String aapt = o.getOrDefault("aapt", "aapt");
        String framework = req(o, "framework");

        List<String> resDirs = new ArrayList<>();
        List<String> assetDirs = new ArrayList<>();
        // The app's assets folder is passed to aapt only if it exists as a directory, but any
        // given path is still added to inputs below; upToDate skips inputs that do not exist.
        Path appAssets = o.containsKey("assets") ? Paths.get(o.get("assets")) : null;
        if (appAssets != null && Files.isDirectory(appAssets)) {
            assetDirs.add(appAssets.toString());
        }
        Set<String> packages = new LinkedHashSet<>();
        // inputs holds the paths whose modification times decide whether aapt must run again. For
        // libraries it holds the .aar files themselves, not their exploded folders, so a changed
        // AAR file is what marks the resources stale.
        List<Path> inputs = new ArrayList<>(List.of(manifest, appRes));
        if (o.containsKey("assets")) inputs.add(Paths.get(o.get("assets")));
        // The list order is kept, so the -S and -A folders follow the order of the path list. A
        // missing or empty list simply adds nothing.
        for (Path aar : readPathList(o.get("main-aars"))) {
            Path dir = explode(aar, work);
            unpackClasses(dir, classes);
            inputs.add(aar);
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
            if (Files.isDirectory(dir.resolve("assets"))) {
                assetDirs.add(dir.resolve("assets").toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // An absent or zero-length R.txt means the library has no resources, so no R class is
            // generated for its package. The LinkedHashSet drops a package declared by two AARs
            // and keeps first-seen order.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null) {
                    packages.add(pkg);
                }
            }
        }
        // Test AARs only add classes to the test output; their res and assets never reach aapt.
        for (Path aar : readPathList(o.get("test-aars"))) {
            unpackClasses(explode(aar, work), testClasses);
        }

        // -m writes R.java into package subfolders under the -J folder. --auto-add-overlay lets
        // the later -S folders add resources that the app's own res does not define.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
                "-S", appRes.toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        for (String a : assetDirs) {
            cmd.add("-A");
            cmd.add(a);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        if (o.containsKey("extra-args")) {
            // extra-args is split on runs of whitespace with no quoting, so a single argument that
            // contains a space cannot be passed through.
            for (String s : o.get("extra-args").trim().split("\\s+")) {
                if (!s.isEmpty()) cmd.add(s);
            }
        }
        // The stamp sits next to the APK with ".cmd" appended, e.g. out/app.ap_ gives
        // out/app.ap_.cmd. Comparing the whole command line forces a rebuild when any flag, folder
        // or library package changes, even if no file time did.
        Path cmdStamp = Paths.get(apk + ".cmd");
        String cmdLine = String.join(" ", cmd);
        if (Files.exists(cmdStamp) && Files.readString(cmdStamp).equals(cmdLine) && upToDate(apk, gen, inputs)) {
            System.out.println("[aapt] resources up to date: " + apk);
            return;
        }
        // The stamp is removed before anything is rebuilt, so an interrupted or failed run can
        // never leave a stamp that matches.
        Files.deleteIfExists(cmdStamp);
        // gen is emptied so that R.java files for packages no longer passed to aapt do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        System.out.println("[aapt] " + cmdLine);
        // inheritIO sends aapt's output and errors straight to the build log; waitFor blocks until
        // aapt exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            // The package is removed on failure, so a partial APK is not left behind next to the
            // sources.
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }
        // Written only after a zero exit code, which is what lets the next run treat the outputs
        // as complete.
        Files.writeString(cmdStamp, cmdLine);
    }

    /**
     * Returns the value stored for key k and fails fast with the missing flag's name when a
     * required option was not passed.
     */
    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    /** Reads a path list written by dependency:build-classpath (may be missing or empty). */
    static List<Path> readPathList(String file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (file == null || !Files.exists(Paths.get(file))) return out;
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return out;
        // Entries are split on the platform path separator (":" or ";"), and blank segments are
        // skipped.
        for (String part : s.split(java.io.File.pathSeparator)) {
            if (!part.isBlank()) out.add(Paths.get(part.trim()));
        }
        return out;
    }

    /** Unzips aar into work/<file name without .aar>/ unless already done for this exact file. */
    static Path explode(Path aar, Path work) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(name);
        Path stamp = dir.resolve(".exploded");
        // "v3": bump when sanitizeValues changes, so already exploded AARs are redone
        String id = "v3 " + aar.toAbsolutePath() + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
        // The stamp content combines a version tag, the absolute path, the size and the
        // modification time. Any change to one of these causes the AAR to be exploded again.
        if (Files.exists(stamp) && Files.readString(stamp).equals(id)) return dir;
        // The old folder is deleted first, so files dropped from a newer AAR do not survive into
        // the new folder.
        deleteTree(dir);
        unzip(aar, dir, false);
        sanitizeValues(dir.resolve("res"));
        // The stamp is written last, so a failure while unzipping or sanitizing leaves no stamp
        // and the next run starts over.
        Files.writeString(stamp, id);
        return dir;
    }

    /**
     * aapt v1 predates some value-file syntax that aapt2-built AARs use. Rewrites, in res/values*&#47;*.xml:
     *  - {@code <id name="x"/>} (aapt2 shorthand) to {@code <item type="id" name="x"/>};
     *  - {@code <attr format="..." name="android:x"/>} (a format on a framework attr, which aapt v1
     *    rejects as "already defined") to {@code <attr name="android:x"/>};
     *  - {@code <attr name="android:lStar"/>} (API 31, missing from the API-29 framework-res.apk;
     *    androidx.core >= 1.7.0) to a local attr {@code android_lStar}: the generated field is
     *    still named R.styleable.ColorStateListItem_android_lStar, so the library code links.
     */
    static void sanitizeValues(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Matching on the parent folder name covers qualified folders such as values-v21 as
            // well as plain values.
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                String x = Files.readString(f);
                // The replacements run in order. For example, <attr name="android:lStar"
                // format="float"/> first loses its format to become <attr name="android:lStar"/>,
                // and then the exact-string replace turns it into the local android_lStar attr.
                // The lStar replace can only act after the format has been stripped.
                String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>")
                        .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                // Files are rewritten only when a pattern matched, so untouched files keep their
                // content and modification time.
                if (!y.equals(x)) Files.writeString(f, y);
            }
        }
    }

    static void unpackClasses(Path dir, Path dest) throws IOException {
        // The marker is keyed only by the exploded folder's name. A re-exploded AAR is therefore
        // unpacked again only once dest no longer holds this marker.
        Path stamp = dest.resolve("META-INF/aar-unpacked/" + dir.getFileName());
        if (Files.exists(stamp)) return;
        Files.createDirectories(dest);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                // libs jars are sorted for a stable order. Because unzip replaces existing files,
                // a class path present in several jars ends up with the copy from the last jar
                // unpacked.
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) unzip(jar, dest, true);
        Files.createDirectories(stamp.getParent());
        // Only the marker's existence is checked; its content records which exploded folder it
        // came from.
        Files.writeString(stamp, dir.toString());
    }

    static void unzip(Path zip, Path dest, boolean classesOnly) throws IOException {
        // root is made absolute and normalized so the startsWith check below compares paths in the
        // same form.
        Path root = dest.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // When jars are merged into one class folder, module descriptors, the jar manifest
                // and signature files are skipped, because each jar has its own and they would
                // overwrite one another.
                if (classesOnly && (n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                        || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA"))) {
                    continue;
                }
                Path out = root.resolve(n).normalize();
                // An entry that normalizes outside root, such as "../x", fails the whole unzip
                // rather than writing outside dest.
                if (!out.startsWith(root)) throw new IOException("bad zip entry " + n + " in " + zip);
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copying from the ZipInputStream reads only the current entry's bytes; the
                    // next getNextEntry call moves on to the following entry.
                    Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Returns the root element's package attribute, or null when the attribute is empty or the
     * file cannot be read or parsed, so that AAR simply adds no extra package.
     */
    static String manifestPackage(Path manifest) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            String pkg = f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
            return pkg.isEmpty() ? null : pkg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when the APK or the gen folder is missing, or when any file or folder under
     * any existing input has a modification time later than the APK's. A time that cannot be read
     * also counts as newer. For example, touching one AAR after the last build makes this false.
     */
    static boolean upToDate(Path apk, Path gen, List<Path> inputs) throws IOException {
        if (!Files.exists(apk) || !Files.isDirectory(gen)) return false;
        long built = Files.getLastModifiedTime(apk).toMillis();
        for (Path in : inputs) {
            if (!Files.exists(in)) continue;
            try (Stream<Path> s = Files.walk(in)) {
                if (s.anyMatch(p -> {
                    try {
                        return Files.getLastModifiedTime(p).toMillis() > built;
                    } catch (IOException ex) {
                        return true;
                    }
                })) return false;
            }
        }
        return true;
    }

    /**
     * Paths are deleted in reverse sorted order, so "a/b" comes before "a" and every folder is
     * already empty when it is deleted. A missing dir is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
