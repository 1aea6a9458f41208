/*
 * main works in a fixed order: it scans the AARs while collecting aapt's arguments, runs aapt
 * once, compiles what aapt wrote, and only then writes the properties file. While scanning, each
 * AAR's class jars are unpacked, its resource files are copied out (XML through forOldAapt), and
 * its manifest package is kept when its R.txt is not empty. Those packages become aapt's extra
 * packages. names, unzip and write only list, unpack and store files; write creates folders and
 * overwrites whatever is already there.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step run by the pom (generate-sources), as Maven puts no AAR on a class path: unpacks each
 * AAR's classes into target/classes (test-only AARs into target/test-classes), packs the app's and
 * the AARs' resources into one apk with Debian's aapt, compiles the R classes aapt writes, and tells
 * Robolectric where the manifest and the apk are.
 * Arguments: the project's root, framework-res.apk.
 */
public class AndroidPrep {
    /**
     * Takes the first package="..." attribute in the manifest text, which is the package the
     * library's R class must be generated in.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath();
        Path target = root.resolve("target");
        Path manifest = root.resolve("src/main/AndroidManifest.xml");
        Path appRes = root.resolve("src/main/res");
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-sources/r");
        Path classes = target.resolve("classes");
        // File names only, sorted. An AAR whose name is absent here counts as test-only.
        Set<String> mainAars = names(target.resolve("aar/main"));
        // -I supplies the framework resources that the app's resources refer to. -J with -m writes
        // each R.java under folders named after its package, which is why the javac step below
        // walks gen recursively.
        List<String> aapt = new ArrayList<>(List.of(
            "aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest.toString(), "-I", args[1], "-F", apk.toString(), "-J", gen.toString(), "-m"));
        // aapt gives earlier -S folders precedence when a resource appears twice, so the app's own
        // resources, added first, win over the AARs'; the AARs follow in name order.
        if (Files.isDirectory(appRes)) aapt.addAll(List.of("-S", appRes.toString()));
        Set<String> packages = new TreeSet<>();
        // The test folder holds every AAR, main ones included.
        for (String name : names(target.resolve("aar/test"))) {
            // Example: x.aar in both folders goes to classes, and y.aar found only in aar/test
            // goes to test-classes.
            Path out = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
            Path res = target.resolve("aar-res").resolve(name);
            boolean hasRes = false;
            String pkg = null;
            long rSize = 0;
            try (ZipFile aar = new ZipFile(target.resolve("aar/test").resolve(name).toFile())) {
                for (ZipEntry e : aar.stream().collect(Collectors.toList())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Jars are unpacked rather than copied, because a class folder needs the
                    // .class files themselves. An AAR later in name order overwrites same-named
                    // classes from an earlier one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(aar.getInputStream(e), out);
                    } else if (n.startsWith("res/")) {
                        byte[] data = aar.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other files are copied byte for byte.
                        if (n.endsWith(".xml")) data = forOldAapt(new String(data, StandardCharsets.UTF_8));
                        // n keeps its res/ prefix, so files land in aar-res/<name>/res/..., the
                        // folder that is passed with -S below.
                        write(res.resolve(n), data);
                        hasRes = true;
                    } else if (n.equals("R.txt")) {
                        // An AAR with an empty R.txt, or with none, leaves 0 here, so no R class
                        // is asked for its package.
                        rSize = e.getSize();
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(aar.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (hasRes) aapt.addAll(List.of("-S", res.resolve("res").toString()));
            // Library classes read their own R class, which no AAR holds: aapt writes one per package.
            if (rSize > 0 && pkg != null) packages.add(pkg);
        }
        // The packages are joined with colons in sorted order. aapt writes an R class for each of
        // them as well as for the app's own package.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(gen);
        // inheritIO sends aapt's messages to the build's own output.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The R classes go into target/classes, next to the unpacked main library classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(gen)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }
        // Robolectric reads this file from the test class path. The trailing empty element makes
        // the text end with a newline: three entries plus "" join to three lines, each ending in
        // \n.
        write(target.resolve("test-classes/com/android/tools/test_config.properties"), String.join("\n",
            "android_merged_manifest=" + manifest,
            "android_resource_apk=" + apk,
            "android_custom_package=com.obsano.scanner", "").getBytes(StandardCharsets.UTF_8));
    }

    private static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Debian's aapt predates `<id>` elements and android:lStar (newer than its framework-res). */
    private static byte[] forOldAapt(String xml) {
        // Each replaceAll treats its first argument as a regex. Example: <id name="a"/> becomes
        // <item type="id" name="a"/>. The lStar rules drop an attr declaration, a style item, and
        // an inline attribute together with the whitespace before it.
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
            .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
            .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static void unzip(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // readAllBytes reads only the current entry. Directory entries are skipped because
                // write creates the parent folders.
                if (!e.isDirectory()) write(out.resolve(e.getName()), in.readAllBytes());
            }
        }
    }

    private static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
