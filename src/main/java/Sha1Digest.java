/**
 * Computes a SHA-1 digest over input fed as 32-bit words. processBlock packs four bytes big-endian
 * into the 80-word schedule w, and once 16 words are buffered, complete runs the 80 compression
 * steps and adds the result into h0-h4. processLength writes the 64-bit length into words 14 and
 * 15. digest calls the base class's finish, writes h0-h4 as 20 bytes and resets, so one instance
 * can hash again.
 */
public final class Sha1Digest extends BlockDigest {
        // chaining variables
        private int h0, h1, h2, h3, h4;

        // message schedule
        private int[] w = new int[80];

        // number of words buffered in w
        private int index;

        public Sha1Digest() {
                this.reset();
        }

        // fill in a word from the block
        public final void processBlock(final byte[] buff, final int offset) {
        	// The & 0xff masks stop sign extension: bytes 0x80 0x00 0x00 0x01 pack to 0x80000001,
        	// while an unmasked last byte of 0x80 would be 0xFFFFFF80 and set every upper bit.
        	this.w[this.index++] = (buff[offset] & 0xff) << 24
        	|                     (buff[offset + 1] & 0xff) << 16
            |                     (buff[offset + 2] & 0xff) << 8
            |                      (buff[offset + 3] & 0xff);

        	if (this.index == 16) // we have a block, time to process it
            this.complete();
        }

        // write a word to a buffer
        private static void writeInt(final int v, final byte[] d, final int off) {
                d[off] = (byte)(v >>> 24);
                d[off + 1] = (byte)(v >>> 16);
                d[off + 2] = (byte)(v >>> 8);
                d[off + 3] = (byte)(v);
        }

        public final void processLength(final long l) {
                // Words 14 and 15 must stay free for the length; with more than 14 words buffered,
                // the block is completed first, which clears w so the length lands in a fresh
                // block.
                if (this.index > 14)
                        this.complete();

                // The high 32 bits go to w[14] and the low 32 to w[15], so a length of 0x100000002
                // sets w[14]=1 and w[15]=2.
                this.w[14] = (int)(l >>> 32);
                this.w[15] = (int)(l & 0x00000000ffffffff);
        }

        /**
         * Writes 20 bytes at off and returns 20, so d needs that much room after off; the reset
         * afterwards lets the same object start a new hash.
         */
        public final int digest(final byte[] d, final int off) {
                this.finish(); // finish it off

                writeInt(this.h0, d, off);
        		writeInt(this.h1, d, off + 4);
        		writeInt(this.h2, d, off + 8);
        		writeInt(this.h3, d, off + 12);
        		writeInt(this.h4, d, off + 16);

        	this.reset();

                return 20;
        }

        // reset the chaining variables
        public final void reset() {
                super.reset();

                this.h0 = 0x67452301;
                this.h1 = 0xefcdab89;
                this.h2 = 0x98badcfe;
                this.h3 = 0x10325476;
                this.h4 = 0xc3d2e1f0;

                this.index = 0;
            for (int i = 0; i != this.w.length; i++)
                this.w[i] = 0;
        }

        //
        // Round functions
        //
        private static int ch(final int a, final int b, final int c) {  return (((a) & (b)) | ((~a) & (c))); }
        private static int parity(final int a, final int b, final int c) {  return ((a) ^ (b) ^ (c)); }
        private static int majority(final int a, final int b, final int c) {  return (((a) & (b)) | ((a) & (c)) | ((b) & (c))); }
        /**
         * Rotates left by n; callers use n of 1, 5 and 30.
         */
        private static int rotl(final int x,final int n) {  return (x << n) | (x >>> (32 - n)); }

        public final void complete() {
             /* process the block */
                int a, b, c, d, e;

                int T;

                // Expands the 16 buffered words into 80, each new word being the XOR of four
                // earlier ones rotated left by 1.
                for (int i = 16; i <= 79; i++) {
					this.w[i] = rotl(this.w[i - 3] ^ this.w[i - 8] ^ this.w[i - 14] ^ this.w[i - 16], 1);
				}

                a = this.h0;
                b = this.h1;
                c = this.h2;
                d = this.h3;
                e = this.h4;

                for (int i = 0; i <= 19; i++) {
                	T = rotl(a, 5) + ch(b, c, d) + e + this.w[i] + 0x5a827999;
					e = d;
					d = c;
					c = rotl(b, 30);
					b = a;
					a = T;
				}

                for (int i = 20; i <= 39; i++) {
                	T = rotl(a, 5) + parity(b, c, d) + e + this.w[i] + 0x6ed9eba1;
					e = d;
					d = c;
					c = rotl(b, 30);
					b = a;
					a = T;
				}

                for (int i = 40; i <= 59; i++) {
                	// Subtracting 0x70e44324 gives the same 32-bit sum as adding 0x8f1bbcdc; int
                	// overflow wraps, and every addition here relies on that.
                	T = rotl(a, 5) + majority(b, c, d) + e + this.w[i] - 0x70e44324;
					e = d;
					d = c;
					c = rotl(b, 30);
					b = a;
					a = T;
				}

                for (int i = 60; i <= 79; i++) {
                	// Subtracting 0x359d3e2a likewise equals adding 0xca62c1d6 modulo 2^32.
                	T = rotl(a, 5) + parity(b, c, d) + e + this.w[i] - 0x359d3e2a;
					e = d;
					d = c;
					c = rotl(b, 30);
					b = a;
					a = T;
				}

                this.h0 += a;
                this.h1 += b;
                this.h2 += c;
                this.h3 += d;
                this.h4 += e;

                // Resetting index and w readies the schedule for the next block; words 16 to 79
                // are rebuilt each time anyway.
                this.index = 0;
            for (int i = 0; i != this.w.length; i++)
                this.w[i] = 0;
        }
}
