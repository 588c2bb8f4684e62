"""Rewrites an unpacked AAR's res folder into the forms Debian's aapt (v1) reads: <item type="id">
for <id>, an android: attribute used without redefining it, once per styleable, and @+id where a
layout names an id before defining it."""
import os, re, sys

for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if not name.endswith('.xml'):
            continue
        path = os.path.join(root, name)
        text = open(path, encoding='utf-8').read()
        new = text
        if os.path.basename(root).startswith('values'):
            new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]*)">[^<]*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"\s*/>', r'<attr name="\1"/>', new)

            def dedupe(m):
                seen, out = set(), []
                for line in m.group(0).split('\n'):
                    a = re.search(r'<attr name="([^"]*)"\s*/>', line)
                    if a and a.group(1) in seen:
                        continue
                    if a:
                        seen.add(a.group(1))
                    out.append(line)
                return '\n'.join(out)
            new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, new, flags=re.S)
        else:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
