/*
 * Reads the fields of a 32-bit ELF file header through the shared parser, decoding multi-byte
 * values in the file's byte order. It also builds the matching 32-bit section, program and
 * dynamic-entry readers, handing each the same parser and this header.
 */
package com.getkeepsafe.relinker.livecloud.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends Elf.Header
{
    private final ElfParser parser;

    public Elf32Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;

        // Four bytes hold the widest field read here, a 32-bit word, and the order set on the
        // buffer makes reads through it decode in the file's endianness.
        ByteBuffer wordBuf = ByteBuffer.allocate(4);
        wordBuf.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Read the rest of the file header into our buffer
        type        = parser.readHalf(wordBuf, 0x10);
        // In the 32-bit layout the two table offsets are 4-byte words, so readWord is used and the
        // later half-word fields start at 0x2a.
        phoff       = parser.readWord(wordBuf, 0x1c);
        shoff       = parser.readWord(wordBuf, 0x20);
        phentsize   = parser.readHalf(wordBuf, 0x2a);
        phnum       = parser.readHalf(wordBuf, 0x2c);
        shentsize   = parser.readHalf(wordBuf, 0x2e);
        shnum       = parser.readHalf(wordBuf, 0x30);
        shstrndx    = parser.readHalf(wordBuf, 0x32);
    }

    @Override
    public Elf.SectionHeader getSectionHeader(int offset) throws IOException {
        // Each reader gets this header, so it sees the byte order and sizes read above.
        return new Section32Header(parser, this, offset);
    }

    @Override
    public Elf.ProgramHeader getProgramHeader(long offset) throws IOException {
        return new Program32Header(parser, this, offset);
    }

    @Override
    public Elf.DynamicStructure getDynamicStructure(long offset, int index)
            throws IOException {
        return new Dynamic32Structure(parser, this, offset, index);
    }
}
