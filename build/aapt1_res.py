"""Rewrites an AAR's values, made for aapt2 and a newer framework, into what Debian's aapt (aapt1)
reads against its framework-res: <id> tags become <item type="id">, an android: attr loses its
format, an attr named twice in one declare-styleable is kept once, and android: attrs that the
framework does not have are left out."""
import pathlib, re, subprocess, sys

framework, folders = sys.argv[1], sys.argv[2:]
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/(\w+):', dump))

for values in [v for f in folders for v in pathlib.Path(f).glob('values*/*.xml')]:
    text = values.read_text(encoding='utf-8')
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                  lambda attr: attr.group(0) if attr.group(1) in known else '', text)

    def dedupe(styleable):
        seen = set()
        def keep(attr):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return attr.group(0)
        return re.sub(r'<attr [^>]*?/>|<attr [^>]*?>.*?</attr>', keep, styleable.group(0), flags=re.S)

    text = re.sub(r'<declare-styleable .*?</declare-styleable>', dedupe, text, flags=re.S)
    values.write_text(text, encoding='utf-8')
