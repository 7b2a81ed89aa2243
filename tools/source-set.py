#!/usr/bin/env python3
"""Lays out the sources that the build compiles (run by Maven, phase generate-sources).

target/src-set/ gets a link to every .java and .kt file of src/main/java and stubs/,
except those that tools/excluded-sources.txt keeps out of the build. Kotlin and Java
both compile from target/src-set (pom.xml: build/sourceDirectory).

excluded-sources.txt: one path a line, relative to src/main/java; a path ending in /
keeps out a whole folder; '#' starts a comment (the reason).
usage: source-set.py BASEDIR BUILDDIR
"""
import os, sys

base, build = sys.argv[1], sys.argv[2]
out = os.path.join(build, "src-set")
excluded, folders = set(), []
with open(os.path.join(base, "tools", "excluded-sources.txt"), encoding="utf-8") as f:
    for line in f:
        line = line.split("#", 1)[0].strip()
        if line:
            (folders.append(line) if line.endswith("/") else excluded.add(line))

wanted = {}
for root in ("src/main/java", "stubs"):
    top = os.path.join(base, root)
    for d, _, names in os.walk(top):
        for n in names:
            if n.endswith((".java", ".kt")):
                rel = os.path.relpath(os.path.join(d, n), top)
                if root == "stubs" or (rel not in excluded and not any(rel.startswith(p) for p in folders)):
                    wanted[rel] = os.path.realpath(os.path.join(d, n))

for d, _, names in os.walk(out):
    for n in names:
        p = os.path.join(d, n)
        rel = os.path.relpath(p, out)
        if wanted.get(rel) != os.path.realpath(p):
            os.unlink(p)
for rel, src in wanted.items():
    p = os.path.join(out, rel)
    if not os.path.islink(p):
        os.makedirs(os.path.dirname(p), exist_ok=True)
        os.symlink(src, p)
print(f"source-set: {len(wanted)} source files in the build")
