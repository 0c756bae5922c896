/*
 * Prepares library archives for a plain JVM build of an app. It unpacks each archive, copies the
 * classes in its jars into the class output directories, and rewrites its resource XML. It then
 * runs aapt once over the app, stub and library resource directories, and turns the resulting
 * symbol table into R sources. main drives every step in a fixed order: unpack, then jar
 * extraction, then patchRes on each library's res directory before aapt reads it, then writeR once
 * aapt has written R.txt. The static argument map is read only by main; the helpers get everything
 * through parameters.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin with Java's single-file source launcher, in generate-sources).
 * Input: AAR files copied by maven-dependency-plugin:copy-dependencies (aars=, testAars=); unzipped into work=/NAME/
 *  1. copies classes.jar (+ libs/*.jar) of every AAR into target/classes (test-scope AARs into target/test-classes)
 *  2. patches AAR res/ XML so that Debian's aapt 10 accepts it
 *  3. runs aapt package over app res + all AAR res -> resources.ap_ + merged R.txt
 *  4. writes R.java for the app package (all symbols) and for each AAR package (its own R.txt symbols, ids from the merged table)
 *  5. writes com/android/tools/test_config.properties for Robolectric
 *  Stand-ins' own resources (stubRes=DIR:PACKAGE,...) go to aapt after the app's, and get an R of their package.
 * Args: key=value: aars, testAars, work, manifest, res, stubRes, assets, framework, aapt, rDir, apk, classes, testClasses, pkg
 */
public class AarPrep {
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=' only, so a value may itself contain '='. An argument
    // without '=' makes indexOf return -1, and substring(0, -1) throws.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path fw = Paths.get(a.get("framework"));
    if (!Files.isRegularFile(fw)) die("missing " + fw + ": run  apt-get install -y aapt android-framework-res");
    Path work = Paths.get(a.get("work"));
    // Test archives are unpacked under work/_test. Any file name also present in the aars
    // directory is skipped, so an archive listed in both scopes is unpacked once and its classes
    // land only in the main classes directory.
    List<Path> aars = unpack(a.get("aars"), work, Set.of()), testAars = unpack(a.get("testAars"), work.resolve("_test"), names(a.get("aars")));
    Path classes = Paths.get(a.get("classes")), testClasses = Paths.get(a.get("testClasses"));
    for (Path d : aars) extractJars(d, classes);
    for (Path d : testAars) extractJars(d, testClasses);

    // -I adds the framework resources as a base for resolving references. --auto-add-overlay lets
    // later -S directories add new resources instead of only overriding existing ones.
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", a.get("manifest"), "-I", fw.toString()));
    Path appRes = Paths.get(a.get("res"));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }   // first -S wins on conflicts
    Map<String, Set<String>> libSymbols = new TreeMap<>();                          // package -> "type name" keys
    for (String sr : a.getOrDefault("stubRes", "").split(",")) {
      if (sr.isEmpty()) continue;
      // The entry is split at its last ':', so the directory part may itself contain ':'.
      Path dir = Paths.get(sr.substring(0, sr.lastIndexOf(':')));
      cmd.add("-S"); cmd.add(dir.toString());
      Set<String> keys = libSymbols.computeIfAbsent(sr.substring(sr.lastIndexOf(':') + 1), k -> new LinkedHashSet<>());
      try (Stream<Path> s = Files.walk(dir)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          // For a non-values file the type is the folder name with its qualifiers cut off, and the
          // name is the file name up to its first dot. For example drawable-hdpi/icon.9.png gives
          // the key "drawable icon".
          String type = f.getParent().getFileName().toString().replaceAll("-.*", "");
          if (!type.equals("values")) { keys.add(type + " " + f.getFileName().toString().replaceAll("\\..*", "")); continue; }
          // Matches either an item tag with a type attribute or any tag whose first attribute is
          // name. For example <string name="title"> gives "string title", and <item type="id"
          // name="row"/> gives "id row".
          Matcher m = Pattern.compile("<(item type=\"(\\w+)\"|(\\w+)) name=\"([^\"]+)\"").matcher(Files.readString(f));
          while (m.find()) keys.add((m.group(2) != null ? m.group(2) : m.group(3)) + " " + m.group(4));
        }
      }
    }
    // Archives are added after the app and stub directories, in the sorted order from unpack. Each
    // res directory is patched before it is passed to aapt.
    for (Path d : aars) {
      Path res = d.resolve("res");
      if (Files.isDirectory(res) && !isEmpty(res)) { patchRes(res); cmd.add("-S"); cmd.add(res.toString()); }
      Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
      // An archive without a non-empty R.txt or a manifest still gives its resources to aapt but
      // gets no R class of its own. Archives that share a manifest package share one key set.
      if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && Files.isRegularFile(man)) {
        Set<String> keys = libSymbols.computeIfAbsent(manifestPackage(man), k -> new LinkedHashSet<>());
        // An R.txt line such as "int string title 0x7f0b0001" yields the key "string title". Lines
        // with fewer than three space-separated parts are ignored.
        for (String line : Files.readAllLines(rtxt)) { String[] p = line.split(" ", 4); if (p.length >= 3) keys.add(p[1] + " " + p[2]); }
      }
    }
    String assets = a.get("assets");
    if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
    // The aapt output folder sits next to the resource apk, so the apk path must have a parent
    // directory.
    Path apk = Paths.get(a.get("apk")), tmp = apk.getParent().resolve("aapt-out");
    Files.createDirectories(tmp.resolve("java"));
    // --output-text-symbols makes aapt write R.txt into tmp, and that file is read below. The Java
    // sources aapt writes under tmp/java are left there unused.
    cmd.addAll(List.of("-J", tmp.resolve("java").toString(), "--output-text-symbols", tmp.toString(), "-F", apk.toString()));
    Process p;
    // Error output is merged into standard output so a failure message shows what aapt printed.
    // The return only satisfies Java's definite-assignment rule for p, because die exits.
    try { p = new ProcessBuilder(cmd).redirectErrorStream(true).start(); }
    catch (IOException e) { die("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): run  apt-get install -y aapt android-framework-res"); return; }
    // The whole output is read before waitFor, so aapt cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) die("aapt failed:\n" + String.join(" ", cmd) + "\n" + out);

    // merged symbol table: "type name" -> full R.txt line
    Map<String, String[]> merged = new LinkedHashMap<>();
    // Splitting with a limit of 4 keeps a styleable array's whole brace list in q[3]. A repeated
    // key overwrites the value but keeps its first position.
    for (String line : Files.readAllLines(tmp.resolve("R.txt"))) { String[] q = line.split(" ", 4); merged.put(q[1] + " " + q[2], q); }
    Path rDir = Paths.get(a.get("rDir"));
    // The R directory is cleared first, so R sources of packages no longer present do not remain.
    deleteTree(rDir);
    String appPkg = manifestPackage(Paths.get(a.get("manifest")));
    // The app package gets every merged symbol. Each library package gets only its own keys, and
    // the app package is skipped in the loop because its R class is already complete. n counts the
    // library R classes written.
    writeR(rDir, appPkg, merged, merged.keySet());
    int n = 0;
    for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
      if (e.getKey().equals(appPkg)) continue;
      writeR(rDir, e.getKey(), merged, e.getValue()); n++;
    }
    // Stored under the test classes so the file is on the test classpath. It holds absolute paths,
    // so it is valid only for this checkout.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Paths.get(a.get("manifest")).toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n");
    System.out.println("[AarPrep] " + aars.size() + " AARs, " + merged.size() + " resources, R for " + appPkg + " + " + n + " library packages");
  }

  /**
   * Fields are grouped into one nested class per resource type, and the TreeMap sorts those
   * classes by type name. Within a class, fields follow the iteration order of keys; every value
   * comes from the merged table, so library R classes share the app's ids.
   */
  static void writeR(Path rDir, String pkg, Map<String, String[]> merged, Collection<String> keys) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String k : keys) {
      String[] q = merged.get(k);
      if (q == null) continue;                       // dropped by a patch, or not in the merged table
      StringBuilder sb = types.computeIfAbsent(q[1], t -> new StringBuilder());
      String val = q[3];
      // The outer braces are stripped, the rest trimmed and rewrapped, so "{ 0x7f010001,
      // 0x7f010002 }" becomes "{0x7f010001, 0x7f010002}", an array initializer.
      if (q[0].equals("int[]")) val = "{" + val.replaceAll("^\\{|\\}$", "").trim() + "}";
      sb.append("    public static final ").append(q[0]).append(' ').append(q[2]).append(" = ").append(val).append(";\n");
    }
    StringBuilder src = new StringBuilder("/* generated by src/build/AarPrep.java from aapt's R.txt */\npackage " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> t : types.entrySet())
      src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
    src.append("}\n");
    // Package dots become directories, so com.example.lib is written to
    // rDir/com/example/lib/R.java.
    Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, src);
  }

  // aapt 10 (AAPT1) cannot read some things AAPT2-era AARs contain; these rewrites are meaning-preserving
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]*)\"\\s*/>");
  /**
   * The two patterns cover both attribute orders. The replacement drops the format and keeps the
   * rest of the tag, so <attr format="color" name="android:textColor"/> becomes <attr
   * name="android:textColor"/>.
   */
  static final Pattern ATTR_FMT1 = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]*)\"");
  static final Pattern ATTR_FMT2 = Pattern.compile("<attr name=\"(android:[^\"]*)\" format=\"[^\"]*\"");
  /**
   * Every .xml file under res is read. A file is written back only when a rewrite changed it.
   */
  static void patchRes(Path res) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
    for (Path f : files) {
      String in = Files.readString(f), o;
      // The test uses the parent folder's name, so qualified folders such as values-de get the
      // values rewrites too.
      if (f.getParent().getFileName().toString().startsWith("values")) {
        o = ID_TAG.matcher(in).replaceAll("<item type=\"id\" name=\"$1\"/>");      // <id> tag unknown to aapt 10
        o = ATTR_FMT1.matcher(o).replaceAll("<attr name=\"$1\"");                   // android: attr re-declared with format
        o = ATTR_FMT2.matcher(o).replaceAll("<attr name=\"$1\"");
      } else {
        // Only references that start right after a double quote are changed, so
        // layout_below="@id/title" becomes "@+id/title". Running it again changes nothing.
        o = in.replace("\"@id/", "\"@+id/");                                       // forward @id refs need @+id in aapt 10
      }
      if (!o.equals(in)) Files.writeString(f, o);
    }
  }

  /**
   * classes.jar is unpacked first, then each jar in libs. A later entry with the same path
   * overwrites an earlier one.
   */
  static void extractJars(Path aar, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
    if (Files.isDirectory(aar.resolve("libs"))) try (Stream<Path> s = Files.list(aar.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
    for (Path j : jars) try (ZipInputStream z = new ZipInputStream(Files.newInputStream(j))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        // Directory entries, the jar manifest, module descriptors and any entry name containing
        // ".." are not copied.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.contains("..")) continue;
        Path t = dest.resolve(n);
        Files.createDirectories(t.getParent());
        // Files.copy reads the zip stream only to the end of the current entry.
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Returns the first package attribute found by the regex; without one the build stops.
   */
  static String manifestPackage(Path man) throws IOException {
    Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(man));
    if (!m.find()) die("no package in " + man);
    return m.group(1);
  }
  /**
   * Returns the bare file names in the directory, or an empty set when it is absent, so unpack can
   * compare them with its own file names.
   */
  static Set<String> names(String d) throws IOException {
    if (d == null || !Files.isDirectory(Paths.get(d))) return Set.of();
    try (Stream<Path> s = Files.list(Paths.get(d))) { return s.map(f -> f.getFileName().toString()).collect(Collectors.toSet()); }
  }
  /** unzip each *.aar of dir into work/NAME (fresh each run, so the res patches apply to pristine files) */
  static List<Path> unpack(String dir, Path work, Set<String> skip) throws IOException {
    List<Path> out = new ArrayList<>();
    if (dir == null || !Files.isDirectory(Paths.get(dir))) return out;
    List<Path> files;
    // Sorting fixes the -S order given to aapt and the order in which jars overwrite each other.
    try (Stream<Path> s = Files.list(Paths.get(dir))) { files = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path f : files) {
      String n = f.getFileName().toString();
      if (skip.contains(n)) continue;
      // Drops the four-character ".aar" suffix, so lib-1.2.aar unpacks into work/lib-1.2.
      Path d = work.resolve(n.substring(0, n.length() - 4));
      deleteTree(d);
      try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f))) {
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
          // Directory entries are skipped because their files' parents are created on demand, and
          // names containing ".." are not written.
          if (e.isDirectory() || e.getName().contains("..")) continue;
          Path t = d.resolve(e.getName());
          Files.createDirectories(t.getParent());
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
      out.add(d);
    }
    return out;
  }
  /**
   * True when the directory holds no entry at all.
   */
  static boolean isEmpty(Path d) throws IOException { try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); } }
  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    // In reverse order a path sorts after its own parent, so children are deleted before the
    // folder that holds them.
    try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
  /**
   * Ends the whole build with exit status 1 after printing the message.
   */
  static void die(String m) { System.err.println("[AarPrep] ERROR: " + m); System.exit(1); }
}
