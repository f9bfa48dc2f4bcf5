/*
 * Mutable pair holding a public integer offset and size.
 */
package com.belledor.textxposed.core.helper;

class Chunk {
    public int offset;
    public int size;

    public Chunk(int offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
