// Build step (gmavenplus, generate-sources): makes the Android libraries usable from plain Maven.
// 1. unpacks each AAR dependency under target/aar/ and puts its classes.jar on the class paths;
// 2. runs Debian's aapt over the app's and every library's res to package target/resources.ap_ and
//    write the libraries' R classes;
// 3. checks aapt's app R against the hand-written src/main/java/.../R.java, which stays the app's R;
// 4. writes the test_config.properties that Robolectric reads.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def appPackage = 'com.caltaro.carplayer'
new File(target, 'tmp').mkdirs()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

// aapt1 rejects two aapt2-era constructs in the libraries' res: <id name="x"/> and android:lStar.
def fixRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text
            .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

def classpathHandler = new DefaultArtifactHandler('aar')
classpathHandler.addedToClasspath = true
classpathHandler.extension = 'jar'
classpathHandler.language = 'java'

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) fixRes(res)
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = manifest.getText('UTF-8') =~ /package="([^"]+)"/
        if (pkg && pkg[0][1] != appPackage) packages << pkg[0][1]
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // An AAR without code still needs a jar to stand on the class path.
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = classpathHandler
}

def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['android.framework.res'],
           '-F', new File(target, 'resources.ap_').path,
           '-J', rDir.path,
           '--extra-packages', packages.join(':'),
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd << '-S' << it.path }
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// The hand-written R names the app's own ids; aapt must have given each the same value.
def appR = new File(rDir, appPackage.replace('.', '/') + '/R.java')
def generated = [:]
def type = null
appR.eachLine { line ->
    def cls = line =~ /public static final class (\w+)/
    if (cls) type = cls[0][1]
    def field = line =~ /public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/
    if (field && type) generated["$type.${field[0][1]}"] = Long.decode(field[0][2]).intValue()
}
type = null
new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java').eachLine { line ->
    def cls = line =~ /public static final class (\w+)/
    if (cls) type = cls[0][1]
    def field = line =~ /public static int (\w+)\s*=\s*(\d+);/
    if (field) {
        def key = "$type.${field[0][1]}"
        if (generated[key] != field[0][2].toInteger()) {
            throw new IllegalStateException("R.$key is ${field[0][2]} in R.java but ${generated[key]} from aapt")
        }
    }
}
appR.parentFile.deleteDir()
project.addCompileSourceRoot(rDir.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').absolutePath}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}
android_custom_package=$appPackage
"""
