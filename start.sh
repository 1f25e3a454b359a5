#!/usr/bin/env bash
# Starts the program from the run folder run/, with the OWL+USB stand-in beside it, and ends the
# stand-in when the program ends. Needs a display: under none, run it as `xvfb-run bash start.sh`.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests process-classes
# APPDATA/2SE holds the database; the import chooser opens C:\programdata\2SE, which Java off
# Windows reads as one relative name.
mkdir -p run/appdata/2SE 'run/C:\programdata\2SE'
cd run
export APPDATA="$PWD/appdata" PATH="$PWD/../stubs:$PATH"
python3 ../stubs/owl_usb.py &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
java -cp "../target/classes:$(cat ../target/classpath.txt)" com.selvetix.owlUSB.MODEL.Main
