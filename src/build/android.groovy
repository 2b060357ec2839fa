// Runs in Maven's initialize phase (gmavenplus): puts the classes of every aar on the classpath,
// then has Debian's aapt build the resource table, R classes and the resource apk for Robolectric.
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/r')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def jar = new File(dir, 'classes.jar')
    if (jar.exists()) {
        a.file = jar
        a.artifactHandler = handler
    }
    libs << dir
}

// aapt1 needs a few rewrites of the libraries' resources; they are made in a copy.
def resDirs = []
libs.each { dir ->
    def res = new File(dir, 'res')
    if (!res.directory || res.list().length == 0) return
    def copy = new File(dir, 'res-aapt1')
    if (!copy.exists()) {
        def used = new TreeSet(), declared = new HashSet()
        res.eachFileRecurse { f ->
            if (f.directory || !f.name.endsWith('.xml')) {
                if (!f.directory) {
                    def out = new File(copy, res.toPath().relativize(f.toPath()).toString())
                    out.parentFile.mkdirs()
                    out.bytes = f.bytes
                }
                return
            }
            def text = f.getText('UTF-8')
            text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            text = text.replaceAll(/<attr [^>]*name="android:[^>]*>/) { it.replaceAll(/\s+format="[^"]*"/, '') }
            text = text.replace('@navigation/', '@xml/')
            (text =~ /@\+?id\/([A-Za-z0-9_.]+)/).each { used << it[1] }
            (text =~ /<item type="id" name="([^"]+)"/).each { declared << it[1] }
            (text =~ /<item name="([^"]+)" type="id"/).each { declared << it[1] }
            def folder = f.parentFile.name == 'navigation' ? 'xml' : f.parentFile.name
            def out = new File(copy, "${folder}/${f.name}")
            out.parentFile.mkdirs()
            out.setText(text, 'UTF-8')
        }
        def ids = used.findAll { !declared.contains(it) }.collect { "    <item type=\"id\" name=\"${it}\"/>" }
        new File(copy, 'values').mkdirs()
        new File(copy, 'values/aapt1_ids.xml').setText("<resources>\n${ids.join('\n')}\n</resources>\n", 'UTF-8')
    }
    resDirs << copy
}

def base = project.basedir
def symbols = new File(target, 'aapt')
symbols.mkdirs()
genDir.mkdirs()
def apk = new File(symbols, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', genDir.path, '-F', apk.path, '--output-text-symbols', symbols.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.eachLine { }
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${err}")

// Each library's R, written from its R.txt with the ids of the final table.
def table = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    table["${p[1]} ${p[2]}"] = l
}
def appPackage = new XmlSlurper().parse(new File(base, 'src/main/AndroidManifest.xml')).@package.text()
def packages = [:]
libs.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    if (!rtxt.exists()) return
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (pkg == appPackage) return
    def types = packages.computeIfAbsent(pkg) { new TreeMap<String, Set<String>>() }
    rtxt.eachLine { l ->
        def p = l.split(' ', 4)
        def line = table["${p[1]} ${p[2]}"]
        if (line == null) return
        def q = line.split(' ', 4)
        types.computeIfAbsent(q[1]) { new LinkedHashSet() } << "        public static ${q[0]} ${q[2]} = ${q[3]};".toString()
    }
}
packages.each { pkg, types ->
    def src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    types.each { t, fields -> src << "    public static final class ${t} {\n${fields.join('\n')}\n    }\n" }
    src << "}\n"
    def out = new File(genDir, "${pkg.replace('.', '/')}/R.java")
    out.parentFile.mkdirs()
    out.text = src.toString()
}

// Robolectric finds the app's manifest, resources and resource apk through this file.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def assets = new File(target, 'assets')
assets.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_resources=${new File(base, 'src/main/res').path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=${appPackage}
"""
