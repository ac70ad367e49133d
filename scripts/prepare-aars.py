#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied into <build>/aar, puts their classes on the class path and
compiles the app's resources with theirs through Debian's aapt (see README, Build)."""
import os, re, shutil, subprocess, sys, zipfile

build = sys.argv[1]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aars, out = os.path.join(build, "aar"), os.path.join(build, "aar-unpacked")
classes, gen = os.path.join(build, "classes"), os.path.join(build, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)
res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    dest = os.path.join(out, name[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(aars, name)) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        for root, _, files in os.walk(res):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                path = os.path.join(root, f)
                text = open(path, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", fixed)
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
        packages.append(package)
    elif package not in packages:
        packages.append(package)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(base, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen,
        "-F", os.path.join(build, "app.ap_"), "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
# The first commit's R.java is the app's R.
os.remove(os.path.join(gen, "com", "synoza", "appdialog", "R.java"))
# The compile class path, for quick javac checks.
with open(os.path.join(build, "cp.txt"), "a", encoding="utf-8") as f:
    f.write(":" + classes)
