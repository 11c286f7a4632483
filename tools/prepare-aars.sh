#!/usr/bin/env bash
# Makes the project's AAR dependencies usable by plain Maven (run once before the build; a re-run
# finds nothing missing). 1) installs a build extension that maps the dependency type "aar" to the
# jar of the same coordinates; 2) asks Maven to resolve the project; every jar that is missing is an
# AAR: fetches it as .aar, takes classes.jar (plus libs/*.jar) out of it and installs that as the jar.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
repo=$(cd "$work" && mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed 's/\x1b\[[0-9;]*m//g') \
  || repo="$HOME/.m2/repository"
trap 'rm -rf "$work"' EXIT

if [ ! -f "$repo/local/build/aar-handler/1/aar-handler-1.jar" ]; then
  mkdir -p "$work/ext/META-INF/plexus"
  cat > "$work/ext/META-INF/plexus/components.xml" <<'XML'
<component-set>
  <components>
    <component>
      <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
      <role-hint>aar</role-hint>
      <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
      <configuration>
        <type>aar</type>
        <extension>jar</extension>
        <packaging>aar</packaging>
        <language>java</language>
        <addedToClasspath>true</addedToClasspath>
      </configuration>
    </component>
  </components>
</component-set>
XML
  (cd "$work/ext" && jar cf "$work/aar-handler.jar" META-INF)
  (cd "$work" && mvn -q -B install:install-file -Dfile="$work/aar-handler.jar" \
     -DgroupId=local.build -DartifactId=aar-handler -Dversion=1 -Dpackaging=jar)
fi

for pass in 1 2 3; do
  out=$(cd "$root" && mvn -B dependency:resolve 2>&1 || true)
  printf '%s\n' "$out" | grep -q 'BUILD SUCCESS' && exit 0
  missing=$(printf '%s\n' "$out" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' | grep -v '^net\.dalritec:' | sort -u \
    | while IFS=: read -r g a t v; do [ -f "$repo/${g//.//}/$a/$v/$a-$v.jar" ] || echo "$g:$a:$v"; done)
  if [ -z "$missing" ]; then
    printf '%s\n' "$out" | tail -40 >&2; exit 1
  fi
  echo "AARs to install (pass $pass): $(echo "$missing" | wc -l)"
  mkdir -p "$work/fetch" && rm -rf "$work/fetch/"*
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    echo "$missing" | while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > "$work/fetch/pom.xml"
  (cd "$work/fetch" && mvn -q -B dependency:copy-dependencies -Dmdep.useRepositoryLayout=true \
     -Dmdep.copyPom=true -DoutputDirectory="$work/fetch/aars")
  while IFS=: read -r g a v; do
    dir="$work/fetch/aars/${g//.//}/$a/$v"
    aar="$dir/$a-$v.aar"
    x="$work/x/$g.$a"; mkdir -p "$x"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$x" 2>/dev/null || true
    [ -f "$x/classes.jar" ] || (mkdir -p "$x/empty" && jar cf "$x/classes.jar" -C "$x/empty" .)
    if ls "$x"/libs/*.jar >/dev/null 2>&1; then
      mkdir -p "$x/merge" && (cd "$x/merge" && for j in ../libs/*.jar ../classes.jar; do unzip -q -o "$j"; done && rm -rf META-INF/MANIFEST.MF)
      (cd "$x/merge" && jar cf "$x/classes.jar" .)
    fi
    cat >> "$work/fetch/install.txt" <<LINE
$x/classes.jar $g $a $v $dir/$a-$v.pom
LINE
  done <<< "$missing"
  # one Maven run for all of them: a generated pom with one install-file execution each
  mkdir -p "$work/inst"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.build</groupId><artifactId>aar-install</artifactId><version>1</version><packaging>pom</packaging>'
    echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-install-plugin</artifactId><version>3.1.4</version><executions>'
    n=0
    while read -r file g a v pom; do
      n=$((n + 1))
      echo "<execution><id>i$n</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration>"
      echo "<file>$file</file><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><packaging>jar</packaging><pomFile>$pom</pomFile>"
      echo '</configuration></execution>'
    done < "$work/fetch/install.txt"
    echo '</executions></plugin></plugins></build></project>'
  } > "$work/inst/pom.xml"
  (cd "$work/inst" && mvn -q -B validate)
  rm -f "$work/fetch/install.txt"
done
echo "AARs still missing after 3 passes" >&2
exit 1
