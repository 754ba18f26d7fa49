# Puts the AARs given on the class path, as Android's build does: each one's classes.jar goes
# into target/classes and the R class of its package, with ids for its R.txt, into target/r.
import io, itertools, os, re, sys, zipfile

ids = itertools.count(0x7F100000)
for aar in sys.argv[1:]:
    a = zipfile.ZipFile(aar)
    zipfile.ZipFile(io.BytesIO(a.read("classes.jar"))).extractall("target/classes")
    if "R.txt" not in a.namelist():
        continue
    types = {}
    for line in a.read("R.txt").decode().splitlines():
        kind, type, name, value = line.split(" ", 3)
        if kind == "int[]":
            value = "new int[%d]" % value.count("0x")
        elif type != "styleable":
            value = hex(next(ids))
        types.setdefault(type, []).append("public static %s %s = %s;" % (kind, name, value))
    package = re.search('package="([^"]+)"', a.read("AndroidManifest.xml").decode())[1]
    os.makedirs("target/r/" + package.replace(".", "/"), exist_ok=True)
    with open("target/r/%s/R.java" % package.replace(".", "/"), "w") as r:
        r.write("package %s;\npublic final class R {\n" % package)
        r.writelines("public static final class %s {\n%s\n}\n" % (t, "\n".join(v)) for t, v in types.items())
        r.write("}\n")
