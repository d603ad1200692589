#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, makes R and the resource table with Debian's aapt, compiles native-lib with gcc and
# makes the backend replacement's TLS stores and hosts file.
# Args: target dir, backend URL, bearer, store password.
set -euo pipefail
T=$1 URL=$2 BEARER=$3 PASS=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: classes onto the class path (target/classes), res fixed for the old aapt.
if [ ! -f "$T/aar/.done" ]; then
    rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes"
    for f in "$T"/aars/*.aar; do
        d="$T/aar/$(basename "$f" .aar)"
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' >/dev/null
        done
        if [ -d "$d/res" ]; then
            find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
            find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
    touch "$T/aar/.done"
fi

# R for the app and for every library with resources, and the resource table Robolectric reads.
mkdir -p "$T/generated-sources/r"
res_args=(-S src/main/res); packages=()
for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# native-lib: returns this machine's settings for the backend replacement.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -DBACKEND_URL="\"$URL\"" -DBACKEND_BEARER="\"$BEARER\"" \
    src/main/cpp/native-lib.c -o "$T/native/libnative-lib.so"

# TLS for the backend replacement on 127.0.0.1:443 under the code's own host names.
TLS=$T/tls
if [ ! -f "$TLS/truststore.p12" ]; then
    mkdir -p "$TLS"
    hosts="backend.example rewards.example a.analytics.example"
    echo "127.0.0.1 localhost $hosts" > "$TLS/hosts"
    san="dns:localhost,ip:127.0.0.1"; for h in $hosts; do san="$san,dns:$h"; done
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=$san" -keystore "$TLS/server.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias backend -keystore "$TLS/server.p12" -storepass "$PASS" -file "$TLS/backend.pem" >/dev/null 2>&1
    keytool -importcert -noprompt -alias backend -file "$TLS/backend.pem" -keystore "$TLS/truststore.p12" \
        -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi
