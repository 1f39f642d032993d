#!/usr/bin/env python3
"""Finds the largest set of src/main/java files that compiles on its own; prints the rest.
Usage (from the repo root, after one build): python3 .ci/excludes.py [--write]  (--write puts the list in pom.xml)"""
import glob, os, re, subprocess, sys, tempfile
AJ = glob.glob(os.path.expanduser("~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar"))[0]
allf = sorted(f for f in subprocess.run(["git", "ls-files", "--cached", "--others", "--exclude-standard", "src/main/java"],
              capture_output=True, text=True).stdout.split() if f.endswith(".java") and os.path.isfile(f))
pieces = [f for f in allf if re.search(r"\.\d+\.java$", f)]
cur = [f for f in allf if f not in pieces]
r = glob.glob("target/generated-sources/r/**/*.java", recursive=True)
cp = os.pathsep.join([AJ] + [j for j in glob.glob("target/aar/*/classes.jar") if "monitor" not in j])
empty = tempfile.mkdtemp()
rounds = 0
while True:
    rounds += 1
    out = tempfile.mkdtemp()
    with open(out + "/args", "w") as fh:
        fh.write("\n".join(cur + r))
    p = subprocess.run(["javac", "-proc:none", "-implicit:none", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000",
                        "-d", out, "-cp", cp, "-sourcepath", empty, "@" + out + "/args"], capture_output=True, text=True)
    bad = set(m.group(1) for m in re.finditer(r"^(src/main/java/\S+\.java):\d+: error", p.stderr, re.M))
    if p.returncode != 0 and not bad:
        print(p.stderr[:3000]); sys.exit(1)
    if not bad:
        break
    cur = [f for f in cur if f not in bad]
    print(f"round {rounds}: -{len(bad)} -> {len(cur)}", file=sys.stderr)
excl = [f for f in allf if f not in cur]
print(f"{len(cur)} compile, {len(excl)} left out", file=sys.stderr)
if "--write" in sys.argv:
    pom = open("pom.xml").read()
    body = "".join(f"                        <exclude>{f[len('src/main/java/'):]}</exclude>\n" for f in excl)
    pom = re.sub(r"(<excludes>\n).*?(\s*</excludes>)", lambda m: m.group(1) + body.rstrip("\n") + m.group(2), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
else:
    print("\n".join(excl))
