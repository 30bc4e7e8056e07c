#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): what the Android Gradle plugin would do for this app.

Rewrites the res/ of the AARs that Maven unpacked for Debian's aapt 1, runs aapt once to make the
resource package and every R.java, generates the view-binding classes from src/main/res/layout, and writes
Robolectric's test_config.properties.  Usage: android.py <project dir> <build dir>
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
project, build = sys.argv[1], sys.argv[2]
aars, lib_res = os.path.join(build, 'aar'), os.path.join(build, 'aar-res')
gen, bindings = os.path.join(build, 'generated-sources/r'), os.path.join(build, 'generated-sources/bindings')
main = os.path.join(project, 'src/main')


def library_res():
    """Each unpacked AAR's package, and its res/ rewritten for aapt 1 into aar-res/<name>."""
    packages, res_dirs = [], []
    for name in sorted(os.listdir(aars)):
        with open(os.path.join(aars, name, 'AndroidManifest.xml')) as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        source = os.path.join(aars, name, 'res')
        if not os.path.isdir(source):
            continue
        target = os.path.join(lib_res, name)
        shutil.rmtree(target, ignore_errors=True)
        shutil.copytree(source, target)
        for folder, _, files in os.walk(target):
            for file in (f for f in files if f.endswith('.xml')):
                path = os.path.join(folder, file)
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(text)
        res_dirs.append(target)
    return packages, res_dirs


def run_aapt(packages, res_dirs):
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(main, 'AndroidManifest.xml'),
           '-S', os.path.join(main, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(main, 'assets')):
        cmd += ['-A', os.path.join(main, 'assets')]
    extra = sorted(set(packages) - {'com.seltaria.healthyrecipes'})
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(build, 'resources.ap_'), '--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)
    # aapt 1 (API 29) lacks android:lStar (API 31), which androidx.core's ColorStateListInflaterCompat reads:
    # put its id back into ColorStateListItem (ids stay sorted) and shift the indexes after it.
    for folder, _, files in os.walk(gen):
        for file in (f for f in files if f == 'R.java'):
            path = os.path.join(folder, file)
            with open(path) as f:
                text = f.read()
            if 'ColorStateListItem_android_lStar' in text or 'int[] ColorStateListItem =' not in text:
                continue
            text = text.replace('0x010101a5, 0x0101031f, ', '0x010101a5, 0x0101031f, 0x01010647, ', 1)
            text = re.sub(r'(ColorStateListItem_(?!android_)\w+ = )(\d+);', lambda m: m.group(1) + str(int(m.group(2)) + 1) + ';', text)
            text = text.replace('public static final int ColorStateListItem_android_color = 0;',
                                'public static final int ColorStateListItem_android_color = 0;\n        public static final int ColorStateListItem_android_lStar = 2;', 1)
            with open(path, 'w') as f:
                f.write(text)



def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView', 'ViewGroup'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def camel(name, upper=False):
    parts = [p for p in name.split('_') if p]
    text = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])
    return text[:1].upper() + text[1:] if upper else text


def write_bindings():
    """One class com.seltaria.healthyrecipes.databinding.<Layout>Binding per layout, as Android's view binding makes them."""
    out = os.path.join(bindings, 'com/seltaria/healthyrecipes/databinding')
    os.makedirs(out, exist_ok=True)
    layouts = os.path.join(main, 'res/layout')
    for file in sorted(os.listdir(layouts)) if os.path.isdir(layouts) else []:
        layout = file[:-len('.xml')]
        root = ET.parse(os.path.join(layouts, file)).getroot()
        root_type = 'android.view.View' if root.tag in ('merge', 'include') else view_class(root.tag)
        fields, seen = [], set()
        for el in root.iter():
            ident = (el.get(ANDROID + 'id') or '').split('/')[-1]
            if not ident or ident in seen or el.tag in ('fragment', 'merge', 'requestFocus'):
                continue
            seen.add(ident)
            if el.tag == 'include':
                inner = camel(el.get('layout').split('/')[-1], True) + 'Binding'
                fields.append((inner, camel(ident), f'{inner}.bind(root.findViewById(R.id.{ident}))'))
            else:
                kind = view_class(el.get('class') if el.tag == 'view' else el.tag)
                fields.append((kind, camel(ident), f'({kind}) root.findViewById(R.id.{ident})'))
        name = camel(layout, True) + 'Binding'
        with open(os.path.join(out, name + '.java'), 'w') as f:
            f.write('// Generated by build/android.py from res/layout/%s.xml.\npackage com.seltaria.healthyrecipes.databinding;\n\n' % layout)
            f.write('import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n')
            f.write('import com.seltaria.healthyrecipes.R;\n\npublic final class %s {\n' % name)
            f.write('  private final %s rootView;\n' % root_type)
            for kind, field, _ in fields:
                f.write('  public final %s %s;\n' % (kind, field))
            f.write('\n  private %s(View root) {\n    this.rootView = (%s) root;\n' % (name, root_type))
            for _, field, init in fields:
                f.write('    this.%s = %s;\n' % (field, init))
            f.write('  }\n\n  public %s getRoot() { return rootView; }\n\n' % root_type)
            f.write('  public static %s inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n' % name)
            f.write('  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {\n' % name)
            f.write('    View root = inflater.inflate(R.layout.%s, parent, false);\n' % layout)
            f.write('    if (attach) parent.addView(root);\n    return bind(root);\n  }\n\n')
            f.write('  public static %s bind(View root) { return new %s(root); }\n}\n' % (name, name))


def write_test_config():
    path = os.path.join(build, 'test-classes/com/android/tools')
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(build, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(main, 'AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % os.path.join(main, 'assets'))
        f.write('android_custom_package=com.seltaria.healthyrecipes\n')


packages, res_dirs = library_res()
run_aapt(packages, res_dirs)
write_bindings()
write_test_config()
