package com.valreVel.media;

/**
 * Writes MSB-first bit fields into a fixed array and never grows it, so writing past the end
 * throws.
 */
public class BitWriter
{
	
	public BitWriter(int capacity){
		this(new byte[capacity], 0);
	}
	
	public BitWriter(byte[] bytes){
		this(bytes, 0);
	}
	
	public BitWriter(byte[] bytes, int pos){
		data = bytes;
		bitPosition = pos;
	}
	
	public void reset(byte[] bytes, int pos){
		data = bytes;
		bitPosition = pos;
	}
	
	public void setPosition(int pos){
		bitPosition = pos;
	}
	
	/**
	 * Example: a bitPosition of 13 rounds up to 16 bits, which is 2 bytes. Returns data itself,
	 * not a copy, when it is exactly that long.
	 */
	public byte[] toByteArray()
	{
		int bits = this.bitPosition;
		if ((bits % 8) != 0)
			bits += 8; // always round up to the nearest byte, we want to write the entire last byte too
		int bytes = bits / 8;
		if (data.length == bytes)
			return data;
		byte[] bytesArray = new byte[bytes];
		System.arraycopy(data, 0, bytesArray, 0, bytes);
		return bytesArray;
	}
	
	public void writeByte(byte outByte){
		writeBitsByte(outByte, 8);
	}
	
	public void writeBitsByte(byte outByte, int bitCount)
	{
		// The mask stops sign extension, so (byte)0x80 is written as 128, not as 64 set bits.
		long val = ((long)outByte) & 0xff;
		writeBitsLong(val,bitCount);
	}
	
	public void writeLowByte(long outByte){
		writeBitsLong(outByte & 0xff, 8);
	}
	
	public void writeBytes(byte[] outBytes){
		writeBytesRange(outBytes, 0, outBytes.length * 8);
	}
	
	/**
	 * startPos is a bit offset into outBytes, not into data. bitCount is the number of bits
	 * copied, so writeBytes passes length * 8.
	 */
	public void writeBytesRange(byte[] outBytes, int startPos, int bitCount)
	{
		byte val;
	
	    int pos = startPos;
	
	    int bitIndex = pos % 8;   // bit position relative to start of current byte
	    int index = pos / 8;     // index of current byte in array
	
	    int thisByteCount = 8 - bitIndex;
	 	byte thisByte;
	 		
	    // write bits to first byte
	    if (thisByteCount != 8)
	    {
	        int thisBitCount = Math.min(bitCount, thisByteCount);
	 
	        thisByte = outBytes[index++];
	 
	        int mask = (1 << (thisBitCount)) - 1;
	 
	 		val = thisByte;
	        
	        // remove the right bitIndex digits
	        int shift = thisByteCount - thisBitCount;
	            val >>>= shift;
	 		val &= mask;
	 
	        // transfer the bits into output
	        writeBits(val,thisBitCount);
	 
	        // subtract this number of bits from the how many the user wanted
	        bitCount -= thisBitCount;
	    }
	 
	    // do whole bytes
	    while (bitCount >= 8)
	    {
	        thisByte = outBytes[index++];
	 
	        val = thisByte;
	        writeByte(val);
	 
	        bitCount -= 8;
	    }
	 
	    // do remaining bits
	    if (bitCount > 0)
	    {
	        thisByte = outBytes[index];
	 
	        // shift off remaining bits (LSBs)
	        val = (byte)(thisByte >>> (8 - bitCount));
	        writeBits(val, bitCount);
	    }    
	}
	
	public void writeInt(int outInt){
		writeBits(outInt,32);
	}
	
	public void writeBits(int outBits, int bitCount)
	{
		// Masked to 32 bits so that a negative int does not set the upper bits of the long.
		long val = ((long)((int)outBits)) & 0xffffffffL;
		writeBitsLong(val,bitCount);
	}
	
	public void writeLowInt(long outBits){
		writeBitsLong(outBits,32);
	}
	
	public void writeLong(long outLong){
		writeBitsLong(outLong,64);
	}
	
	/**
	 * Writes the low bitCount bits of outBits, most significant first, with bitCount from 1 to 64.
	 * Example: at bitPosition 5, writing 7 bits puts 3 into the current byte and 4 into the top of
	 * the next byte.
	 */
	public void writeBitsLong(long outBits, int bitCount)
	{
		int pos = this.bitPosition;
		int bitsLeft = bitCount;

		// bit position relative to start of current byte
		int bitIndex = pos % 8;   
		
		// index of current byte in array
		int index = pos / 8;    
		
		// how many bits should be written to this byte    
		int thisByteCount = 8 - bitIndex;
		
		long tempBits;
			
		// write bits to first byte
		
		if (thisByteCount != 8){
		    int thisBitCount = Math.min(bitsLeft, thisByteCount);
		
		    long origBits = outBits;
		
		    // remove bits already written
		    tempBits = (origBits >>> (bitsLeft - thisBitCount));
		    
		    // mask bits
		    tempBits &= ((1 << (thisBitCount)) - 1);
		
		    // remove the right bitIndex digits
		    if (thisBitCount < thisByteCount)
		        tempBits <<= (thisByteCount - thisBitCount);
		 
			// get output byte and write
			tempBits |= data[index];
			// OR keeps the bits written earlier in this byte. Its unwritten low bits must be zero.
			data[index] = (byte)tempBits;
		    
			// increase bit position
		    this.bitPosition = pos += thisBitCount;
		    bitsLeft -= thisBitCount;
		    
		    ++index;
		}
		 
		// do whole bytes (needs to check if >= 8, because bits may need to be shifted)
		while (bitsLeft >= 8)
		{
			int shift=bitsLeft - 8;
		    tempBits = (outBits >>> shift);
		 
		    // copy last 8 bits into next byte
		    data[index] = (byte)(tempBits & 0xff);
		 
		    // increase bit position
		    this.bitPosition = pos += 8;
		    bitsLeft -= 8;
		    
		    ++index;
		}
		 
		// do last partial byte, if necessary
		
		if (bitsLeft > 0)
		{
			// clear bits after bitCount and shift bits by bitShift
		    tempBits = ((outBits) & ((1 << (bitsLeft)) - 1)) << (8 - bitsLeft);
		
		    // The whole byte is overwritten, and the bits after the written ones become zero. The
		    // OR on the next write depends on that.
		    data[index] = (byte)tempBits;
		
		    // no need to or first two lines because all bits between bitPos and bitPos + bitCount are currently 0   
		    bitPosition = pos + bitsLeft;
		    bitsLeft -= bitsLeft; // == 0
		}
	}
	
	public void writeShort(int outShort)
	{
		// Only the low 16 bits of outShort are written.
		long val = ((long)((short)outShort)) & 0xffff;
		writeBitsLong(val,16);
	}

	public byte[] data;
	public int bitPosition;
}
