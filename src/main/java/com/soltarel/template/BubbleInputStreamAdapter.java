/*
 * Fills a caller-supplied byte array from a stream in one pass, undoing a per-position byte mask.
 */
package com.soltarel.template;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BubbleInputStreamAdapter {
	
	// Decodes the level data by XOR-ing each byte with a key chosen by its position modulo 13
	public static void read(byte[] result,InputStream in) throws IOException {
		
		// A null stream leaves the result array untouched and throws nothing.
		if(in!=null){
		
		BufferedInputStream bis = new BufferedInputStream(in);
	    int c;
	    int i=0;

	    
	    // The array must have room for every byte in the stream, or the write past its end throws
	    // ArrayIndexOutOfBoundsException.
	    while ((c = bis.read()) != -1)
	    {
	    	if(i%13==0){result[i++] = (byte) (c^0x305a);}
			else if(i%13==1){result[i++] = (byte) (c^0x315a);}
			else if(i%13==2){result[i++] = (byte) (c^0x325a);}
			else if(i%13==3){result[i++] = (byte) (c^0x335a);}
			else if(i%13==4){result[i++] = (byte) (c^0x345a);}
			else if(i%13==5){result[i++] = (byte) (c^0x355a);}
			else if(i%13==6){result[i++] = (byte) (c^0x306a);}
			else if(i%13==7){result[i++] = (byte) (c^0x307a);}
			else if(i%13==8){result[i++] = (byte) (c^0x308a);}
			else if(i%13==9){result[i++] = (byte) (c^0x309a);}
			else {result[i++] = (byte) (c^0x305a);}
	    }	    
	    
	    if(bis!=null){
			try{
				// Closing the buffer also closes the wrapped stream, and a failure there is only
				// printed.
				bis.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		}
	}
}
