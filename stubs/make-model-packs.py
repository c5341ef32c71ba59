#!/usr/bin/env python3
"""Builds what LocalModelStore imports, from the stand-in model files in stubs/models and the catalog in
src/main/assets/model-catalog.json (the files must still match the catalog's sizes and SHA-256):

  OUT/single/<target>        single-file bundles as plain files (import with pack = false)
  OUT/<id>.unsigned.zip      pack: manifest.json (signer null), then payload/<path> for every entry
  OUT/<id>.signed.zip        pack: manifest.json, signature.bin (SHA256withRSA over the manifest bytes),
                             then payload/<path> for every entry
  OUT/test-signer.pub.pem    the signer's RSA 3072 public key (PEM "PUBLIC KEY", to approve in the app);
                             its fingerprint, the SHA-256 of the key's DER, names it in signed manifests
  OUT/test-signer.key.pem    the private key: a throwaway test key made here with openssl, reused if present

Usage: python3 stubs/make-model-packs.py OUT [bundle-id ...]   (needs openssl)"""
import hashlib
import json
import os
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MODELS = os.path.join(ROOT, "stubs", "models")


def openssl(*args, data=None):
    return subprocess.run(["openssl", *args], input=data, stdout=subprocess.PIPE, check=True).stdout


def main(out, wanted):
    with open(os.path.join(ROOT, "src", "main", "assets", "model-catalog.json"), encoding="utf-8") as f:
        catalog = json.load(f)
    os.makedirs(os.path.join(out, "single"), exist_ok=True)
    key = os.path.join(out, "test-signer.key.pem")
    if not os.path.exists(key):
        openssl("genpkey", "-quiet", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:3072", "-out", key)
    openssl("pkey", "-in", key, "-pubout", "-out", os.path.join(out, "test-signer.pub.pem"))
    fingerprint = hashlib.sha256(openssl("pkey", "-in", key, "-pubout", "-outform", "DER")).hexdigest()
    for bundle in catalog["bundles"]:
        if wanted and bundle["id"] not in wanted:
            continue
        base = os.path.join(MODELS, bundle["target"]) if bundle["directory"] else MODELS
        payload = {}
        for entry in bundle["entries"]:
            with open(os.path.join(base, entry["path"]), "rb") as f:
                data = f.read()
            if len(data) != entry["bytes"] or hashlib.sha256(data).hexdigest() != entry["sha256"]:
                sys.exit(f"{bundle['id']}: {entry['path']} no longer matches the catalog")
            payload[entry["path"]] = data
        if not bundle["directory"]:
            shutil.copyfile(os.path.join(base, bundle["target"]), os.path.join(out, "single", bundle["target"]))
        for signer in (None, fingerprint):
            manifest = json.dumps({"schema": 1, "catalogVersion": catalog["catalogVersion"], "bundle": bundle["id"],
                                   "signer": signer, "entries": bundle["entries"]}, ensure_ascii=False).encode("utf-8")
            name = os.path.join(out, f"{bundle['id']}.{'signed' if signer else 'unsigned'}.zip")
            with zipfile.ZipFile(name, "w", zipfile.ZIP_DEFLATED) as pack:
                pack.writestr("manifest.json", manifest)
                if signer:
                    pack.writestr("signature.bin", openssl("dgst", "-sha256", "-sign", key, data=manifest))
                for path, data in payload.items():
                    pack.writestr("payload/" + path, data)
    print(f"signer fingerprint {fingerprint}")


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    main(sys.argv[1], set(sys.argv[2:]))
