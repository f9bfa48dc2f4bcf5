/*
 * Computes an Adler-32 checksum that can continue from an earlier value. s1 is a running byte sum
 * and s2 a sum of the s1 values, both kept modulo BASE.
 */
package jcraft.jzlib;

/**
 * Adler32 implements the ADLER-32 check sum.
 */
final class Adler32 {
    /*
     * largest prime smaller than 65536
     */
    private static final int BASE=65521;

    /* NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1 */
    private static final int NMAX=5552;

    long adler32(long adler, byte[] buf, int index, int len){

	// A null buffer yields 1, which is the starting checksum value.
	if (buf == null) { return 1L; }

	// The low 16 bits of the incoming checksum hold s1 and the high 16 bits hold s2. For example,
	// starting from 1 and adding byte 97 gives s1 = 98 and s2 = 98, so the result is (98 << 16) |
	// 98.
	long s1 = adler & 0xffff;
	long s2 = (adler >> 16) & 0xffff;
	int k;

	while (len > 0) {
	    // Works in blocks of at most NMAX bytes, so each modulo step happens before the sums pass
	    // the 32-bit bound.
	    k = len < NMAX ? len : NMAX;
	    len -= k;
	    // The loop is unrolled to handle 16 bytes per pass; the do-while loop then handles the
	    // remaining 0–15 bytes.
	    while (k >= 16) {
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		s1 += (buf[index++]&0xff); s2 += s1;
		k -= 16;
	    }
	    if (k != 0) {
		do {
		    s1 += (buf[index++]&0xff); s2 += s1;
		}
		while (--k != 0);
	    }
	    s1 %= BASE;
	    s2 %= BASE;
	}

	return (s2 << 16) | s1;
    }
}
