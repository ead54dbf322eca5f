#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar/{main,test}, runs aapt once over the app's
and the libraries' resources, and writes R.java for the app and for every library package.
Usage: resources.py <framework-res.apk>   (run from the project root, as Maven does)."""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
GEN = T + "/generated-sources/r"


def unpack(aar, classes):
    out = os.path.join(T, "aar/unpacked", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    return out


def fix_res(res):
    """Rewrites the aapt2-only forms that aapt1 rejects."""
    for f in glob.glob(res + "/*/*.xml"):
        kind = os.path.basename(os.path.dirname(f))
        with open(f, encoding="utf-8") as h:
            s = h.read()
        if kind.startswith("values"):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', s)
            s = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        with open(f, "w", encoding="utf-8") as h:
            h.write(s)


def symbols(path):
    """R.txt lines 'int[] styleable X { .. }' / 'int attr x 0x..' -> {(type, name): (jtype, value)}."""
    out = {}
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            p = line.split(None, 3)
            if len(p) == 4:
                out[(p[1], p[2])] = (p[0], p[3].strip())
    return out


def write_r(pkg, names, app):
    types = {}
    for key in sorted(names):
        if key in app:
            types.setdefault(key[0], []).append((key[1],) + app[key])
    d = os.path.join(GEN, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(d + "/R.java", "w", encoding="utf-8") as h:
        h.write("package %s;\n\npublic final class R {\n" % pkg)
        for t, rows in sorted(types.items()):
            h.write("  public static final class %s {\n" % t)
            for name, jtype, value in rows:
                h.write("    public static final %s %s = %s;\n" % (jtype, name, value.replace("{ }", "{}")))
            h.write("  }\n")
        h.write("}\n")


def main():
    framework = sys.argv[1]
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN + "/txt", exist_ok=True)
    main_aars = sorted(glob.glob(T + "/aar/main/*.aar"))
    names = {os.path.basename(a) for a in main_aars}
    libs = [unpack(a, T + "/classes") for a in main_aars]
    os.makedirs(T + "/test-classes", exist_ok=True)
    for a in sorted(glob.glob(T + "/aar/test/*.aar")):
        if os.path.basename(a) not in names:
            unpack(a, T + "/test-classes")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", framework, "-S", "src/main/res"]
    for lib in libs:
        if glob.glob(lib + "/res/*"):
            fix_res(lib + "/res")
            cmd += ["-S", lib + "/res"]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-F", T + "/resources.ap_", "-m", "-J", GEN, "--output-text-symbols", GEN + "/txt"]
    subprocess.run(cmd, check=True)
    app = symbols(GEN + "/txt/R.txt")
    packages = {}
    for lib in libs:
        m = re.search(r'package="([^"]+)"', open(lib + "/AndroidManifest.xml", encoding="utf-8").read())
        packages.setdefault(m.group(1), set()).update(symbols(lib + "/R.txt"))
    for pkg, syms in packages.items():
        if syms:
            write_r(pkg, syms, app)
    shutil.rmtree(GEN + "/txt")


if __name__ == "__main__":
    main()
