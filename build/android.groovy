// Android build steps for plain Maven (run by gmavenplus in generate-sources):
// 1. unpack each aar dependency and put its classes.jar on the classpaths in its place
//    (aars from outside androidx are run through Jetifier first);
// 2. run Debian's aapt on the app's and the aars' resources: the app's R, the resources apk
//    that Robolectric loads (target/resources.ap_), and R.txt;
// 3. write each library's R from its own R.txt with the app's values.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def gen = new File(target, 'generated-sources/r')
aars.mkdirs()
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def unzip = { File zip, File dir ->
    dir.mkdirs()
    def zf = new java.util.zip.ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { o -> o << zf.getInputStream(e) }
    }
    zf.close()
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        def aar = a.file
        if (!a.groupId.startsWith('androidx')) {  // may still use the old support library
            def jetified = new File(aars, "${a.artifactId}-${a.version}-jetified.aar")
            def config = ConfigParser.INSTANCE.loadDefaultConfig()
            Processor.getField('Companion').get(null).createProcessor3(config, false, false, true, false, false, null)
                    .transform2([new FileMapping(aar, jetified)] as Set, true, false)
            aar = jetified
        }
        unzip(aar, dir)
        // aapt 1 reads ids in values only in their long form
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        classes.parentFile.mkdirs()
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    if (a.scope != 'test') libs << dir
}

// aapt: the app's resources come first (the first -S wins).
gen.mkdirs()
def resDirs = libs.collect { new File(it, 'res') }.findAll { it.directory && it.list().length > 0 }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['aapt.android.jar'],
           '-S', new File(base, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-J', gen.path, '-F', new File(target, 'resources.ap_').path, '--output-text-symbols', target.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n${err}")

// Library R classes: the symbols of each library's R.txt with the values the app got.
def values = [:]
new File(target, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) values["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
libs.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    if (!rtxt.exists() || rtxt.length() == 0) return
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def types = new TreeMap<String, List<String>>()
    rtxt.eachLine { line ->
        def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
        if (!m) return
        def v = values["${m[0][1]} ${m[0][2]}"]
        if (v == null) return
        def value = v[0] == 'int[]' ? "new int[] ${v[1]}" : v[1]
        types.computeIfAbsent(m[0][1]) { [] } << "public static ${v[0]} ${m[0][2]} = ${value};".toString()
    }
    def out = new File(gen, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package ${pkg};\n\npublic final class R {\n" + types.collect { t, fields ->
        "    public static final class ${t} {\n" + fields.collect { "        ${it}\n" }.join('') + "    }\n"
    }.join('') + "}\n"
}
project.addCompileSourceRoot(gen.path)
