#!/usr/bin/env python3
"""Paso de Android del build de Maven (Maven no sabe de AARs).

Saca las clases de cada AAR a carpetas de clases, junta sus recursos con los de
Capacitor y los de la app, y con el aapt de Debian hace las clases R de las
librerías, el APK de recursos y la configuración que lee Robolectric.
Uso: aar.py <basedir> <target>"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
L_STAR = "0x01010647"  # android.R.attr.lStar (API 31): el framework-res de Debian no lo tiene

base, target = sys.argv[1], sys.argv[2]
aar = os.path.join(target, "aar")
capacitor = os.path.join(base, "node_modules/@capacitor/android/capacitor/src/main")
for d in ("classes", "libvlc", "test-classes", "res", "assets"):
    shutil.rmtree(os.path.join(aar, d), ignore_errors=True)


def extract_classes(z, dest):
    """classes.jar y libs/*.jar del AAR, descomprimidos en dest."""
    for name in z.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                jar.extractall(dest, [n for n in jar.namelist() if not n.startswith("META-INF/")])


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as o:
        o.write(data)


def fix_values(text):
    # aapt v1 no acepta <id name="x"/> en values ni conoce android:lStar.
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    return re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)


res_dirs, packages = [], ["com.getcapacitor.android"]
main_aars = set(os.listdir(os.path.join(aar, "main")))
for scope in ("main", "test"):
    for f in sorted(os.listdir(os.path.join(aar, scope))):
        if scope == "test" and f in main_aars:
            continue
        name = f[:-4]
        with zipfile.ZipFile(os.path.join(aar, scope, f)) as z:
            vlc = f.startswith("org.videolan.")
            extract_classes(z, os.path.join(aar, "libvlc" if vlc else "classes" if scope == "main" else "test-classes"))
            if vlc or scope == "test":
                continue  # libVLC no corre aquí (stubs/), y los AAR de test no llevan recursos de la app
            names = z.namelist()
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res:
                dest = os.path.join(aar, "res", name)
                for n in res:
                    data = z.read(n)
                    if n.startswith("res/values"):
                        data = fix_values(data.decode("utf-8")).encode("utf-8")
                    write(os.path.join(dest, n[4:]), data)
                res_dirs.append(dest)
                pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
                packages.append(pkg)
            for n in names:
                if n.startswith("assets/") and not n.endswith("/"):
                    write(os.path.join(aar, n), z.read(n))

shutil.copytree(os.path.join(capacitor, "assets"), os.path.join(aar, "assets"), dirs_exist_ok=True)
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(base, "src/main/res"), "-S", os.path.join(capacitor, "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-A", os.path.join(aar, "assets"), "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(aar, "resources.apk"),
        # La R de la app es src/main/java/com/dalridor/app/R.java: aapt no debe escribir otra.
        "--custom-package", packages[0], "--extra-packages", ":".join(sorted(set(packages[1:])))]
subprocess.run(cmd, check=True)


def add_l_star(java):
    """Vuelve a poner android:lStar en R.styleable.ColorStateListItem, en su sitio ordenado."""
    m = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)\}", java)
    if not m:
        return java
    ids = re.findall(r"0x[0-9a-fA-F]+", m.group(2))
    ids.append(L_STAR)
    ids.sort(key=lambda v: int(v, 16))
    at = ids.index(L_STAR)
    java = java[:m.start(2)] + "\n            " + ", ".join(ids) + "\n        " + java[m.end(2):]

    def shift(i):
        n = int(i.group(2))
        return i.group(1) + str(n + 1 if n >= at else n) + ";"
    java = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);", shift, java)
    return java.replace("int ColorStateListItem_android_alpha",
                        "int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_android_alpha" % at, 1)


for root, _, files in os.walk(gen):
    for f in files:
        p = os.path.join(root, f)
        with open(p, encoding="utf-8") as fh:
            java = fh.read()
        fixed = add_l_star(java)
        if fixed != java:
            write(p, fixed.encode("utf-8"))

# Lo que Robolectric (modo binario) lee para cargar la app.
cfg = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as o:
    o.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    o.write("android_resource_apk=%s\n" % os.path.join(aar, "resources.apk"))
    o.write("android_custom_package=com.dalridor.app\n")
