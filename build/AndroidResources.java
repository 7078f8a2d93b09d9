/*
 * Unpacks each AAR that maven-dependency-plugin copied, copies its classes into the compile
 * output, then runs aapt once to make R sources and the packaged resources. main walks the "main"
 * scope and then the "test" scope under target/aars. Each AAR is unzipped into aars/unpacked, and
 * its jars are unpacked into classes or test-classes. Only main AARs with a res folder take part
 * in resources: their values files are rewritten by fixShortIds and added as extra -S folders. The
 * manifest package of each one with a non-empty R.txt is collected for --extra-packages.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin: unpacks the AARs that maven-dependency-plugin copied, puts
 * their classes into target/classes (target/test-classes for test-only AARs), and makes R and the
 * binary resources with Debian's aapt. Arguments: basedir, build directory, framework-res.apk.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        // args[0] is the project basedir, args[1] the build directory and args[2]
        // framework-res.apk, which is passed to aapt with -I.
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path generated = Files.createDirectories(target.resolve("generated-sources/aapt"));
        // The project's own res folder is the first -S, and the library res folders found below
        // are appended after it. -J writes the R sources into generated-sources/aapt, and -F
        // writes the binary resources to resources.ap_.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(), "-I", args[2], "-J", generated.toString(),
                "--custom-package", "com.sollania.sdk", "-F", target.resolve("resources.ap_").toString()));
        List<String> packages = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path classes = Files.createDirectories(target.resolve(scope.equals("main") ? "classes" : "test-classes"));
            for (Path aar : list(target.resolve("aars").resolve(scope), ".aar")) {
                boolean main = scope.equals("main");
                // A test-scope AAR that is also in the main scope is skipped, so its classes go
                // only into target/classes.
                if (!main && Files.exists(target.resolve("aars/main").resolve(aar.getFileName()))) continue;
                Path out = target.resolve("aars/unpacked").resolve(aar.getFileName().toString());
                unzip(aar, out);
                // The jars under libs/ come first in sorted order and classes.jar comes last.
                // Because unzip replaces existing files, a class in classes.jar wins over one with
                // the same path in a libs jar.
                List<Path> jars = new ArrayList<>(list(out.resolve("libs"), ".jar"));
                jars.add(out.resolve("classes.jar"));
                for (Path jar : jars) {
                    if (Files.exists(jar)) unzip(jar, classes);
                }
                Path res = out.resolve("res"), rTxt = out.resolve("R.txt");
                // Test AARs add only classes, and an AAR without a res folder adds nothing to the
                // aapt call.
                if (!main || !Files.isDirectory(res)) continue;
                fixShortIds(res);
                aapt.add("-S");
                aapt.add(res.toString());
                // Only libraries whose R.txt has content get their package name passed to aapt, so
                // R classes are generated just for those packages.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO shows aapt's own output in the build log, and any non-zero exit stops the
        // build with an exception.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Returns the entries of dir whose names end with suffix, sorted, or an empty list when dir is
     * not a folder.
     */
    private static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    /** Old aapt rejects the short form {@code <id name="x"/>} in values files. */
    private static void fixShortIds(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only files whose parent folder name starts with "values" are rewritten, for example
            // res/values-fr/ids.xml.
            for (Path xml : files.filter(p -> p.getParent().getFileName().toString().startsWith("values")).toList()) {
                String text = Files.readString(xml);
                // The tag is only renamed and the rest is kept, so <id name="x"/> becomes <item
                // type="id" name="x"/>.
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                // A file is written back only when the replacement changed it.
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    private static void unzip(Path zip, Path into) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                // Each entry path is resolved against the target folder and normalized. An entry
                // such as "../x" falls outside the folder, fails startsWith and is skipped.
                Path out = into.resolve(entry.getName()).normalize();
                // Directory entries are skipped because the parents of each file are created just
                // below.
                if (!out.startsWith(into) || entry.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // Copies the bytes of the current entry only, and overwrites a file of the same
                // name from an earlier zip.
                Files.copy(entries, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
