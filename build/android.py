"""Android resources for the Maven build, with Debian's aapt 1.

Unpacks the AARs that Maven copied to target/aars (their classes into target/classes), rewrites their
resources into a form aapt 1 reads, packages them with the app's res, manifest and assets into
target/app.ap_, writes one R class per library package into target/generated-sources/r, and checks
that the committed R.java matches aapt's ids.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"


def unpack(aar):
    out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(T, "classes"), [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
    return out


def dedupe(m):
    """Drops an attr repeated inside one declare-styleable."""
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        name = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if name and name.group(1) in seen:
            continue
        seen.add(name and name.group(1))
        out.append(line)
    return "\n".join(out)


def rewrite(src, dst):
    """Copies an AAR's res dir, rewriting what aapt 1 rejects."""
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for d in os.listdir(src):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            continue
        for f in os.listdir(os.path.join(src, d)):
            path = os.path.join(src, d, f)
            os.makedirs(os.path.join(dst, d), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, d, f))
                continue
            x = open(path, encoding="utf-8").read()
            x = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], x)
            x = re.sub(r"<macro [^>]*>[^<]*</macro>", "", x)
            if d.startswith("values"):
                x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x)
                x = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', x)
                x = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), x)
                x = re.sub(r'<dimen name="([^"]+)">([-\d.]+%p?)</dimen>',
                           r'<item type="dimen" name="\1" format="fraction">\2</item>', x)
                x = x.replace('<attr name="android:lStar"', '<attr name="android_lStar"')
                x = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, x, flags=re.S)
            else:
                x = x.replace('"@id/', '"@+id/')
                x = re.sub(r'\s+android:lStar="[^"]*"', "", x)
            open(os.path.join(dst, d, f), "w", encoding="utf-8").write(x)


def symbols(rtxt):
    """R.txt lines: '<int|int[]> <type> <name> <value>'."""
    out = {}
    for line in open(rtxt, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(package, wanted, final):
    body = {}
    for (typ, name) in sorted(wanted):
        if (typ, name) not in final:
            continue
        kind, value = final[(typ, name)]
        decl = f"int[] {name} = {value};" if kind == "int[]" else f"int {name} = {value};"
        body.setdefault(typ, []).append(f"    public static {decl}")
    d = os.path.join(T, "generated-sources", "r", *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for typ, lines in body.items():
            f.write(f"  public static final class {typ} {{\n" + "\n".join(lines) + "\n  }\n")
        f.write("}\n")


def main():
    for d in ("aar", "aar-res", "generated-sources/r", "rtxt", "aapt-r", "assets"):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
        os.makedirs(os.path.join(T, d))
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        out = unpack(aar)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = None
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res = os.path.join(T, "aar-res", os.path.basename(out))
            rewrite(os.path.join(out, "res"), res)
        libs.append((package, res, os.path.join(out, "R.txt")))
    os.makedirs(os.path.join(T, "aar-res", "lstar", "values"))
    open(os.path.join(T, "aar-res", "lstar", "values", "attrs.xml"), "w").write(
        '<resources><attr name="android_lStar" format="float"/></resources>\n')
    os.makedirs(os.path.join(T, "assets", "tessdata"))
    for lang in ("chi_sim", "eng"):
        shutil.copy(os.path.join(TESSDATA, lang + ".traineddata"), os.path.join(T, "assets", "tessdata"))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-S", os.path.join(T, "aar-res", "lstar"), "-I", FRAMEWORK, "-A", os.path.join(T, "assets"),
            "-F", os.path.join(T, "app.ap_"), "--output-text-symbols", os.path.join(T, "rtxt"), "-m",
            "-J", os.path.join(T, "aapt-r")]
    subprocess.run(cmd, check=True)
    final = symbols(os.path.join(T, "rtxt", "R.txt"))
    wanted = {}
    for package, _, rtxt in libs:
        if os.path.isfile(rtxt):
            wanted.setdefault(package, set()).update(symbols(rtxt).keys())
    for package, keys in wanted.items():
        if keys:
            write_r(package, keys, final)
    # The committed R.java keeps its numbers: each must be what aapt gave.
    committed = open("src/main/java/cn/jaltezo/app/R.java", encoding="utf-8").read()
    for typ, body in re.findall(r"class (\w+) \{(.*?)private \1\(\)", committed, re.S):
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            got = final.get((typ, name), (None, None))[1]
            if got is None or int(got, 16) != int(value):
                sys.exit(f"R.java {typ}.{name} = {value}, but aapt gave {got}")


if __name__ == "__main__":
    main()
