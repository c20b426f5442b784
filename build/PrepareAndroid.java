/*
 * Prepares the Maven target tree for Robolectric tests from the AARs found in target/aar/all, with
 * the main-class-path subset named by the files in target/aar/main. main extracts each AAR once
 * into target/aar/extracted, rewrites its values XML with fixLibraryValues, and unpacks its jars
 * into target/classes or target/test-classes. It then collects the resource directories and
 * manifest packages of the main AARs, builds a small lStar APK with buildLStarPackage, and runs
 * aapt once to produce the resource APK and R sources. Last, it writes test_config.properties. The
 * strip-webrtc mode only deletes the org/webrtc classes from target/classes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Does for the Maven build what Android's build tools would: puts the classes of the AndroidX and
 * WebRTC AARs on the class path (compile and runtime AARs in target/classes, test-only AARs in
 * target/test-classes), compiles the app's resources with the libraries' resources and the assets
 * into the resource APK that Robolectric loads (Debian's aapt), generates the libraries' R classes,
 * and writes the test_config.properties that points Robolectric at them.
 *
 * Usage: java build/PrepareAndroid.java prepare|strip-webrtc PROJECT_DIR
 */
public class PrepareAndroid {
    /**
     * Framework resource table passed with -I to both aapt runs, so app and library resources can
     * resolve android: attributes against it.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /** androidx.fragment.R is committed in src/main/java; aapt must not generate it again. */
    static final Set<String> COMMITTED_R = Set.of("androidx.fragment");

    /**
     * args[0] picks the mode and args[1] is the project directory; any mode other than
     * strip-webrtc runs the full preparation.
     */
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[1]).toAbsolutePath();
        Path target = root.resolve("target");
        if (args[0].equals("strip-webrtc")) {
            // Only the unpacked WebRTC classes go; extracted AARs and test-classes are left as
            // they are.
            deleteTree(target.resolve("classes/org/webrtc"));
            return;
        }
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path extracted = Files.createDirectories(target.resolve("aar/extracted"));
        // Holds file names, not paths, because the membership test below compares them with the
        // names of the files in aar/all.
        Set<String> mainAars = new TreeSet<>();
        try (Stream<Path> s = Files.list(target.resolve("aar/main"))) {
            s.forEach(p -> mainAars.add(p.getFileName().toString()));
        }
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Path> all;
        try (Stream<Path> s = Files.list(target.resolve("aar/all"))) {
            // Sorted so that the extraction order is the same on every run; that order decides
            // which jar's copy is kept when two jars write the same class file.
            all = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : all) {
            String name = aar.getFileName().toString();
            // For example, aar/all/foo.aar is extracted to aar/extracted/foo; only a trailing .aar
            // is stripped from the name.
            Path dir = extracted.resolve(name.replaceAll("\\.aar$", ""));
            // .done is written only after both the unzip and the rewrite succeed, so an
            // interrupted extraction leaves no marker, and the directory is wiped and extracted
            // again on the next run.
            if (!Files.exists(dir.resolve(".done"))) {
                deleteTree(dir);
                unzip(Files.newInputStream(aar), dir);
                fixLibraryValues(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            // An AAR not named in aar/main goes to test-classes and contributes no resources and
            // no R package.
            boolean main = mainAars.contains(name);
            Path out = main ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Jars are unpacked on every run, cached extraction or not, so classes deleted from
            // target since the last run, for example by strip-webrtc, are restored.
            for (Path jar : jars) unzip(Files.newInputStream(jar), out);
            Path res = dir.resolve("res");
            // An empty res tree is skipped, so only main AARs with at least one resource file
            // reach aapt and get an R class.
            if (main && Files.isDirectory(res) && hasFiles(res)) {
                resDirs.add(res);
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // A manifest without a package attribute still contributes its resources but no R
                // package; the TreeSet drops duplicate names and keeps them in alphabetical order.
                if (pkg != null && !COMMITTED_R.contains(pkg)) packages.add(pkg);
            }
        }

        Path aaptDir = Files.createDirectories(target.resolve("aapt"));
        // Built before the main aapt run, because that run takes the result as a second -I
        // include.
        Path lStar = buildLStarPackage(aaptDir);
        Path generated = target.resolve("generated-sources/r");
        // Cleared first, so R sources of a package that has dropped out since the last run do not
        // linger.
        deleteTree(generated);
        Files.createDirectories(generated);
        // --auto-add-overlay lets the library -S directories add resources the app lacks instead
        // of only overriding resources that already exist.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
                "-M", root.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-I", lStar.toString(),
                "-S", root.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Alphabetical order decides the roles: with packages a.x, b.y and c.z, a.x goes to
        // --custom-package and "b.y:c.z" goes to --extra-packages, and aapt writes an R class for
        // each of the three.
        List<String> pkgs = new ArrayList<>(packages);
        Path apk = aaptDir.resolve("resources.ap_");
        // --output-text-symbols writes the R.txt symbol list into target/aapt next to the APK.
        cmd.addAll(List.of("-A", root.resolve("src/main/assets").toString(),
                "-F", apk.toString(), "-J", generated.toString(),
                "--custom-package", pkgs.get(0),
                "--extra-packages", String.join(":", pkgs.subList(1, pkgs.size())),
                "--output-text-symbols", aaptDir.toString()));
        run(cmd);

        // Placed on the test class path under com/android/tools, where it is looked up as a
        // class-path resource.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"))
                .resolve("test_config.properties");
        Files.writeString(config,
                "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=com.welviren.player\n");
    }

    /** aapt links core's attrs against android:lStar (API 31), which the API 29 framework lacks. */
    static Path buildLStarPackage(Path aaptDir) throws Exception {
        // Writes a resource set with a single attribute and a manifest whose package is android,
        // and links it against the framework; -x requests extending resource ids, which lets the
        // public declaration keep the id given here. The main run includes the result next to the
        // framework table.
        Path dir = aaptDir.resolve("lstar");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"),
                "<resources><attr name=\"lStar\" format=\"float\"/>"
                        + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        Path apk = dir.resolve("lstar.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", FRAMEWORK_RES, "-F", apk.toString()));
        return apk;
    }

    /**
     * Turns <id name="x"/> into <item type="id" name="x"/>; it matches only self-closing tags
     * whose only attribute is name.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Drops the format attribute from an android: attr when format comes after name, so <attr
     * name="android:foo" format="float"/> becomes <attr name="android:foo"/>.
     */
    static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("(<attr\\s+[^>]*name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"");
    /**
     * Handles the opposite order, where format is the first attribute: <attr format="x"
     * name="android:foo" becomes <attr name="android:foo".
     */
    static final Pattern ANDROID_ATTR_FORMAT_FIRST =
            Pattern.compile("(<attr)\\s+format=\"[^\"]*\"(\\s+name=\"android:)");

    /** Rewrites library values that aapt v1 refuses. */
    static void fixLibraryValues(Path res) throws IOException {
        // An AAR without res is left untouched.
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files directly inside a values or values-* directory qualify; other
            // resource types are not touched.
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
            fixed = ANDROID_ATTR_FORMAT.matcher(fixed).replaceAll("$1");
            fixed = ANDROID_ATTR_FORMAT_FIRST.matcher(fixed).replaceAll("$1$2");
            // A file is written back only when a pattern matched, so unchanged files keep their
            // timestamps.
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first package="..." value in the raw text, found without XML parsing, or null
     * when the manifest or the attribute is missing.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * True once a regular file turns up at any depth; directories alone do not count.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Later entries, and later archives unpacked into the same directory, replace earlier files at
     * the same path. Closing the ZipInputStream also closes the stream passed in.
     */
    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = out.resolve(e.getName()).normalize();
                // An entry whose normalized path would land outside out is skipped, and so is
                // everything under META-INF/.
                if (!p.startsWith(out) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent directories are created even when the archive lists no directory
                    // entries.
                    Files.createDirectories(p.getParent());
                    Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Reverse order visits each child before its parent, so every directory is already empty when
     * it is deleted; a missing path is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /**
     * stderr is merged into stdout and all output is read before waitFor, so the process cannot
     * stall on a full pipe. A nonzero exit throws with the full command line.
     */
    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // aapt warns once per lookup of the lStar attr beyond the API 29 table; the rest is shown.
        new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(line -> !line.contains("ResourceType W")).forEach(System.out::println);
        if (p.waitFor() != 0) throw new IllegalStateException("Failed: " + String.join(" ", cmd));
    }
}
