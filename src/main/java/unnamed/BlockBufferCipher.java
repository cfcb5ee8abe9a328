/*
 * Collects input in a one-block buffer and passes full blocks to the wrapped BlockCipher, always
 * holding the newest block back so doFinal can pad it when encrypting or strip its padding when
 * decrypting. init must run first to set the direction and set up the cipher; processBytes can
 * then run any number of times, and doFinal ends the message and resets. getOutputSize and
 * getUpdateOutputSize let callers size the output arrays for doFinal and processBytes.
 */
package unnamed;

/**
 * Buffers input into cipher-sized blocks and pads the final block through padding.
 */
public final class BlockBufferCipher extends CipherBase
{
    /**
     * Adds the trailing pad in doFinal when encrypting, and reports how many bytes to drop when
     * decrypting.
     */
    public Pkcs7Padding padding;
    
    public BlockBufferCipher(BlockCipher cipher, Pkcs7Padding padding)
    {
        
        this.cipher = cipher;

        this.padding = padding;
        
        // The buffer is exactly one cipher block long; bufferOffset counts the bytes it currently
        // holds.
        this.buffer = new byte[cipher.getBlockSize()];
        this.bufferOffset = 0;
    }  

    public BlockBufferCipher(BlockCipher cipher)
    {
    	this(cipher,new Pkcs7Padding());
    }

    public final void init(boolean encrypting, ByteSource params)
        throws IllegalArgumentException
    {
        // Direction is stored before the cipher is set up because getOutputSize and doFinal branch
        // on it.
        this.encrypting = encrypting;
        
        reset();
        
        // A ChainedBuffer is checked with validate before it reaches the cipher; any other source
        // goes straight through.
        if (params instanceof ChainedBuffer)
        {
            ChainedBuffer p = (ChainedBuffer)params;

            p.validate();
            cipher.init(encrypting, p);
        }        
        else
        {
            cipher.init(encrypting, params);
        }       
    }

    /**
     * Example with block 16 and 5 bytes held: len 27 gives total 32, which is block-aligned, so
     * encrypting needs 48 for the extra padding block and decrypting needs 32; len 20 gives total
     * 25, which rounds up to 32.
     */
    public final int getOutputSize(int len) 
    {
        int total = len + bufferOffset;
        int leftOver = total % buffer.length;

        if (leftOver == 0)
        {
            if (encrypting)
            {
                return total + buffer.length;
            }

            return total;
        }

        return total - leftOver + buffer.length;
    }

    /**
     * Bytes processBytes will emit now: whole blocks, minus one block when the total lands exactly
     * on a boundary, because that block stays buffered. With block 16, totals of 32 and 25 both
     * give 16.
     */
    public final int getUpdateOutputSize(int len) 
    {
        int total       = len + bufferOffset;
        int leftOver    = total % buffer.length;

        if (leftOver == 0)
        {
            return total - buffer.length;
        }

        return total - leftOver;
    }

    public final int processBytes(byte[] in, int inOff, int inLen, byte[] out, int outOff)
        throws OutputBufferException,IllegalStateException 
    {
    	if (inLen < 0) 
    	{
            throw new IllegalArgumentException("Can't have a negative input length!");
        }    	
    	
        int blockSize = getBlockSize();
        int length = getUpdateOutputSize(inLen);

        // The size check runs before anything is written or buffered, so a short output array
        // leaves the state unchanged.
        if (length > 0)
        {
            if ((outOff + length) > out.length)
            {
                throw new OutputBufferException("output buffer too short");
            }
        }

        int resultLen = 0;
        int gapLen = buffer.length - bufferOffset;

        // The buffer is filled and processed only when the input overflows its free space. Trace
        // with block 16, 5 bytes held and inLen 40: 11 bytes fill the buffer, one block goes out,
        // and 29 bytes remain.
        if (inLen > gapLen)
        {
            System.arraycopy(in, inOff, buffer, bufferOffset, gapLen);

            resultLen += cipher.processBlock(buffer, 0, out, outOff);

            bufferOffset = 0;
            inLen -= gapLen;
            inOff += gapLen;
            
            // Strict greater-than keeps a final full block buffered rather than processing it, so
            // the 29 remaining bytes give one more block and leave 13 held, for 32 bytes out.
            while (inLen > buffer.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff+resultLen);

                inLen -= blockSize;
                inOff += blockSize;
            }
        }

        // The remainder, at most one full block, waits for the next call or for doFinal.
        System.arraycopy(in, inOff, buffer, bufferOffset, inLen);

        bufferOffset += inLen;
        
        return resultLen;
    }

    /**
     * Process the last block in the buffer.
     *
     * @param out the array the block currently being held is copied into.
     * @param outOff the offset at which the copying starts.
     * @return the number of bytes copied into out.
     * @exception OutputBufferException if there is insufficient space in out for
     * the output, or the last block is incomplete in decryption.
     */
    public final int doFinal(byte[] out, int outOff)
        throws OutputBufferException, IllegalStateException, InvalidCipherTextException
    {
        int blockSize = cipher.getBlockSize();
        int resultLen = 0;
                      
        if (encrypting)
        {
            // A full buffer is encrypted first and the padding then fills a fresh block, so a
            // block-aligned message still gains one whole pad block. The check for two blocks of
            // room runs only in this case.
            if (bufferOffset == blockSize)
            {
                if ((outOff + 2 * blockSize) > out.length)
                {
                	reset();
                	
                    throw new OutputBufferException("output buffer too short");
                }

                resultLen = cipher.processBlock(buffer, 0, out, outOff);
                bufferOffset = 0;
            }

            padding.addPadding(buffer, bufferOffset);

            resultLen += cipher.processBlock(buffer, 0, out, outOff+resultLen);

            reset();
        }
        else
        {
            // Decryption needs exactly one full block held. It is decrypted in place so
            // removePadding can read it from buffer.
            if (bufferOffset == blockSize)
            {
                resultLen = cipher.processBlock(buffer, 0, buffer, 0);
                bufferOffset = 0;
            }
            else
            {
            	reset();
            	
                throw new OutputBufferException("last block incomplete in decryption");
            }

            try
            {
                // removePadding returns the pad length, which is subtracted from the block size to
                // give the number of bytes copied out; finally resets the buffer even when padding
                // checking throws.
                resultLen -= padding.removePadding(buffer);

                System.arraycopy(buffer, 0, out, outOff, resultLen);
            }
            finally
            {
            	reset();
            }
        }

        return resultLen;
    }
}
