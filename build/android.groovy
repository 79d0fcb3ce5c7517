// Build step run by gmavenplus at initialize: puts the AARs' classes on the class paths, makes R and
// the resources package with Debian's aapt, merges the assets and writes Robolectric's test config.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def capacitor = new File(project.properties['capacitor.dir'])
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def run(List cmd) {
    def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("${cmd[0..2]} failed:\n$out")
}

def unzip(File zip, File dest) {
    if (dest.exists()) return
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def f = new File(dest, e.name)
            f.parentFile.mkdirs()
            f.bytes = z.getInputStream(e).bytes
        }
    }
}

project.addCompileSourceRoot(new File(capacitor, 'java').path)
project.addCompileSourceRoot(new File(base, 'stubs/java').path)
project.addTestCompileSourceRoot(new File(base, 'src/start/java').path)
project.addTestResource(new org.apache.maven.model.Resource(directory: new File(base, 'src/start/resources').path))

// AARs: classes.jar and libs/*.jar join the resolved artifacts, in the AAR's scope.
def all = new LinkedHashSet(project.artifacts)
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    unzip(aar.file, dir)
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def handler = new DefaultArtifactHandler('jar')
        handler.addedToClasspath = true
        def art = new DefaultArtifact(aar.groupId, aar.artifactId, aar.version, aar.scope, 'jar', "classes$i", handler)
        art.file = jar
        all << art
    }
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.directory && rTxt.exists() && rTxt.length() > 0) {
        // aapt v1 reads no <id name="x"/> in values files.
        res.eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                def text = f.text
                def fixed = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                if (fixed != text) f.text = fixed
            }
        }
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
project.resolvedArtifacts = all

// Android attributes newer than framework-res (API 29) get their real ids from android-all.
def ext = new File(target, 'android-ext/ext.apk')
if (!ext.exists()) {
    def dump = new ProcessBuilder('aapt', 'dump', 'resources', frameworkRes).start()
    def names = (dump.inputStream.text =~ /android:\^?attr(?:-private)?\/(\w+)/).collect { it[1] } as Set
    dump.waitFor()
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def attrs = loader.loadClass('android.R$attr').fields.findAll { !(it.name in names) && (it.getInt(null) >> 16) == 0x0101 }
    def extRes = new File(target, 'android-ext/res/values')
    extRes.mkdirs()
    extRes.parentFile.parentFile.with { new File(it, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' }
    new File(extRes, 'public.xml').text = '<resources>\n' + attrs.collect {
        "<attr name=\"${it.name}\"/><public type=\"attr\" name=\"${it.name}\" id=\"0x${Integer.toHexString(it.getInt(null))}\"/>"
    }.join('\n') + '\n</resources>\n'
    run(['aapt', 'package', '-f', '-x', '-M', new File(ext.parentFile, 'AndroidManifest.xml'), '-S', extRes.parentFile, '-I', frameworkRes, '-F', ext])
}

// Assets of the app and Capacitor (native-bridge.js) in one folder.
def assets = new File(target, 'merged-assets')
assets.deleteDir()
[new File(capacitor, 'assets'), new File(base, 'src/main/assets')].findAll { it.exists() }.each { src ->
    src.eachFileRecurse { f ->
        if (f.file) {
            def dest = new File(assets, src.toPath().relativize(f.toPath()).toString())
            dest.parentFile.mkdirs()
            dest.bytes = f.bytes
        }
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', frameworkRes, '-I', ext,
           '-A', assets, '-J', rDir, '-F', apk, '--custom-package', 'com.fendator.capacitor',
           '-S', new File(base, 'src/main/res'), '-S', new File(capacitor, 'res')]
resDirs.each { cmd += ['-S', it] }
cmd += ['--extra-packages', (['com.getcapacitor.android', 'com.fendator.capacitor.plugin.podcast'] + packages).unique().join(':')]
run(cmd)
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.fendator.capacitor
"""
