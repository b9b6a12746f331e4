// Build step (generate-sources): puts the AARs' classes on the class path, compiles all resources with Debian aapt
// and writes the R classes and Robolectric's test_config.properties. Args: main AARs, all AARs (':'-separated), framework-res.apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * This class runs as a single main method with static helpers. Its output goes under target:
 * classes and test-classes for the unpacked jars, aar for the copied resources, aapt for the
 * generated symbols, and r-src for the R sources.
 */
public class PrepareAars {
    /**
     * T is absolute, so the paths passed to aapt and written into test_config.properties do not
     * depend on the reader's working directory.
     */
    static final Path T = Paths.get("target").toAbsolutePath(), AAR = T.resolve("aar");
    /**
     * Matching android:name in merge uses this URI with getAttributeNS. That only works because
     * parse turns on namespace awareness.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] a) throws Exception {
        // Both arguments are colon-separated lists, and a doubled or trailing colon yields an
        // empty entry that the loop skips. LinkedHashSet drops duplicates and keeps the argument
        // order, and that order sets the order of the res directories and packages.
        Set<String> main = new LinkedHashSet<>(List.of(a[0].split(":"))), all = new LinkedHashSet<>(List.of(a[1].split(":")));
        // Main AARs are unpacked even if the second list leaves them out. Membership in main only
        // chooses the output directory.
        all.addAll(main);
        // The stamp joins the AAR list with the newest modification time of each input, for
        // example "x.aar:y.aar|5|3|9". A missing input adds nothing.
        String stamp = String.join(":", all) + newest(Paths.get("src/main/res")) + newest(Paths.get("src/main/AndroidManifest.xml")) + newest(Paths.get("build"));
        Path stampFile = T.resolve("aar.stamp");
        // All work is skipped only when the stamp matches and a compiled library R class is still
        // present, so deleting target/classes forces a full rerun.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(T.resolve("classes/androidx/core/R.class"))) return;
        // Service file name maps to the lines gathered from every jar. The TreeMap writes the
        // files in sorted order.
        Map<String, List<String>> services = new TreeMap<>();
        // The app's own res comes first, and every directory reaches aapt as -S in this list's
        // order.
        List<String> res = new ArrayList<>(List.of("src/main/res"));
        // Library package maps to its R.txt. If a later AAR has the same package, its path
        // replaces the earlier one.
        Map<String, Path> packages = new LinkedHashMap<>();
        Document manifest = parse(Paths.get("src/main/AndroidManifest.xml"));
        for (String aar : all) {
            if (aar.isEmpty()) continue;
            // The unpack directory is the AAR's file name with ".aar" removed, for example lib.aar
            // becomes target/aar/lib.
            Path dir = AAR.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            // Classes of main AARs land in classes and all others in test-classes.
            Path out = T.resolve(main.contains(aar) ? "classes" : "test-classes");
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // The && binds tighter than ||, so this matches classes.jar or any jar under
                    // libs/. All of these jars are flattened into one tree, and a later jar
                    // overwrites same-named files from an earlier one.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) unjar(z.getInputStream(e), out, services);
                    else if (!e.isDirectory() && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        // Resources, R.txt and the manifest keep their archive paths under dir.
                        Path f = dir.resolve(n);
                        Files.createDirectories(f.getParent());
                        Files.copy(z.getInputStream(e), f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Places' UI libraries (unused by the app) have resources Debian aapt cannot read: their classes only.
            if (dir.getFileName().toString().matches("(material|places|constraintlayout)-[0-9.]+")) continue;
            // The values files are rewritten in place before the directory is handed to aapt.
            if (Files.isDirectory(dir.resolve("res"))) { patchValues(dir.resolve("res")); res.add(dir.resolve("res").toString()); }
            // This reads the manifest copied above, so parse fails if the AAR had none.
            Document m = parse(dir.resolve("AndroidManifest.xml"));
            // The R.txt path is stored even when the file is absent. The symbol step later skips
            // paths that do not exist.
            packages.put(m.getDocumentElement().getAttribute("package"), dir.resolve("R.txt"));
            mergeManifest(manifest, m);
        }
        // One file is written per service interface, holding the lines of every jar in unpack
        // order. Duplicate lines are kept.
        for (var s : services.entrySet()) {
            Path f = T.resolve("classes/META-INF/services").resolve(s.getKey());
            Files.createDirectories(f.getParent());
            Files.write(f, s.getValue());
        }
        Path merged = T.resolve("AndroidManifest.xml"), apk = T.resolve("resources.ap_"), gen = T.resolve("aapt");
        Files.createDirectories(gen);
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        // The merged DOM is written first, and the placeholder is then replaced as plain text
        // across the whole file.
        tf.transform(new DOMSource(manifest), new StreamResult(merged.toFile()));
        Files.writeString(merged, Files.readString(merged).replace("${applicationId}", "com.eldabex.familyapp"));
        // -I takes the third argument as the framework base. -J and --output-text-symbols write
        // R.java and R.txt into gen, and -F writes the resource package that the test config
        // points to.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", merged.toString(),
                "-I", a[2], "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", gen.toString()));
        for (String r : res) { cmd.add("-S"); cmd.add(r); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt stops the build before any R class or stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Library R classes (the app's R classes are sources, their ids pinned by res/values/public.xml): each library's own symbols, final ids.
        List<String> symbols = Files.readAllLines(gen.resolve("R.txt"));
        Map<String, String> ids = new HashMap<>();
        for (String l : symbols) { String[] f = l.split(" ", 4); ids.put(f[1] + " " + f[2], l); }
        Path src = T.resolve("r-src");
        List<File> sources = new ArrayList<>();
        for (var e : packages.entrySet()) {
            // The app's own package is skipped, as is any library without an R.txt.
            if (!Files.exists(e.getValue()) || e.getKey().equals("com.eldabex.familyapp")) continue;
            List<String> own = new ArrayList<>();
            // Only names the library declares are kept, each taking aapt's line, so the library R
            // carries the final ids of the combined compile. Library symbols that aapt did not
            // emit are dropped.
            for (String l : Files.readAllLines(e.getValue())) { String[] f = l.split(" ", 4); if (f.length == 4 && ids.containsKey(f[1] + " " + f[2])) own.add(ids.get(f[1] + " " + f[2])); }
            sources.add(writeR(src, e.getKey(), own));
        }
        var javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        try (var fm = javac.getStandardFileManager(null, null, null)) {
            // The R sources are compiled straight into target/classes, beside the unpacked main
            // classes.
            if (!javac.getTask(null, fm, null, List.of("-d", T.resolve("classes").toString(), "-nowarn"), null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("R classes did not compile");
        }
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric reads this file from the test class path to find the merged manifest, the
        // resource package and the R package.
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.eldabex.familyapp\n");
        // The stamp is written last, so a run that fails earlier is not recorded and runs again
        // next time.
        Files.writeString(stampFile, stamp);
    }

    /**
     * Returns "|" plus the newest modification time of any path under p, directories included, or
     * "" if p is missing. Files.walk yields p itself, so an existing path always has a maximum.
     */
    static String newest(Path p) throws IOException {
        if (!Files.exists(p)) return "";
        try (var s = Files.walk(p)) { return "|" + s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0); }
    }

    static void unjar(InputStream in, Path out, Map<String, List<String>> services) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Module descriptors and the top-level META-INF signature and manifest files are
            // skipped, so jars do not overwrite each other's copies.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)")) continue;
            // Service files are collected rather than copied. substring(18) strips the
            // 18-character "META-INF/services/" prefix, leaving the interface name, and
            // readAllBytes reads only the current entry.
            if (n.startsWith("META-INF/services/")) { services.computeIfAbsent(n.substring(18), k -> new ArrayList<>()).addAll(new String(z.readAllBytes()).lines().toList()); continue; }
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            // Copying from the ZipInputStream reads only up to the end of the current entry.
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Debian aapt (API 29 framework) knows no android:lStar and no <id name=".."/> in values files.
    static void patchValues(Path res) throws IOException {
        try (var s = Files.walk(res)) {
            // Only .xml files directly inside a directory whose name starts with values are
            // patched, for example values-v21/styles.xml.
            for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).toList()) {
                // Declarations and uses of android:lStar are removed, and <id name="x"/> becomes
                // <item type="id" name="x"/>.
                String x = Files.readString(f), y = x.replaceAll("<attr name=\"android:lStar\"\\s*/>", "").replaceAll("android:lStar=\"[^\"]*\"", "")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Only changed files are written, so the others keep their modification times.
                if (!x.equals(y)) Files.writeString(f, y);
            }
        }
    }

    // Copies a library manifest's permissions and <application> children into the app's; elements of the same tag and
    // android:name are united (e.g. Firebase's ComponentDiscoveryService meta-data, androidx.startup's provider).
    static void mergeManifest(Document app, Document lib) {
        // This uses the first <application> of the app manifest and expects one to exist.
        Element root = app.getDocumentElement(), application = (Element) root.getElementsByTagName("application").item(0);
        root.setAttribute("xmlns:tools", "http://schemas.android.com/tools");
        // Only uses-permission and the children of application are taken from a library. Other
        // top-level elements are ignored.
        for (Node n : children(lib.getDocumentElement()))
            if (n.getNodeName().equals("uses-permission")) merge(root, app.importNode(n, true));
            else if (n.getNodeName().equals("application")) for (Node c : children(n)) merge(application, app.importNode(c, true));
    }

    static void merge(Element parent, Node n) {
        if (!(n instanceof Element e)) return;
        for (Node o : children(parent))
            if (o.getNodeName().equals(e.getNodeName()) && ((Element) o).getAttributeNS(ANDROID, "name").equals(e.getAttributeNS(ANDROID, "name"))) {
                // On a match only the incoming children are merged, recursively. The incoming
                // element's own attributes are dropped.
                for (Node c : children(e)) merge((Element) o, c);
                return;
            }
        // An element with no match is appended as a new child.
        parent.appendChild(n);
    }

    static List<Node> children(Node n) {
        List<Node> l = new ArrayList<>();
        // Returns a snapshot of the element children, so appending to the parent during a loop
        // does not disturb the loop.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add(c);
        return l;
    }

    static Document parse(Path p) throws Exception {
        var f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getAttributeNS lookups in merge.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    /**
     * Builds one R class with a nested class per resource type, sorted by name. For example "int[]
     * styleable Foo { 1, 2 }" becomes "public static final int[] Foo = new int[]{ 1, 2 };" inside
     * class styleable.
     */
    static File writeR(Path src, String pkg, List<String> symbols) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : symbols) {
            String[] f = l.split(" ", 4);
            if (f.length < 4) continue;
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[0].equals("int[]") ? "new int[]" + f[3] : f[3]).append(";\n");
        }
        StringBuilder b = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        for (var t : types.entrySet()) b.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        Path f = src.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, b.append("}\n"));
        return f.toFile();
    }
}
