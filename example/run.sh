#!/usr/bin/env bash
# Builds and starts the example RCP program in Equinox: example/run.sh [url]
# System properties for the plug-in go in JAVA_OPTS, e.g. JAVA_OPTS="-Ddisablechromium" or
# JAVA_OPTS="-Dchromium_debugging_port=9222".
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")

mvn -B -q -f "$root/pom.xml" install -DskipTests
mvn -B -q -f "$here/pom.xml" package

target=$here/target
bundles=$target/bundles
cp "$target/com.esri.swtchr.example-1.0.0-SNAPSHOT.jar" "$bundles/"
printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=${Bundle-Version}\n' > "$target/wrap.bnd"

list="reference:file:$root/stubs/com.esri.swtchr.linux"
for jar in "$bundles"/*.jar; do
    bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    if [ -z "$bsn" ]; then
        # a plain jar: bnd makes it a bundle, batik-css under the name the workbench requires
        name=$(basename "$jar" .jar)
        bsn=${name%-*}
        [ "$bsn" = batik-css ] && bsn=org.apache.batik.css
        version=${name##*-}
        java -jar "$target/bnd.jar" wrap -f -p "$target/wrap.bnd" -b "$bsn" -v "${version//[^0-9.]/}" -o "$jar.bar" "$jar"
        mv "$jar.bar" "$jar"
    fi
    case $bsn in
        org.eclipse.osgi) framework=$jar; continue ;;
        org.eclipse.equinox.launcher) launcher=$jar; continue ;;
        org.apache.felix.scr) start=@2:start ;;
        org.eclipse.core.runtime|org.eclipse.equinox.event) start=@start ;;
        *) start= ;;
    esac
    list="$list,reference:file:$jar$start"
done

mkdir -p "$target/configuration"
cat > "$target/configuration/config.ini" <<INI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$framework
eclipse.application=com.esri.swtchr.example.application
INI

exec java ${JAVA_OPTS:-} -Dosgi.framework="file:$framework" -jar "$launcher" \
    -configuration "$target/configuration" -data "$target/workspace" -clearPersistedState -consoleLog "$@"
