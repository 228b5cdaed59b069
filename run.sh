#!/bin/bash
# Builds the plug-in, assembles an Eclipse IDE workbench around it (the platform's bundles,
# the plain jars wrapped into the bundles it asks for, the stand-ins of stubs/) and starts it
# with the plug-in's product, under Xvfb when no display is set.
#   ./run.sh        starts the program on the workspace target/workspace
#   ./run.sh test   runs the tests inside the workbench, on a new workspace; fails when one fails
set -e
cd "$(dirname "$0")"
mvn -q -B package
T=$PWD/target
rm -rf "$T/bundles" "$T/configuration"
mkdir -p "$T/bundles" "$T/configuration"

# wrap NAME VERSION JAR...: a directory bundle NAME holding the jars and exporting all their packages
wrap() {
	local dir=$T/bundles/$1 version=$2
	shift 2
	mkdir -p "$dir/META-INF"
	cp "$@" "$dir"
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: .,%s\nExport-Package: %s\n' \
		"${dir##*/}" "$version" "$(cd "$dir" && ls *.jar | paste -sd,)" \
		"$(for jar; do unzip -Z1 "$jar"; done | grep '\.class$' | grep / | grep -v ^META-INF | sed 's,/[^/]*$,,' | sort -u | tr / . | sed "s/$/;version=\"$version\"/" | paste -sd,)" \
		> "$dir/META-INF/MANIFEST.MF"
}

bundles=() plain=()
for jar in "$T"/lib/*.jar; do
	case ${jar##*/} in
	org.eclipse.osgi-[0-9]* | org.eclipse.equinox.launcher-* | commons-jxpath-* | junit-* | hamcrest-*) ;;
	*) if unzip -p "$jar" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName; then bundles+=("$jar"); else plain+=("$jar"); fi ;;
	esac
done
wrap org.apache.batik.css 1.17.0 "${plain[@]}"
wrap org.apache.commons.jxpath 1.3.0 "$T"/lib/commons-jxpath-*.jar
wrap org.junit 4.13.2 "$T"/lib/junit-*.jar "$T"/lib/hamcrest-*.jar
jar cfm "$T/bundles/com.ti.rex.ccsplugin.jar" stubs/META-INF/MANIFEST.MF -C stubs plugin.xml \
	-C "$T/classes" com/ti/rex -C "$T/classes" com/ti/ccstudio/app -C "$T/classes" com/ti/ccstudio/project
bundles+=("$T"/bundles/* "$T"/com.ti.ccstudio.branding-*.jar)
workspace=$T/workspace
if [ "$1" = test ]; then
	bundles+=("$T/test-classes")
	workspace=$T/test-workspace
	rm -rf "$workspace"
fi

for bundle in "${bundles[@]}"; do
	case ${bundle##*/} in
	org.eclipse.equinox.common-* | org.apache.felix.scr-* | org.eclipse.equinox.event-*) echo "reference:file:$bundle@2:start" ;;
	org.eclipse.core.runtime-*) echo "reference:file:$bundle@start" ;;
	*) echo "reference:file:$bundle" ;;
	esac
done | paste -sd, | sed 's/^/osgi.bundles=/' > "$T/configuration/config.ini"
printf 'osgi.bundles.defaultStartLevel=4\neclipse.product=com.ti.ccstudio.branding.product\n' >> "$T/configuration/config.ini"

# the Equinox launcher, unlike the framework jar run alone, ends the JVM when the workbench closes
framework=$(ls "$T"/lib/org.eclipse.osgi-[0-9]*.jar)
launch=(java -Dosgi.framework="file:$framework" -jar "$T"/lib/org.eclipse.equinox.launcher-*.jar -configuration "$T/configuration" -consoleLog -clean -data "$workspace")
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s '-screen 0 1280x1024x24' "${launch[@]}"
fi
exec "${launch[@]}"
