package com.valreVel.media;

/**
 * Reads MSB-first bit fields from data. bitPosition counts bits from the start of the array.
 */
public class BitReader
{
	
	public BitReader(byte[] bytes){
		this(bytes, 0);
	}
	
	public BitReader(byte[] bytes, int pos){
		data = bytes;
		bitPosition = pos;
	}
	
	public byte readByte(){
		return readBitsByte(8);
	}
	
	public byte readBitsByte(int bitCount)
	{
		return (byte)(readBits(bitCount) & 0xff);
	}
	
	public int readInt(){
		return readBitsInt(32);
	}
	
	public int readBitsInt(int bitCount)
	{
		return (int)readBits(bitCount);
	}
	
	public long readLong(){
		return readBits(64);
	}
	
	/**
	 * bitCount must be 1 to 64. Reading past the end of data throws
	 * ArrayIndexOutOfBoundsException. Example: at bit 4, readBits(8) takes the low 4 bits of byte
	 * 0 and the high 4 bits of byte 1.
	 */
	public long readBits(int bitCount)
	{
	    // bit position relative to start of the array
	    int pos = this.bitPosition;   
	 
	    // bit position relative to start of current byte
	    int bitIndex = pos % 8;   
	 
	    // index of current byte in array
	    int index = pos / 8;    
		
	    // how many bits should be read from current byte
	    int thisByteCount = 8 - bitIndex;
	    
	 	long val = 0;
	 	
	 	// read bits from first byte
	 	
	 	if (thisByteCount != 8){
	 		int thisBitCount = Math.min(bitCount, thisByteCount);

		    byte thisByte = this.data[index++];

		    // add to output
		    val = thisByte;

		    // remove the right bitIndex digits
		    int shift = thisByteCount - thisBitCount;
		    
		    // Selects the bits wanted from the first byte, e.g. thisBitCount 3 gives 0b111.
		    int mask = (1 << (thisBitCount)) - 1;
		    
		    if (thisBitCount < thisByteCount)
		    	 val = (byte)(((byte)val) >>> shift);	// byte->int promotion is ok because the upper bits get masked off below
		 
		    // Moves the first-byte bits to the top of the result, leaving room for the bits still
		    // to come.
		    val = (val & mask) << (bitCount - thisBitCount);
	
		    pos += thisBitCount;
	 		
	        // subtract this number of bits from the how many the user wanted
	        bitCount -= thisBitCount;
	 	}
 
	    // do whole bytes
	    while (bitCount >= 8)
	    {
	    	// mask the added byte & add to output, cos java bytes are signed
	        val |= (0xffL & this.data[index++]) << (bitCount - 8);

	        // pos is stored back only at the end, so bitPosition is unchanged if a read throws
	        // partway.
	        pos += 8;

	        bitCount -= 8;
	    }

	    // do any remaining bits
	    if (bitCount > 0)
	    {
	    	// mask the added byte & add to output, cos java bytes are signed
	        val |= (this.data[index] & 0xff) >>> (8 - bitCount);

	        pos += bitCount;
	    }
	 
	    this.bitPosition = pos;
	     
	    return val;
	}
		
	public short readShort(){
		return readBitsShort(16);
	}
	
	public short readBitsShort(int bitCount)
	{
		return (short)(readBits(bitCount) & 0xffff);
	}
	
	public void setPosition(int pos)
	{
		bitPosition = pos;
	}
	
	public byte[] data;
	public int bitPosition;
}
