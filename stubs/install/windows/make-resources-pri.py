#!/usr/bin/env python3
# Stand-in for the resources.pri template of Conveyor's install directory: writes install/windows/resources.pri.
"""
PRIFileEditor (src/main/java/hydraulic/conveyor/win/PRIFileEditor.kt) copies this template into each MSIX package,
putting the package's identity name into it. It reads these parts of a 3504 byte file made for a 45 character name:

  0..32      file header: "mrm_pri2", version, file size (patched, offset 12), TOC offset 32, sections start 576,
             17 sections
  32..576    17 TOC entries of 32 bytes: identifier[16], flags, section flags, qualifier, offset from the sections
             start (offset 24; patched for the 14 sections after the schema), length (offset 28; patched for the schema)
  576..1056  two sections before the schema, copied as they are
  1056..1568 the hierarchical schema section: a 32 byte section header (length at offset 24, patched), then the schema
             header up to 1132 (unique name and name lengths at 1090 and 1092, checksum at 1120, all patched), the
             unique name "ms-appx://<name>/" and the name in UTF-16 (rewritten), 218 bytes of scope and item names
             (copied from 1338), padding to 8 bytes and the section trailer (magic 0xDEF5FADE and the length; rewritten)
  1568..3488 the 14 sections after the schema, copied as they are
  3488..3504 file trailer: magic 0xDEFFFADE, file size, "mrm_pri2" (rewritten)

This file has that layout, with real section names and the schema's names, but the contents of the other sections
(the resource map that gives the logos' scale and target size variants) are zeros: Windows can't resolve resources
through it.
"""
import os, struct

NAME = "ConveyorStandInIdentityNameForTheResourcesPri"     # 45 characters, the length the template is made for
assert len(NAME) == 45
SECTIONS_START = 576
SECTION_MAGIC = 0xDEF5FADE
FILE_MAGIC = 0xDEFFFADE

def section(identifier, length, content=b""):
    assert len(identifier) == 16 and length % 8 == 0
    body = content.ljust(length - 32 - 8, b"\0")
    assert len(body) == length - 40
    return identifier + struct.pack("<IHHII", 0, 0, 0, length, 0) + body + struct.pack("<II", SECTION_MAGIC, length)

def utf16z(s):
    return (s + "\0").encode("utf-16-le")

unique_name = "ms-appx://%s/" % NAME
scope_and_item_names = b"".join(utf16z(s) for s in ["", "Files", "ConveyorMsixResources", "Square150x150Logo.png", "Square44x44Logo.png", "StoreLogo.png"])
assert len(scope_and_item_names) <= 218
# Schema header (44 bytes): version, name lengths, scope and item counts, then the checksum at offset 32 of it.
schema_header = struct.pack("<HHHHHHHH", 1, len(unique_name) + 1, len(NAME) + 1, 0, 3, 3, 0, 0) + b"\0" * 16 + struct.pack("<I", 0) + b"\0" * 8
assert len(schema_header) == 44
schema = schema_header + utf16z(unique_name) + utf16z(NAME) + scope_and_item_names.ljust(218, b"\0")

sections = [
    section(b"[mrm_pridescex]\0", 240),
    section(b"[mrm_hschemaex] ", 240),
    section(b"[mrm_hschema]  \0", 512, schema),
    section(b"[mrm_decn_info]\0", 152),
] + [section(b"[mrm_res_map2_]\0", 136) for _ in range(13)]

toc = b""
offset = 0
for s in sections:
    toc += s[:16] + struct.pack("<HHIII", 0, 0, 0, offset, len(s))
    offset += len(s)
body = b"".join(sections)
size = 32 + len(toc) + len(body) + 16
header = b"mrm_pri2" + struct.pack("<HHIIIHHI", 0, 1, size, 32, SECTIONS_START, len(sections), 0xFFFF, 0)
data = header + toc + body + struct.pack("<II", FILE_MAGIC, size) + b"mrm_pri2"
assert 32 + len(toc) == SECTIONS_START and len(data) == 3504
assert data[1056:1068] == b"[mrm_hschema" and data[1338 - 92:1338] == utf16z(NAME)

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../../install/windows/resources.pri")
with open(out, "wb") as f:
    f.write(data)
print("wrote", os.path.normpath(out), len(data), "bytes")
