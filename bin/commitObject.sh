#!/bin/bash
# commitObject.sh: records the storage commitment of one DICOM object.
#
# usage: commitObject.sh -o <DICOM file> [-s]
#   -o  the object (CommitmentSender passes a temp copy fetched from the cloud store)
#   -s  a bare flag CommitmentSender always passes; the caller says nothing more of it, and the
#       record is the same with or without it
# Appends the line "<SOP Class UID> <SOP Instance UID>" of the object to $VAR/commitments, where
# the rest of the program can read the committed objects. Exits non-zero on failure. Needs dcmtk's dcmdump.
set -e -o pipefail
while getopts o:s opt; do
	case $opt in
	o) obj=$OPTARG ;; s) ;; *) exit 2 ;;
	esac
done
[ -r "$obj" ] && [ -n "$VAR" ] || { echo "usage: commitObject.sh -o <DICOM file> [-s] (with VAR set)" >&2; exit 2; }
uid() { dcmdump -Un "$obj" | sed -n "s/^($1) UI \[\([^]]*\)\].*/\1/p"; }
class=$(uid 0008,0016)
instance=$(uid 0008,0018)
[ -n "$class" ] && [ -n "$instance" ] || { echo "commitObject.sh: no SOP Class/Instance UID in $obj" >&2; exit 1; }
echo "$class $instance" >> "$VAR/commitments"
