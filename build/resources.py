#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,all}: their classes go
to target/classes (test-only AARs to target/test-classes), their res folders are made readable for
Debian's aapt v1 (API 29 framework), then one `aapt package` builds target/resources.ap_ (loaded by
Robolectric) and the R classes of the libraries into target/generated-sources/r. The app's own
R.java is committed and stays; public.xml makes aapt give its resources the same numbers.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")


def known_android_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def sanitize(res_dir, known):
    """Rewrites what aapt v1 rejects: the <id name=".."/> shorthand and android: attributes it lacks."""
    for folder, _, files in os.walk(res_dir):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            new = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                         lambda m: "" if m.group(1) not in known else m.group(0), new, flags=re.S)
            new = re.sub(r'<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)',
                         lambda m: "" if m.group(1) not in known else m.group(0), new, flags=re.S)
            new = re.sub(r'\s+android:(\w+)="[^"]*"',
                         lambda m: "" if m.group(1) not in known else m.group(0), new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def main():
    known = known_android_attrs()
    main_aars = set(os.listdir(os.path.join(TARGET, "aar", "main")))
    all_dir = os.path.join(TARGET, "aar", "all")
    unpacked = os.path.join(TARGET, "aar", "unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(all_dir)):
        classes_out = os.path.join(TARGET, "classes" if aar in main_aars else "test-classes")
        dest = os.path.join(unpacked, aar[:-4])
        with zipfile.ZipFile(os.path.join(all_dir, aar)) as z:
            z.extractall(dest)
        libs = os.path.join(dest, "libs")
        jars = ["classes.jar"] + (["libs/" + n for n in os.listdir(libs)] if os.path.isdir(libs) else [])
        for jar in jars:
            if os.path.exists(os.path.join(dest, jar)):
                with zipfile.ZipFile(os.path.join(dest, jar)) as z:
                    z.extractall(classes_out, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            sanitize(res, known)
            res_dirs.append(res)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    os.makedirs(os.path.join(TARGET, "assets"), exist_ok=True)
    os.makedirs(os.path.join(TARGET, "tmp"), exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(sorted(set(packages))), "-J", r_dir,
                "-F", os.path.join(TARGET, "resources.ap_")]
    print("aapt package with", len(res_dirs), "library res folders", flush=True)
    subprocess.run(command, check=True)
    # The committed R.java is the app's R and keeps its numbers.
    os.remove(os.path.join(r_dir, "com", "zalrolio", "canada", "R.java"))


if __name__ == "__main__":
    sys.exit(main())
