#!/usr/bin/env bash
# Starts the stand-ins for a try by hand: builds the sample data when missing, points the launcher's
# config.properties (in ~/.lorlara, or the folder given as LORLARA_DIR) at them, then serves
# on 127.0.0.1:8090 with the game server stand-in on port 25565 only.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/data/clients" ] || bash "$here/make-data.sh" "$here/data"

dir=${LORLARA_DIR:-$HOME/.lorlara}
mkdir -p "$dir"
touch "$dir/config.properties"
base=http://127.0.0.1:8090
for setting in "api.url=$base/api" "skins.url=$base/skins/" "files.url=$base/clients/" "auth.server=$base/authlib"; do
    key=${setting%%=*}
    sed -i "/^${key//./\\.}=/d" "$dir/config.properties"
    echo "$setting" >> "$dir/config.properties"
done
echo "Settings written to $dir/config.properties"
exec java "$here/StubServer.java" --port 8090 --data "$here/data" --users "$here/users.properties" --game-ports 25565
