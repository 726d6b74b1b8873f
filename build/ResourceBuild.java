/*
 * Prepares Android resources and classes so a plain Maven compile can build the app. main unpacks
 * the AARs, copies their class files into one shared folder, and rewrites each AAR's res into a
 * form the older aapt accepts. It then cuts the old support library's res down to what nothing
 * else defines, pins the app's resource numbers through a generated public.xml, runs aapt once
 * over every res folder, and reworks the app's R. Data passes between steps through target/
 * subfolders. Unpacking, sanitize and onlyNew each skip work when their output folder already
 * exists. The static frameworkAttrs must be filled before sanitize runs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step run by the pom (generate-sources), after Maven has copied every AAR into target/aar-files:
 * 1. unpacks each AAR into target/aar/NAME and extracts each AAR's classes.jar (and libs/*.jar) into target/aar-classes, the directory that the
 *    compile and test class paths take;
 * 2. writes target/generated-res/values/public.xml, which pins every resource that the first commit's
 *    R.java names (and that src/main/res holds) to the number given there;
 * 3. runs Debian's aapt over the app's res and every AAR's res: the R classes (app and AAR packages,
 *    non-constant ids but for the app's own R) into target/generated-sources/r, the resource APK into target/resources.ap_;
 * 4. writes com/android/tools/test_config.properties, which tells Robolectric where the APK is.
 */
public class ResourceBuild {
    public static void main(String[] args) throws Exception {
        // args[0] is the project root and args[1] the framework resource package that aapt links
        // against and that is dumped for attribute names; with fewer than two arguments this
        // throws ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path aarRoot = target.resolve("aar");
        Path classesDir = target.resolve("aar-classes");
        Files.createDirectories(classesDir);

        Path aarFiles = target.resolve("aar-files");
        if (Files.isDirectory(aarFiles)) {
            try (Stream<Path> s = Files.list(aarFiles)) {
                // Only .aar files are taken, and the last four characters are cut to name the
                // folder, so foo-1.0.aar unpacks into target/aar/foo-1.0.
                for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".aar"))::iterator) {
                    String name = f.getFileName().toString();
                    Path dir = aarRoot.resolve(name.substring(0, name.length() - 4));
                    // An AAR whose folder already exists is not unpacked again, even if the .aar
                    // changed.
                    if (!Files.isDirectory(dir)) unzipAll(f, dir);
                }
            }
        }
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarRoot)) {
            try (Stream<Path> s = Files.list(aarRoot)) {
                // aarOrder puts support and -v7 folders last, with names breaking ties, so the -S
                // arguments and the known set follow a stable order.
                s.filter(Files::isDirectory).sorted(ResourceBuild::aarOrder).forEach(aars::add);
            }
        }
        List<String> resDirs = new ArrayList<>();
        List<Path> supportRes = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // Must run before the loop below: sanitize calls dedupeStyleables, which drops android:
        // attributes missing from this set, and with the initial empty set it would drop all of
        // them.
        frameworkAttrs = frameworkAttrs(frameworkRes);
        for (Path aar : aars) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
            Path libs = aar.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Every AAR's classes land in the same folder, so a class present in two jars keeps
            // the copy from the AAR that comes later in sorted order.
            for (Path jar : jars) unzip(jar, classesDir);
            Path res = aar.resolve("res");
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            // An AAR with no res folder, or only empty folders, gets no -S entry and its package
            // gets no R class.
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path copy = sanitize(res, target.resolve("aar-res").resolve(aar.getFileName()));
                // Support-library res is held back until the names of everything else are known,
                // and it is filtered further down.
                if (isSupport(aar)) supportRes.add(copy);
                else resDirs.add(copy.toString());
                // Packages are collected only for AARs that have resources; the LinkedHashSet
                // keeps first-seen order and drops a package shared by two AARs.
                if (pkg != null) packages.add(pkg);
            }
        }
        // the old support library repeats AndroidX's resources, some under other formats: it adds only
        // what AndroidX lacks, its attributes taking AndroidX's formats
        Set<String> known = new HashSet<>();
        // known collects type/name keys from every non-support AAR and from the app's res, so the
        // support copies below keep only resources these lack.
        for (String r : resDirs) collectNames(Paths.get(r), known);
        collectNames(base.resolve("src/main/res"), known);
        for (Path r : supportRes) resDirs.add(onlyNew(r, target.resolve("aar-res-new").resolve(r.getFileName()), known).toString());
        // The file holds one path, the shared class folder, for the build to read back.
        Files.writeString(target.resolve("aar-classpath.txt"), classesDir.toString());

        Path appRes = base.resolve("src/main/res");
        Path genRes = target.resolve("generated-res");
        Files.createDirectories(genRes.resolve("values"));
        writePublicXml(base.resolve("src/main/java/com/teldevio/home/R.java"), appRes,
                genRes.resolve("values/public.xml"));

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        // --non-constant-id makes every R field non-final, -m with -J writes the R sources into
        // package folders, -F writes the resource package, and --auto-add-overlay lets later -S
        // folders add new resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--non-constant-id", "-m", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-J", rOut.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", genRes.toString(), "-S", appRes.toString()));
        // The -S order is the generated public.xml first, then the app's res, then the AAR copies
        // in aarOrder, with the filtered support copies last because they were appended after the
        // others.
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        // The app's own package is removed so --extra-packages names only AAR packages; when none
        // remain, the option is left off.
        packages.remove("com.teldevio.home");
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's messages to the build console; a non-zero exit stops the step
        // before R is touched.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // the app's own R keeps constant ids, as its switch statements need; the AARs' stay as aapt wrote
        // them. It moves to a folder of its own, since the compile leaves out the path of the first
        // commit's R.java in every source root.
        Path appR = rOut.resolve("com/teldevio/home/R.java");
        Path builtR = rOut.resolve("com/teldevio/home/generated/R.java");
        Files.createDirectories(builtR.getParent());
        // The replace needs the space after int, so only scalar fields become final and the int[]
        // styleable arrays stay non-final; for example public static int app_name = 0x7f0b0001;
        // gains final.
        Files.writeString(builtR, Files.readString(appR).replace("public static int ", "public static final int "));
        // Deleting the original leaves a single app R in the output tree.
        Files.delete(appR);

        // Written under test-classes in that package path so the test run finds it as a classpath
        // resource.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=com.teldevio.home\n");
    }

    /** AndroidX before the old support library, so that where both hold a resource AndroidX's counts. */
    static int aarOrder(Path a, Path b) {
        // A folder counts as support if its name contains -v7 or its manifest package starts with
        // android.support; for example foo-v7-1.0 sorts after zoo-1.0 despite name order.
        boolean sa = a.getFileName().toString().contains("-v7") || isSupport(a);
        boolean sb = b.getFileName().toString().contains("-v7") || isSupport(b);
        if (sa != sb) return sa ? 1 : -1;
        // Within the same group, plain file-name order decides.
        return a.getFileName().compareTo(b.getFileName());
    }

    static boolean isSupport(Path aar) {
        String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
        // A missing or unreadable manifest gives null and so counts as not support.
        return pkg != null && pkg.startsWith("android.support");
    }

    /**
     * Copies an AAR's res where Debian's aapt can read it (Android 10 and older folders): values written for the newer aapt2
     * (&lt;id&gt; tags, macros, overlayables, fraction dimens) in the older form, an attribute listed twice in one
     * styleable once, and none of the framework's that Android 10 lacks.
     */
    static Path sanitize(Path res, Path out) throws IOException {
        // An existing output folder is returned untouched, so edits to the AAR's res show only
        // after it is removed.
        if (Files.isDirectory(out)) return out;
        Map<String, String> macros = new HashMap<>();
        try (Stream<Path> s = Files.walk(res)) {
            // Macros from every values folder are gathered first, because a file that uses a macro
            // may be walked before the file that defines it.
            for (Path p : (Iterable<Path>) s.filter(f -> f.getParent().getFileName().toString().startsWith("values"))::iterator) {
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(p));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // the framework that aapt links against is Android 10: folders for later versions name
                // framework resources it lacks, and the plain folders serve in their place
                Matcher v = Pattern.compile("-v(\\d+)$").matcher(p.getParent().getFileName().toString());
                // For example values-v31 or drawable-night-v33 are skipped, while values-v21 and
                // plain values are copied.
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                Path dest = out.resolve(res.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                    String x = Files.readString(p);
                    // For example <id name="foo"/> becomes <item type="id" name="foo"/>.
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Macro and overlayable blocks are dropped after their values were recorded;
                    // uses of macros are expanded when the file is written.
                    x = x.replaceAll("(?s)<macro [^>]*>.*?</macro>", "");
                    x = x.replaceAll("(?s)<overlayable [^>]*>.*?</overlayable>", "");
                    // Only android: attributes with format written before name lose the format, so
                    // the styleable references the framework attribute instead of defining it
                    // again.
                    x = x.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                    // For example <dimen name="w">50%</dimen> becomes an item of type dimen with
                    // format fraction holding 50%.
                    x = x.replaceAll("<dimen name=\"([^\"]+)\">([\\d.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                    x = dedupeStyleables(x);
                    Files.writeString(dest, expandMacros(x, macros));
                } else if (p.toString().endsWith(".xml")) {
                    // In layouts and other XML, @id/ references become @+id/, so aapt declares any
                    // id referenced there.
                    Files.writeString(dest, expandMacros(Files.readString(p).replace("\"@id/", "\"@+id/"), macros));
                } else {
                    // Non-XML files such as images are copied byte for byte.
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return out;
    }

    static String expandMacros(String x, Map<String, String> macros) {
        // Text without a macro reference is returned as it is, without running the regex.
        if (!x.contains("@macro/")) return x;
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    static String dedupeStyleables(String x) {
        // Each styleable block is rebuilt on its own, and text between blocks passes through
        // unchanged.
        Matcher m = Pattern.compile("(?s)<declare-styleable [^>]*>.*?</declare-styleable>").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // seen is reset for each styleable, so the same attr in two styleables stays in both.
            Set<String> seen = new HashSet<>();
            StringBuilder body = new StringBuilder();
            // The alternation matches either one whole attr element, self-closing or with a body,
            // or any single character; single characters have no group 1 and are copied, so
            // everything except attr elements survives unchanged.
            Matcher a = Pattern.compile("(?s)<attr name=\"([^\"]+)\"(?:[^>]*/>|[^/]*?>.*?</attr>)|.").matcher(m.group());
            while (a.find()) {
                String name = a.group(1);
                // An android: attribute is dropped when the framework dump lacks its name after
                // the 8-character prefix.
                if (name != null && name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) continue;
                // Of repeated names, the first occurrence is kept.
                if (name == null || seen.add(name)) body.append(a.group());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(body.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The resource type a values element defines. */
    static String valueType(Element e) {
        // For example <item type="id"> gives id, <string-array> and <integer-array> give array,
        // <declare-styleable> gives styleable, <string> gives string, and an item without type
        // gives item.
        String tag = e.getTagName();
        if (tag.equals("item") && e.hasAttribute("type")) return e.getAttribute("type");
        if (tag.endsWith("array")) return "array";
        if (tag.equals("declare-styleable")) return "styleable";
        return tag;
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Text, comment and other non-element nodes are skipped; the list is separate from the
        // DOM, so callers can remove nodes from e while looping over it.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    /** Adds each type/name that the res folder defines (attributes with a format included). */
    static void collectNames(Path res, Set<String> known) throws Exception {
        // A missing folder adds nothing.
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String dir = p.getParent().getFileName().toString();
                String file = p.getFileName().toString();
                if (!dir.startsWith("values")) {
                    // Files outside values folders are keyed by the full folder name, qualifiers
                    // included, and the file name with its extension, for example
                    // layout-land/main.xml, which are the same keys onlyNew checks.
                    known.add(dir + "/" + file);
                    continue;
                }
                // Each values file is parsed as XML, so a malformed one throws and stops the
                // build.
                for (Element e : children(parse(p).getDocumentElement())) {
                    known.add(valueType(e) + "/" + e.getAttribute("name"));
                    for (Element a : children(e)) {
                        // An attr nested in a styleable counts as defined only when it has a
                        // format or child elements; a bare reference adds no key.
                        if (a.getTagName().equals("attr") && (a.hasAttribute("format") || !children(a).isEmpty())) {
                            known.add("attr/" + a.getAttribute("name"));
                        }
                    }
                }
            }
        }
    }

    static org.w3c.dom.Document parse(Path p) throws Exception {
        return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p.toFile());
    }

    /** Copies the resources of res that known lacks; an attribute already known loses its format. */
    static Path onlyNew(Path res, Path out, Set<String> known) throws Exception {
        // As in sanitize, an existing output folder is reused as it is.
        if (Files.isDirectory(out)) return out;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String dir = p.getParent().getFileName().toString();
                Path dest = out.resolve(res.relativize(p).toString());
                if (!dir.startsWith("values")) {
                    // A non-values file is copied only if no other res folder has the same
                    // folder/file key.
                    if (!known.contains(dir + "/" + p.getFileName())) {
                        Files.createDirectories(dest.getParent());
                        Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                    continue;
                }
                org.w3c.dom.Document doc = parse(p);
                Element root = doc.getDocumentElement();
                for (Element e : children(root)) {
                    // Any top-level element whose type/name is already known is removed, for
                    // example a string/app_name that another res folder already defines.
                    if (known.contains(valueType(e) + "/" + e.getAttribute("name"))) {
                        root.removeChild(e);
                        continue;
                    }
                    for (Element a : children(e)) {
                        if (a.getTagName().equals("attr") && known.contains("attr/" + a.getAttribute("name"))) {
                            // An attr already defined elsewhere stays in the styleable as a
                            // reference only: its format and child values are removed, so its
                            // definition comes from the other res.
                            a.removeAttribute("format");
                            for (Element v : children(a)) a.removeChild(v);
                        }
                    }
                }
                Files.createDirectories(dest.getParent());
                // Every values file is written back, even one left with no elements.
                javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                        new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(dest.toFile()));
            }
        }
        return out;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Returns true as soon as a regular file appears at any depth.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String manifestPackage(Path manifest) {
        try {
            // The first package="..." text wins; a missing or unreadable manifest gives null.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Empty until main fills it from the framework dump.
     */
    static Set<String> frameworkAttrs = Set.of();

    static Set<String> frameworkAttrs(String frameworkRes) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).start();
        Set<String> attrs = new HashSet<>();
        // All output is read before waitFor, and every android:attr/NAME in the dump adds NAME.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    static void unzip(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries are taken, so resources or manifests inside a jar are not
                // copied.
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path dest = out.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves out, such as ../x.class, are skipped.
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipAll(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = out.resolve(e.getName()).normalize();
                // Directory entries are skipped, because parent folders are created from each
                // file's path; entries that resolve outside out are skipped too.
                if (e.isDirectory() || !dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Pins each resource of R.java that res/ defines; ids are declared here too. Styleables are not
     * numbers of their own, and Debian's aapt wants attr as the first type, so attributes take theirs.
     */
    static void writePublicXml(Path rJava, Path res, Path out) throws IOException {
        // Only resources that res defines get a public entry, except ids, which are also declared
        // here.
        Set<String> defined = definedResources(res);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder();
        String type = null;
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        // Fields are found line by line, so a declaration split across lines is not matched.
        Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) {
                // A class header sets the type for the fields after it, up to the next header.
                type = c.group(1);
                continue;
            }
            Matcher f = field.matcher(line);
            // Styleable fields and lines before any class header are skipped.
            if (type == null || type.equals("styleable") || !f.find()) continue;
            String name = f.group(1), value = f.group(2);
            // For example 0x7f040001 parses to 2130968577 and is printed again as 0x7f040001.
            long id = value.startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
            // R turns dots in style names into underscores, so Theme_App is written back as
            // Theme.App; a style whose real name has underscores does not match defined and is
            // skipped.
            String resName = type.equals("style") ? name.replace('_', '.') : name;
            if (type.equals("id")) {
                // Every id in R.java is both declared and pinned, whether res defines it or not.
                ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            } else if (!defined.contains(type + "/" + resName)) {
                continue;
            }
            // %08x pads the number to eight hex digits, and %n writes the platform line separator.
            sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, resName, id));
        }
        // The id declarations follow all the public entries.
        sb.append(ids).append("</resources>\n");
        Files.writeString(out, sb.toString());
    }

    static Set<String> definedResources(Path res) throws IOException {
        Set<String> defined = new HashSet<>();
        if (!Files.isDirectory(res)) return defined;
        // Only these value tags count, so attr, id, item and declare-styleable entries are not
        // recorded.
        Pattern value = Pattern.compile("<(string|style|color|dimen|array|string-array|integer-array|plurals|bool|integer)\\s+name=\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // The qualifier is cut at the first dash, so drawable-hdpi gives drawable and
                // values-fr gives values.
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                if (dir.equals("values")) {
                    Matcher m = value.matcher(Files.readString(p));
                    while (m.find()) {
                        String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                        defined.add(t + "/" + m.group(2));
                    }
                } else {
                    // The name ends at the first dot, so ic_btn.9.png gives drawable/ic_btn; a
                    // file name without a dot throws StringIndexOutOfBoundsException.
                    defined.add(dir + "/" + file.substring(0, file.indexOf('.')));
                }
            }
        }
        return defined;
    }
}
