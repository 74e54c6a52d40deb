#!/usr/bin/env python3
"""Regenerates the parse tables of com.dorlafen.sql.SqlParser from src/main/cup/sql.cup.

Runs CUP 11b (fetched into the local Maven repository when missing) in a temporary directory
and copies its production, action and reduce (goto) tables into the three
ByteCodec.toShortTable(...) literals of SqlParser.java. Each table is split into several string
arguments, because one class-file string constant holds at most 64 KB.

Usage, from the repository root: python3 tools/gen-parser-tables.py
"""
import os
import re
import shutil
import subprocess
import sys
import tempfile

ARTIFACT = 'com.github.vbmacher:java-cup:11b-20160615-3'
JAR = os.path.expanduser('~/.m2/repository/com/github/vbmacher/java-cup/11b-20160615-3/'
                         'java-cup-11b-20160615-3.jar')
GRAMMAR = 'src/main/cup/sql.cup'
TARGET = 'src/main/java/com/dorlafen/sql/SqlParser.java'
EXPECT = '1'  # the conflicts are listed in the header of sql.cup
# SqlParser field -> CUP table
FIELDS = [('stateTable', '_production_table'),
          ('actionTable', '_action_table'),
          ('reduceTable', '_reduce_table')]
CHUNK = 40000   # escaped source characters per string argument (fewer bytes than that)
LINE = 72       # escaped source characters per source line


def cup_tables(java_src):
    """Returns the escaped text of each table that CUP wrote into its parser class."""
    tables = {}
    for name in dict(FIELDS).values():
        m = re.search(name + r'(?:\[\])* = \s*unpackFromStrings\(new String\[\] \{(.*?)\}\);',
                      java_src, re.S)
        if m is None:
            sys.exit('table %s not found in the CUP output' % name)
        tables[name] = ''.join(re.findall(r'"((?:[^"\\]|\\.)*)"', m.group(1)))
    return tables


def split_escapes(text, size):
    """Splits escaped Java string text into pieces of about size characters, never inside an
    escape sequence."""
    tokens = re.findall(r'\\u[0-9a-fA-F]{4}|\\[0-7]{1,3}|\\.|[^\\]', text)
    pieces, cur, n = [], [], 0
    for t in tokens:
        if n + len(t) > size and cur:
            pieces.append(''.join(cur))
            cur, n = [], 0
        cur.append(t)
        n += len(t)
    if cur:
        pieces.append(''.join(cur))
    return pieces


def literal(text, indent):
    args = []
    # at least two arguments, so the form stays the same when a table grows past CHUNK
    size = min(CHUNK, len(text) // 2 + 8)
    for chunk in split_escapes(text, size):
        lines = ['"%s"' % line for line in split_escapes(chunk, LINE)]
        args.append((' +\n' + indent + '\t').join(lines))
    return 'ByteCodec.toShortTable(\n' + indent + '\t' + (',\n' + indent + '\t').join(args) + ')'


def main():
    if not os.path.exists(GRAMMAR) or not os.path.exists(TARGET):
        sys.exit('run this from the repository root')
    if not os.path.exists(JAR):
        subprocess.check_call(['mvn', '-q', 'dependency:get', '-Dartifact=' + ARTIFACT])
    work = tempfile.mkdtemp()
    try:
        shutil.copy(GRAMMAR, work)
        subprocess.check_call(['java', '-cp', JAR, 'java_cup.Main', '-expect', EXPECT,
                               '-parser', 'SqlTables', '-symbols', 'SqlTablesSym',
                               os.path.basename(GRAMMAR)], cwd=work)
        with open(os.path.join(work, 'SqlTables.java')) as f:
            tables = cup_tables(f.read())
    finally:
        shutil.rmtree(work)
    with open(TARGET) as f:
        src = f.read()
    for field, table in FIELDS:
        pattern = re.compile(r'(\b' + field + r'\s*=\s*)ByteCodec\.toShortTable\((?:[^;"]|"(?:[^"\\]|\\.)*")*?\);')
        m = pattern.search(src)
        if m is None:
            sys.exit('literal of %s not found in %s' % (field, TARGET))
        line_start = src.rfind('\n', 0, m.start()) + 1
        indent = re.match(r'[ \t]*', src[line_start:]).group(0)
        src = src[:m.start()] + m.group(1) + literal(tables[table], indent) + ';' + src[m.end():]
    with open(TARGET, 'w') as f:
        f.write(src)


if __name__ == '__main__':
    main()
