package unnamed;

/**
 * Values are 16.16 fixed point unless noted, so 65536 is 1.0.
 */
public final class FixedMath
{
	public static short[] sinTable;
	public static short[] cosTable;
	public static final void loadSinTable(byte[] data)
	{
		int i, offset, shortValue;
		// Bytes are read as big-endian pairs; an odd final byte is ignored.
		sinTable = new short[data.length >> 1];
		cosTable = new short[data.length >> 1];
		for (i = 0, offset = 0; i < sinTable.length; i++)
		{
			shortValue = (data[offset++] & 0xff) << 8;
			shortValue |= (data[offset++] & 0xff);
			sinTable[i] = (short)shortValue;
		}
		for (i = 0; i < cosTable.length; i++)
		{
			cosTable[i] = (short)(sinTable[i] >> 8);
		}
	}
	public static final int toFixed(int a)
	{
		return (a << 16);
	}
	public static final int normalize(int fP8){//takes a fixed point number with 8 bit precision and converts it into a fixed point number with 16 bit precision
		// 8.8 to 16.16: 0x180 (1.5) becomes 0x18000. Only the low 16 bits of the integer part
		// survive.
		return (((fP8&0xffffff00)>>8)<<16)|((fP8&0xff)<<8);
	}
	public static final int toInt(int a)
	{
		return (a >> 16);
	}
	public static final int fixedAdd(int a, int b)
	{
		return (a+b);
	}
	public static final int fixedSub(int a, int b)
	{
		return (a-b);
	}
	public static final int fixedMul(int a, int b)
	{
		long x;

		// The long product holds 32 fraction bits before the shift: 2.0 * 1.5 gives 0x30000, which
		// is 3.0.
		x = ((long)a * b);
		x = x >> 16;
		return (int)x;
	}

	public static final int fixedDiv(int a, int b)
	{
		long x;
		int result = 0;

		// A zero divisor returns 0 instead of throwing.
		if (b!= 0){
			x = ((long)a << 32);
			x = x / b;
			result = (int)(x >> 16);
		}
		return (result);
	}

	public static final int divide(int a, int b) //divide a by b with the result scaled by 8 bits
	{
		long x;
		int result = 0;
		if (b!= 0)
		{
			// Returns (a << 8) / b: 3 / 2 gives 384, which is 1.5 with 8 fraction bits.
			x = ((long)a << 8);
			x = x / b;
			result = (int)x;
		}
		return result;
	}

	/**
	 * Angle is in whole degrees. sinTable needs 90 entries, read as unsigned 16-bit fractions.
	 */
	public static final int sin(int angle) {
		angle = angle%360;  //calculate angle with in range

		if(angle < 0)
			angle += 360;
		// if angle forms a right angle then return

		if(angle == 0 || angle == 180 || angle == 360) {
			return 0;
		} else if(angle == 90) {
			return 65536;
		} else if(angle == 270) {
			return -65536;
		} else if (angle < 90) {
			return (sinTable[angle] & 0xffff);
		} else if(angle > 90 & angle < 180) {
			return (sinTable[180 - angle] & 0xffff);
		} else if(angle > 180 & angle < 270) {
			return - (sinTable[angle - 180] & 0xffff);
		} else if(angle > 270 & angle < 360) {
			return - (sinTable[360 - angle] & 0xffff);
		}

		return 0;
	}
	//========================================================
	//keeps a number within a certain range

	public static final int wrapIntoRange(int inNumber, int startA, int endB){

		// The result lies in [startA, endB); equal bounds throw ArithmeticException.
		inNumber =  startA + Math.abs(inNumber%(endB-startA));
		return inNumber;
	}
	//returns from moved towards to by the fixed point fraction: 0 gives from, 1.0 gives to
	public static final int interpolate(int from, int to, int fraction){
		return fixedAdd(fixedMul(fixedSub(to, from), fraction), from);
	}
}
