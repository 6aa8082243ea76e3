/*
 * Reads the fields of a 64-bit ELF file header through the shared parser, decoding multi-byte
 * values in the file's byte order. It also builds the matching 64-bit section, program and
 * dynamic-entry readers, handing each the same parser and this header.
 */
package com.getkeepsafe.relinker.livecloud.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Header extends Elf.Header
{
    private final ElfParser parser;

    public Elf64Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;

        // Eight bytes are needed because the 64-bit header stores the table offsets as 8-byte
        // values, and the buffer order follows the bigEndian flag.
        ByteBuffer wordBuf = ByteBuffer.allocate(8);
        wordBuf.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Read the rest of the file header into our buffer
        type        = parser.readHalf(wordBuf, 0x10);
        // The wider offsets shift every later field, so phentsize sits at 0x36 here instead of
        // 0x2a as in Elf32Header.
        phoff       = parser.readLong(wordBuf, 0x20);
        shoff       = parser.readLong(wordBuf, 0x28);
        phentsize   = parser.readHalf(wordBuf, 0x36);
        phnum       = parser.readHalf(wordBuf, 0x38);
        shentsize   = parser.readHalf(wordBuf, 0x3a);
        shnum       = parser.readHalf(wordBuf, 0x3c);
        shstrndx    = parser.readHalf(wordBuf, 0x3e);
    }

    @Override
    public Elf.SectionHeader getSectionHeader(int offset) throws IOException {
        // Each reader gets this header, so it sees the byte order and sizes read above.
        return new Section64Header(parser, this, offset);
    }

    @Override
    public Elf.ProgramHeader getProgramHeader(long offset) throws IOException {
        return new Program64Header(parser, this, offset);
    }

    @Override
    public Elf.DynamicStructure getDynamicStructure(long offset, int index)
            throws IOException {
        return new Dynamic64Structure(parser, this, offset, index);
    }
}
