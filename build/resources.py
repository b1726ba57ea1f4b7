#!/usr/bin/env python3
"""Build step: puts the AARs' classes on the class path and makes R and the resources apk.

Maven puts no AAR on a class path, so each AAR that copy-dependencies left in target/aars is
unzipped: its classes.jar (and libs/*.jar) into target/classes. Debian's aapt (API 29 framework)
then packs src/main/res with every AAR's res/ into target/resources.apk and writes R.java for the
app and each AAR's package. aapt refuses current AndroidX resources as shipped, so their copies
are rewritten first (see fix_values / fix_xml). Last, Robolectric's test_config.properties.
Usage: resources.py <target dir> <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET, FRAMEWORK = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
AARS = os.path.join(TARGET, 'aars')
WORK = os.path.join(TARGET, 'aar-res')
CLASSES = os.path.join(TARGET, 'classes')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
APP_ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
ASSETS = os.path.join(TARGET, 'aar-res', 'assets')  # the app's assets merged with the AARs'
APK = os.path.join(TARGET, 'resources.apk')
# Attributes newer than API 29, with their ids in the host's (API 35) framework: aapt's API 29
# framework lacks them, so they are dropped from the resources and added back to R afterwards.
NEWER_ATTRS = {'lStar': 0x01010647}
DROPPED = set()  # (styleable, attribute) pairs whose android: attribute was dropped


def package_of(manifest_text):
    return re.search(r'package="([^"]+)"', manifest_text).group(1)


def extract_classes(aar, z):
    for name in z.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            jar = os.path.join(WORK, 'jars', os.path.basename(aar) + '-' + os.path.basename(name))
            os.makedirs(os.path.dirname(jar), exist_ok=True)
            with open(jar, 'wb') as f:
                f.write(z.read(name))
            with zipfile.ZipFile(jar) as j:
                for entry in j.namelist():
                    if entry.endswith('.class') and not entry.startswith('META-INF/'):
                        j.extract(entry, CLASSES)


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    for attr in NEWER_ATTRS:
        text = re.sub(r'<item name="android:%s">[^<]*</item>' % attr, '', text)
    text = re.sub(r'\s(android:)?lStar="[^"]*"', '', text)

    def styleable(m):
        seen, out = set(), []
        for attr in re.finditer(r'<attr\s([^>]*?)(/>|>.*?</attr>)', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', attr.group(1)).group(1)
            if name.startswith('android:') and name[8:] in NEWER_ATTRS:
                DROPPED.add((re.search(r'name="([^"]+)"', m.group(1)).group(1), name[8:]))
                continue
            if name in seen:
                continue
            seen.add(name)
            out.append('<attr name="%s"/>' % name if name.startswith('android:') else attr.group(0))
        return m.group(1) + '\n'.join(out) + '</declare-styleable>'
    text = re.sub(r'(<declare-styleable\b[^>]*?(?<!/)>)(.*?)</declare-styleable>', styleable, text, flags=re.S)
    return text


def fix_xml(text):
    for attr in NEWER_ATTRS:
        text = re.sub(r'\s(android|app):%s="[^"]*"' % attr, '', text)
    return text


def collect_macros(res):
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    return macros


def api_of(dirname):
    m = re.search(r'-v(\d+)(-|$)', dirname)
    return int(m.group(1)) if m else 0


def prepare_res(res):
    """Rewrites one AAR's res/ in place so that aapt takes it; returns the ids that layouts add."""
    macros = collect_macros(res)
    ids = set()
    for d in list(os.listdir(res)):
        path = os.path.join(res, d)
        if api_of(d) > 29:
            shutil.rmtree(path)
            continue
        for f in glob.glob(os.path.join(path, '*.xml')):
            text = open(f, encoding='utf-8').read()
            text = fix_values(text, macros) if d.startswith('values') else fix_xml(text)
            for name, value in macros.items():
                text = text.replace('@macro/' + name, value)
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', text))
            open(f, 'w', encoding='utf-8').write(text)
    return ids


def restore_dropped(gen):
    """Adds each dropped framework attribute back to its styleable in every generated R.java."""
    for r_java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        text = open(r_java, encoding='utf-8').read()
        for styleable, attr in sorted(DROPPED):
            m = re.search(r'(public static final int\[\] %s = \{)([^}]*)\}' % styleable, text)
            if not m or ('%s_android_%s=' % (styleable, attr)) in text:
                continue
            count = len([v for v in m.group(2).split(',') if v.strip()])
            text = (text[:m.end(2)] + ', 0x%08x' % NEWER_ATTRS[attr] + text[m.end(2):])
            field = '        public static final int %s_android_%s=%d;\n' % (styleable, attr, count)
            text = text.replace(m.group(1), field + '        ' + m.group(1), 1)
        open(r_java, 'w', encoding='utf-8').write(text)


def implicit_parents(res_dirs):
    """Styles named A.B whose implicit parent A exists nowhere get parent=""."""
    styles = set()
    files = []
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            text = open(f, encoding='utf-8').read()
            styles.update(re.findall(r'<style name="([^"]+)"', text))
            files.append((f, text))
    for f, text in files:
        def fix(m):
            name = m.group(1)
            if 'parent=' in m.group(0) or '.' not in name or name.rsplit('.', 1)[0] in styles:
                return m.group(0)
            return m.group(0)[:-1] + ' parent="">'
        new = re.sub(r'<style name="([^"]+)"[^>]*>', fix, text)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def main():
    if os.path.isdir(WORK):
        shutil.rmtree(WORK)
    os.makedirs(os.path.join(WORK, 'ids', 'values'))
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs, packages, ids = [], [], set()
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            extract_classes(aar, z)
            packages.append(package_of(z.read('AndroidManifest.xml').decode('utf-8')))
            for e in z.namelist():
                if e.startswith('assets/') and not e.endswith('/'):
                    z.extract(e, os.path.dirname(ASSETS))
            entries = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if not entries:
                continue
            dest = os.path.join(WORK, name)
            for e in entries:
                z.extract(e, dest)
        res = os.path.join(dest, 'res')
        ids |= prepare_res(res)
        res_dirs.append(res)
    implicit_parents(res_dirs)
    with open(os.path.join(WORK, 'ids', 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join(
            '<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    os.makedirs(GEN, exist_ok=True)
    app_package = package_of(open(MANIFEST, encoding='utf-8').read())
    extra = sorted(set(p for p in packages if p != app_package))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-J', GEN, '-F', APK, '-S', APP_RES, '--extra-packages', ':'.join(extra)]
    for res in res_dirs + [os.path.join(WORK, 'ids')]:
        cmd += ['-S', res]
    if os.path.isdir(APP_ASSETS):
        shutil.copytree(APP_ASSETS, ASSETS, dirs_exist_ok=True)
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    subprocess.run(cmd, check=True)
    restore_dropped(GEN)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=%s\n' % (APK, MANIFEST, ASSETS, app_package))


if __name__ == '__main__':
    main()
