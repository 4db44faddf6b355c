# Settings of the task daemon: source this file (". conf/env.sh") before starting it.
# Folders are under the checkout; services are on this machine.
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
export LOG_FACILITY=local1
export LOG_OPER_FACILITY=local2
export CONF="$ROOT/conf"
export VAR="$ROOT/var"
export TMP="$VAR/tmp"
export TASKD_QUEUE="$VAR/queue"
export META_HOME="$VAR/meta"
export ARCHIVE_VAR="$VAR/archive"
export DICOM_VAR="$VAR/dicom"
export IMAGE_DATA="$VAR/imagedata"
export MULTIHUB_HOME="$VAR/multihub"
export REPOSITORY_PROCESSED="$VAR/repository/processed"
export REPOSITORY_CACHE="$VAR/repository/cache"
export CASES_HOME="$ROOT/src/main/java/cases"
export UTILS_HOME="$ROOT"
export COMMIT_HOME="$ROOT"
export DB_URL="jdbc:mariadb://127.0.0.1:3306/imagemed"
export DB_USER=root
export DB_PASSWORD=
export TARGETTBL=targets
export DEVSERVTBL=devservices
export CLOUD_DICOM_ENDPOINT="http://127.0.0.1:8089"
export CLOUD_DICOM_STORE_PATH="projects/local/locations/here/datasets/ds1/dicomStores/store1"
export ONPREM_ROUTER_URL="http://127.0.0.1:8089"
export INSTANCE_DELETE_OS_NOTIFICATION_URL="http://127.0.0.1:8089"
mkdir -p "$TMP" "$TASKD_QUEUE" "$META_HOME" "$ARCHIVE_VAR" "$DICOM_VAR/devices" "$IMAGE_DATA" \
	"$MULTIHUB_HOME" "$REPOSITORY_PROCESSED" "$REPOSITORY_CACHE"
