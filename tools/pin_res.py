#!/usr/bin/env python3
"""Pins every resource found in the res folders to its value in the app's R.java.

usage: pin_res.py R.java OUT_DIR APP_RES [LIB_RES ...]
Writes OUT_DIR/values/public.xml and OUT_DIR/values/ids.xml (every R.id is declared).
Fails when APP_RES holds a resource that R.java lacks; a library resource R.java lacks is left to aapt.
"""
import os, re, sys
import xml.etree.ElementTree as ET

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'plurals': 'plurals', 'attr': 'attr', 'drawable': 'drawable'}


def read_r(path):
    values, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            values[(kind, m.group(1))] = m.group(2)
    return values


def found(res):
    out = set()
    for d in sorted(os.listdir(res)):
        kind = d.split('-')[0]
        folder = os.path.join(res, d)
        for f in sorted(os.listdir(folder)):
            path = os.path.join(folder, f)
            if kind != 'values':
                out.add((kind, f.split('.')[0]))
                if f.endswith('.xml'):
                    out.update(('id', i) for i in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))
                continue
            for e in ET.parse(path).getroot():
                name = e.get('name')
                if e.tag == 'declare-styleable':
                    out.update(('attr', a.get('name')) for a in e if a.tag == 'attr' and ':' not in a.get('name'))
                elif e.tag == 'item' and e.get('type'):
                    out.add((e.get('type'), name))
                elif e.tag in VALUE_TAGS:
                    out.add((VALUE_TAGS[e.tag], name.replace('.', '_')))
    return out


def main():
    r_java, out_dir, app_res, lib_res = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
    values = read_r(r_java)
    app = found(app_res)
    lacking = sorted('%s/%s' % k for k in app if k not in values)
    if lacking:
        sys.exit('pin_res: R.java lacks these resources of %s: %s' % (app_res, ', '.join(lacking)))
    pinned = set(app) | {k for k in values if k[0] == 'id'}
    for res in lib_res:
        pinned |= {k for k in found(res) if k in values}
    os.makedirs(os.path.join(out_dir, 'values'), exist_ok=True)
    with open(os.path.join(out_dir, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('    <item type="id" name="%s"/>\n' % n for k, n in sorted(values) if k == 'id')
        f.write('</resources>\n')
    with open(os.path.join(out_dir, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('    <public type="%s" name="%s" id="%s"/>\n' % (k, n, values[(k, n)]) for k, n in sorted(pinned))
        f.write('</resources>\n')


main()
