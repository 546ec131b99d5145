#!/usr/bin/env python3
"""Maven generate-sources step (see pom.xml): AARs -> class path, aapt -> R + resources.ap_.

Usage: python3 build/aapt.py [javac]   (run by exec-maven-plugin after target/aars is filled)
- unzips each target/aars/*.aar into target/aar/<name>, merges its classes.jar and libs/*.jar
  into target/classes (META-INF kept: *.kotlin_module carries top-level functions)
- rewrites the three things aapt v1 rejects in the unpacked res
- runs Debian's aapt over src/main/res + every AAR's res, R.java for the app package,
  com.cylerex.overlay.lib and every AAR package with a non-empty R.txt; javac -> target/classes
- writes com/android/tools/test_config.properties into target/test-classes for Robolectric
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
CLASSES, TEST_CLASSES = os.path.join(T, "classes"), os.path.join(T, "test-classes")
MANIFEST, RES = os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(ROOT, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA = ["com.cylerex.overlay.lib"]
JAVAC = sys.argv[1] if len(sys.argv) > 1 else "javac"

FIXES = [  # (file glob under res, pattern, replacement)
    ("values*/*.xml", re.compile(r'<id\s+name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    ("values*/*.xml", re.compile(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:)'), r"\1\2"),
    ("values*/*.xml", re.compile(r'(<attr\b[^>]*\bname="android:[^"]*"[^>]*?)\s+format="[^"]*"'), r"\1"),
    ("layout*/*.xml", re.compile(r'"@id/'), '"@+id/'),
]


def package_of(manifest):
    m = re.search(r'\bpackage="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def run(cmd):
    subprocess.run(cmd, check=True)


def main():
    if not os.path.isfile(MANIFEST):
        sys.exit("aapt.py: %s is missing" % MANIFEST)
    unpacked = os.path.join(T, "aar")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        d = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES)
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            for pattern, rx, repl in FIXES:
                for f in glob.glob(os.path.join(res, pattern)):
                    text = open(f, encoding="utf-8").read()
                    new = rx.sub(repl, text)
                    if new != text:
                        open(f, "w", encoding="utf-8").write(new)
        rtxt = os.path.join(d, "R.txt")
        pkg = package_of(os.path.join(d, "AndroidManifest.xml"))
        if pkg and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in packages + EXTRA:
            packages.append(pkg)

    gen, assets, apk = os.path.join(T, "generated-sources/r"), os.path.join(T, "aapt-assets"), os.path.join(T, "resources.ap_")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(assets, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST]
    for r in ([RES] if os.path.isdir(RES) else []) + res_dirs:
        cmd += ["-S", r]
    cmd += ["-A", assets, "-I", FRAMEWORK, "--min-sdk-version", "21", "--target-sdk-version", "29",
            "--extra-packages", ":".join(EXTRA + packages), "-J", gen, "-F", apk]
    run(cmd)
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    run([JAVAC, "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", CLASSES] + sources)

    cfg = os.path.join(TEST_CLASSES, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
                "android_custom_package=%s\n" % (MANIFEST, assets, apk, package_of(MANIFEST)))


if __name__ == "__main__":
    main()
