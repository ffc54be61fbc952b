#!/usr/bin/env python3
"""Android build steps that Maven lacks: unpacks the AARs that Maven copied into target/aar,
puts their classes on the class paths, compiles the app's, Capacitor's and the AARs' resources
with aapt into target/resources.ap_ and generates the library packages' R classes.

Usage: android_resources.py <node_modules/@capacitor folder>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

CAPACITOR = os.path.join(sys.argv[1], "android", "capacitor", "src", "main")
TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, classes):
    """Extracts an AAR's classes.jar and libs/*.jar into a class folder."""
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with archive.open(name) as jar, zipfile.ZipFile(jar) as classes_jar:
                    for entry in classes_jar.namelist():
                        if not entry.startswith("META-INF/"):
                            classes_jar.extract(entry, classes)


def inline_macros(text, macros):
    """Puts each macro's value where it is used, as an element's text or an attribute."""
    for name, value in macros.items():
        text = text.replace("@macro/" + name + "<", value + "<").replace('"@macro/' + name + '"', '"' + value + '"')
    return text


def fix_values(text):
    """Rewrites what aapt v1 cannot read in a values file."""
    text = re.sub(r"\s*<macro name=[^>]*>[^<]*</macro>", "", text)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda attr: re.sub(r' format="[^"]*"', "", attr.group(0)), text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)

    def unique_attrs(match):
        seen = set()
        def keep(attr):
            name = re.search(r'name="([^"]*)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)
        body = re.sub(r"\s*<attr name=\"[^\"]*\"\s*/>", keep, match.group(2))
        return match.group(1) + body + match.group(3)
    return re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", unique_attrs, text, flags=re.S)


def fixed_res(res, destination):
    """Copies an AAR's res folder in a form that aapt v1 accepts."""
    macros = {}
    for values in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(values, encoding="utf-8") as source:
            macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', source.read()))
    for folder in sorted(os.listdir(res)):
        if re.search(r"-v(3\d|[4-9]\d)\b", folder):
            continue
        os.makedirs(os.path.join(destination, folder))
        for name in os.listdir(os.path.join(res, folder)):
            source_path = os.path.join(res, folder, name)
            target_path = os.path.join(destination, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(source_path, target_path)
                continue
            with open(source_path, encoding="utf-8") as source:
                text = inline_macros(source.read(), macros)
            if folder.startswith("values"):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(target_path, "w", encoding="utf-8") as target:
                target.write(text)


def main():
    for folder in ("unpacked", "res"):
        shutil.rmtree(os.path.join(TARGET, "aar", folder), ignore_errors=True)
    for folder in ("assets", os.path.join("generated-sources", "r")):
        shutil.rmtree(os.path.join(TARGET, folder), ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    resource_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar"))):
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(TARGET, "aar", "unpacked", name)
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(unpacked)
        res = os.path.join(unpacked, "res")
        if os.path.isdir(res) and os.listdir(res):
            resource_dirs.append(os.path.join(TARGET, "aar", "res", name))
            fixed_res(res, resource_dirs[-1])
        r_txt = os.path.join(unpacked, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as manifest:
                packages.append(re.search(r'package="([^"]*)"', manifest.read()).group(1))

    assets = os.path.join(TARGET, "assets")
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    shutil.copytree(os.path.join("src", "main", "assets"), assets, dirs_exist_ok=True)
    with open(os.path.join("src", "main", "AndroidManifest.xml"), encoding="utf-8") as source:
        manifest = source.read()
    package = re.search(r'package="([^"]*)"', manifest).group(1)
    merged_manifest = os.path.join(TARGET, "AndroidManifest.xml")
    with open(merged_manifest, "w", encoding="utf-8") as target:
        target.write(manifest.replace("${applicationId}", package))

    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", merged_manifest,
               "-S", os.path.join("src", "main", "res"), "-S", os.path.join(CAPACITOR, "res")]
    for folder in resource_dirs:
        command += ["-S", folder]
    command += ["-A", assets, "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"), "-m", "-J", generated,
                "--extra-packages", ":".join(["com.getcapacitor.android"] + packages)]
    subprocess.run(command, check=True)
    # The app keeps its own R in src/main/java.
    os.remove(os.path.join(generated, *package.split("."), "R.java"))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as properties:
        properties.write("android_resource_apk=" + os.path.abspath(os.path.join(TARGET, "resources.ap_")) + "\n")
        properties.write("android_merged_manifest=" + os.path.abspath(merged_manifest) + "\n")
        properties.write("android_custom_package=" + package + "\n")


if __name__ == "__main__":
    main()
